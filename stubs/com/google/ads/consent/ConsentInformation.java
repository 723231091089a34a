// Stand-in for the ad consent SDK, which no registry here serves. With no consent server, every
// request is taken as coming from the EEA or an unknown place, no ad providers are listed unless a
// test adds them to testAdProviders (no start, setting or app code does), and the status is the
// one setConsentStatus stored last in the app's SharedPreferences (UNKNOWN before any).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {

    private static final String STATUS_KEY = "consent_status";

    public static final List<AdProvider> testAdProviders = new ArrayList<>();

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Calls the listener at once on the caller's thread and never calls
     * onFailedToUpdateConsentInfo, unlike the SDK, which first asks a consent server and may fail.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>(testAdProviders);
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString(STATUS_KEY, status.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }
}
