/*
 * Drives the app's main screen under Robolectric and checks that its menu reaches the settings
 * screen, the flashlight and the ad consent dialog, and that ad banners follow screen size and
 * network. Each test starts the main activity through the base class, acts through menu items,
 * preference clicks and dialog buttons, and reads the outcome from started intents, the latest
 * dialog or toast, stored preferences, the camera shadow and the consent store. Static flags on
 * MainActivity and the provider list outlive a test, so setUp clears them first.
 */
package com.elnorix.qibla.finder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.Preference;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, flashlight, ad consent and banner, as the main screen reaches them. */
public class SettingsTest extends AppTestBase {

    /** The platform camera for these tests, keeping the one that the app opened last. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Set on every camera open the app makes, so assertions can read the camera in use; being
         * static it outlives activity recreation, so the flashlight test clears it first.
         */
        static Camera last;

        @Implementation
        protected static Camera open() {
            return last = ShadowCamera.open();
        }
    }

    @Before
    public void setUp() {
        MainActivity.nonPersonalizedAds = false;
        MainActivity.adsInitialized = false;
        // Runs AsyncTask work inline, so background work the app starts has finished when a click
        // or launch returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConsentInformation.testAdProviders.clear();
    }

    /**
     * Builds the settings activity from the intent the main screen started; setup takes it to
     * resumed so the fragment in the content container is attached and its preferences can be
     * clicked.
     */
    private SettingsFragment openSettings() throws Exception {
        launch();
        menu(R.id.preferences);
        MyPreferenceActivity screen = Robolectric.buildActivity(MyPreferenceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }

    /**
     * Takes the next intent from the activity's started queue, so it gives null when nothing was
     * started since the last call.
     */
    private Intent startedBy(SettingsFragment settings) {
        return shadowOf(settings.requireActivity()).getNextStartedActivity();
    }

    @Test
    public void settingsChangeWhatTheMainScreenApplies() throws Exception {
        SettingsFragment screen = openSettings();
        screen.findPreference("checkbox_screenon").performClick();
        screen.findPreference("checkbox_true_north").performClick();
        ((ColorPreferenceCompat) screen.findPreference("bg_color")).saveValue(Color.BLUE);
        ((ColorPreferenceCompat) screen.findPreference("display_color")).saveValue(Color.RED);
        // The stored value proves the click reached the preferences, not only the view.
        assertFalse(settings.getBoolean("checkbox_true_north", true));

        // Pause and resume suffice because the main screen is expected to reapply saved settings
        // on returning to the foreground.
        controller.pause().resume();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.BLUE, ((ColorDrawable) main.findViewById(R.id.bg).getBackground()).getColor());
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.tvHeading)).getCurrentTextColor());
    }

    @Test
    public void rateDialogClosesRatesOrSendsASuggestion() throws Exception {
        SettingsFragment screen = openSettings();
        Preference rate = screen.findPreference("rate");
        rate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.btnothank);
        assertFalse(dialog.isShowing());
        // Null shows the no-thanks button closed the dialog without starting any activity.
        assertNull(startedBy(screen));

        rate.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btok);
        assertEquals("https://play.google.com/store/apps/details?id=com.elnorix.qibla.finder", startedBy(screen).getDataString());

        rate.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btdislike);
        // The started intent wraps the email intent under EXTRA_INTENT, as Intent.createChooser
        // does, so the mailto target is read from that extra.
        Intent email = startedBy(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
    }

    @Test
    public void shareAppSendsTheStoreLink() throws Exception {
        SettingsFragment screen = openSettings();
        screen.findPreference("shareapp").performClick();
        Intent share = startedBy(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.elnorix.qibla.finder", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void revokeConsentShowsTheConsentDialogOnlyWhereConsentApplies() throws Exception {
        SettingsFragment screen = openSettings();
        Preference revoke = screen.findPreference("revokeconsent");
        // Set directly so one preference can be tried both with consent applying and without.
        MainActivity.inEeaOrUnknown = true;
        revoke.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnpads);
        assertTrue(MainActivity.nonPersonalizedAds);
        // Storing NON_PERSONALIZED first means a PERSONALIZED status afterwards can only come from
        // the second dialog's button.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        revoke.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btpads);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        MainActivity.inEeaOrUnknown = false;
        revoke.performClick();
        assertEquals("Ad consent applies only in the EEA", revoke.getSummary().toString());
    }

    @Test
    public void noFlashShowsAToast() throws Exception {
        launch();
        menu(R.id.flashlight);
        // No flash feature is set in this test, and the item only shows this toast, while the
        // flashlight test below sets the feature to reach the camera.
        assertEquals("Sorry, your device doesn't support flashlight.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * On means torch mode with the preview running; off means flash mode off with the preview
     * stopped.
     */
    private static void assertTorch(boolean on) {
        assertEquals(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF,
                OpenedCamera.last.getParameters().getFlashMode());
        assertEquals(on, shadowOf(OpenedCamera.last).isPreviewing());
    }

    /**
     * The resource id the icon drawable was created from tells which flashlight icon the menu item
     * shows.
     */
    private int flashlightIcon() {
        return shadowOf(menuItem(R.id.flashlight).getIcon()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = OpenedCamera.class)
    public void flashlightAsksForTheCameraThenTogglesAndSurvivesRecreation() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        menu(R.id.flashlight);
        // Robolectric records the request but never answers it, so the test grants the permission
        // and delivers the result with the same code 12 itself.
        assertEquals(12, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(12, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTorch(true);
        assertEquals(R.drawable.ic_flash_off, flashlightIcon());

        menu(R.id.flashlight);
        assertTorch(false);
        // Turning the torch off also releases the camera, so the next tap must open a new one,
        // which replaces last.
        assertTrue(shadowOf(OpenedCamera.last).isReleased());
        assertEquals(R.drawable.ic_flashlight, flashlightIcon());
        menu(R.id.flashlight);
        assertTorch(true);
        assertEquals(R.drawable.ic_flash_off, flashlightIcon());

        // With last cleared, the checks after recreation pass only if the recreated activity opens
        // the camera again and turns the torch back on.
        OpenedCamera.last = null;
        main = controller.recreate().get();
        idle();
        assertTorch(true);
        assertEquals(R.drawable.ic_flash_off, flashlightIcon());
    }

    @Test
    public void firstStartAsksForConsentNamingThePartnersAndTheChoiceIsStoredAndLoadsTheBanner() throws Exception {
        // The stub returns these providers, so the dialog text names them in order, joined by a
        // comma and a space.
        ConsentInformation.testAdProviders.add(new AdProvider("Alpha Ads"));
        ConsentInformation.testAdProviders.add(new AdProvider("Beta Media"));
        launch();
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("Our partners: Alpha Ads, Beta Media",
                ((TextView) consent.findViewById(R.id.text4)).getText().toString());
        click(consent, R.id.btnpads);
        idle();
        // The choice is stored in the consent preferences and mirrored in MainActivity's flags.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(MainActivity.nonPersonalizedAds);
        assertTrue(MainActivity.adsInitialized);
    }

    @Test
    public void laterStartUsesTheStoredStatusWithoutADialog() throws Exception {
        // A status stored before launch counts as an earlier choice, so no dialog is expected and
        // the flags follow it.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(MainActivity.nonPersonalizedAds);
        assertTrue(MainActivity.adsInitialized);
    }

    /**
     * At 320 by 480 dp the banner is expected to stay hidden, even after the activity is stopped
     * and restarted.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void bannerIsHiddenOnSmallScreens() throws Exception {
        launch();
        click(ShadowDialog.getLatestDialog(), R.id.btpads);
        idle();
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void mapBannerShowsOnlyWithANetwork() {
        MainActivity.adsInitialized = true;
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Robolectric's default connectivity reports an active network, so the first map screen
        // shows the banner.
        assertEquals(View.VISIBLE, map.findViewById(R.id.adView).getVisibility());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, a newly built map screen hides its banner.
        shadowOf(network).setActiveNetworkInfo(null);
        map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertEquals(View.GONE, map.findViewById(R.id.adView).getVisibility());
    }
}
