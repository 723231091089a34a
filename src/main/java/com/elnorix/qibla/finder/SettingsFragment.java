/*
 * Builds the settings screen from the fragment_preference resource and attaches click handlers to
 * the revoke consent, rate and share app preferences. Revoking shows a non-cancelable consent
 * dialog only when MainActivity.inEeaOrUnknown is set; otherwise it just changes that preference's
 * summary. The consent buttons write the static MainActivity.nonPersonalizedAds flag, and the
 * personalized choice also sets the consent SDK status. The rate dialog leads to the store page or
 * to a feedback email chooser, and sharing sends the store link as plain text.
 */
package com.elnorix.qibla.finder;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * SettingsFragment
 *
 *  Settings.
 *
 */

public class SettingsFragment extends PreferenceFragmentCompat  {

    private void sendEmail(String[] recipients, String title) {
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps; recipients and
        // subject travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.app_name));

        Intent chooser = Intent.createChooser(emailIntent, title);
        try {
            this.startActivity(chooser);
        } catch (ActivityNotFoundException err) {
            // With no email app, the error is only logged and the user sees nothing.
            Log.e("SettingsFragment", err.getMessage());
        }
    }

    /**
     * openPlayStore
     *
     * open this app in google play store.
     */

    private void openPlayStore() {

        String appId = "com.elnorix.qibla.finder";

        try {
            // Opens the store web address with ACTION_VIEW; the toast appears only when no app can
            // handle it.
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + appId)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(),
                    " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * shareApp
     *
     * Share this app's store link.
     */

    private void shareApp() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Qibla Finder");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.elnorix.qibla.finder");
        // Wrapped in a chooser so the user picks the target app each time.
        this.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }


    private void showConsentDialog() {
        final Dialog dialog = new Dialog(requireContext());

        dialog.setContentView(R.layout.dialog);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);

        Button personalizedButton = dialog.findViewById(R.id.btpads);
        personalizedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.nonPersonalizedAds = false;
                // The user's answer; MainActivity.onResume stores NON_PERSONALIZED, but not this.
                ConsentInformation.getInstance(requireContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                dialog.dismiss();
            }
        });

        Button nonPersonalizedButton = dialog.findViewById(R.id.btnpads);
        nonPersonalizedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button only sets the flag; it leaves the consent SDK status as it was.
                MainActivity.nonPersonalizedAds = true;
                dialog.dismiss();
            }
        });
        TextView privacy = dialog.findViewById(R.id.text3);
        // Makes the links in the privacy text clickable.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.show();
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(requireContext());

        dialog.setContentView(R.layout.rate_dialog);

        Button cancelButton = dialog.findViewById(R.id.btnothank);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button okButton = dialog.findViewById(R.id.btok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed first, then the store page opens.
                SettingsFragment.this.openPlayStore();
            }
        });

        Button sugButton = dialog.findViewById(R.id.btdislike);
        sugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Feedback goes by email to a fixed recipient, with the suggestion text as the
                // chooser title.
                sendEmail(new String[] {"feedback@example.com"}, SettingsFragment.this.requireContext().getResources().getString(R.string.sugtext));
            }
        });
        dialog.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.fragment_preference, rootKey);

        // Each key must exist in fragment_preference, because the looked-up preference is used
        // directly.
        final Preference revokePref = findPreference("revokeconsent");
        revokePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The consent dialog appears only for users flagged as in the EEA or unknown; for
                // others only the summary text changes.
                if (MainActivity.inEeaOrUnknown) {
                    try {
                        showConsentDialog();
                    } catch (Throwable throwable) {
                    }
                } else {
                    revokePref.setSummary(SettingsFragment.this.requireContext().getResources().getString(R.string.revokesum1));
                }
                // Returning false leaves the click marked as unhandled, so the Preference's
                // default click handling still runs.
                return false;
            }
        });

        final Preference ratePref = findPreference("rate");
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRateDialog();
                return false;
            }
        });

        final Preference shareAppPref = findPreference("shareapp");
        shareAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareApp();
                return false;
            }
        });
    }
}
