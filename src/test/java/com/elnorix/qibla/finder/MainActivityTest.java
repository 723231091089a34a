package com.elnorix.qibla.finder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Compass, qibla, location, address, magnetic strength and screen settings, through MainActivity
 * as the host starts it.
 */
public class MainActivityTest extends AppTestBase {

    /** The platform geocoder for these tests: answers with the addresses that a test sets. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Static, because Robolectric creates the shadow itself and tests can reach it only
         * through shared state. setUp replaces the list before each test.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so lookups go on to getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the shared list itself, so an
            // empty list models an address that cannot be found.
            return addresses;
        }
    }

    /** Collects what GetAddressIntentService sends. */
    static class Results extends ResultReceiver {
        /**
         * Starts at -1, so a test can tell no result apart from result code 0.
         */
        int code = -1;
        Bundle data;

        Results() {
            // With a null handler, send runs onReceiveResult directly on the sending thread, so
            // the result is in place as soon as handleIntent returns.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Location kaaba = fix(21.422487, 39.826206);

    @Before
    public void setUp() {
        // Both sensors are registered before any launch in the test, so the screen finds an
        // accelerometer and a magnetometer to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        TestGeocoder.addresses = new ArrayList<>();
    }

    private void sense(Sensor sensor, int accuracy, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setAccuracy(accuracy).setValues(values).build());
    }

    /** Holds the device flat toward a magnetic heading until the low-pass filter settles. */
    private void face(double heading) {
        // Holds the device flat, with gravity on +z and the horizontal field turned by heading, so
        // the derived azimuth equals heading. For 0 the field is (0, 30) in x, y, pointing north
        // along the device's top. For 90 it is (-30, 0): north lies to the left, so the device
        // faces east.
        float x = (float) (-30 * Math.sin(Math.toRadians(heading)));
        float y = (float) (30 * Math.cos(Math.toRadians(heading)));
        // Each sample moves the filtered value only a quarter of the way, so 40 pairs leave a gap
        // of 0.75^40, about 1e-5 of the starting difference.
        for (int i = 0; i < 40; i++) {
            sense(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 9.81f);
            sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, x, y, -30);
        }
    }

    private int shownHeading() {
        // Takes the integer before the degree sign, so "90° E" gives 90.
        return Integer.parseInt(text(R.id.tvHeading).split("°")[0]);
    }

    private static float declination(Location location) {
        // Declination at sea level for the current time, from the platform's field model. The
        // expectation therefore follows whatever date the test runs on.
        return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                0, System.currentTimeMillis()).getDeclination();
    }

    @Test
    public void launcherStartsTheCompassScreen() throws Exception {
        launch();
        assertTrue(main.findViewById(R.id.imageViewCompass).isShown());
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertEquals("My location", text(R.id.btMapShow));
    }

    @Test
    public void compassTurnsAndNamesTheHeadingWithoutAFix() throws Exception {
        launch();
        // Facing north first settles the filter at 0, so each later turn starts from a known
        // heading.
        face(0);
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        for (int i = 1; i < names.length; i++) {
            face(45 * i);
            // Without a fix, the expected value is the magnetic heading itself. The 2-degree
            // tolerance covers rounding and the filter's small remaining gap.
            assertEquals(45 * i, shownHeading(), 2);
            assertTrue(text(R.id.tvHeading), text(R.id.tvHeading).endsWith("° " + names[i]));
        }
        // The compass image carries a rotation animation once readings have arrived.
        assertNotNull(main.findViewById(R.id.imageViewCompass).getAnimation());
    }

    /** Checks the qibla text and that the arrow turns from the shown heading to the qibla bearing. */
    private void assertQibla(float bearing) {
        // bearingTo gives a value in -180 to 180, which is mapped to 0 to 360. For example, -60
        // becomes 300 and 45 stays 45.
        float qibla = (bearing + 360) % 360;
        assertEquals("Qibla degree: " + Math.round(qibla) + "° ", text(R.id.txtQiblaDegree));
        Animation arrow = main.findViewById(R.id.imageQibla).getAnimation();
        // mToDegrees is the animation's end angle, read by reflection because there is no getter.
        // The arrow turns relative to the dial, so it ends at qibla minus the shown heading,
        // within 0.6 degrees.
        assertEquals(qibla - shownHeading(), (float) ReflectionHelpers.getField(arrow, "mToDegrees"), 0.6);
    }

    @Test
    public void trueNorthAddsTheDeclinationWithinACircleAndQiblaIsTheTrueBearing() throws Exception {
        Location seattle = fix(47.6, -122.3);
        launchWithFix(seattle);
        face(0);
        face(90);
        // No setting is written here, so this checks the screen's default mode: magnetic 90 is
        // shown as 90 plus Seattle's declination.
        assertEquals(90 + declination(seattle), shownHeading(), 2);
        assertQibla(seattle.bearingTo(kaaba));

        // The true heading wraps within the circle. If the declination were 15, facing 350 would
        // give 365, which is shown as 5.
        face(365 - declination(seattle));
        assertEquals(5, shownHeading(), 2);
    }

    @Test
    public void magneticHeadingAndQiblaWhenTrueNorthIsOff() throws Exception {
        settings.edit().putBoolean("checkbox_true_north", false).commit();
        Location seattle = fix(47.6, -122.3);
        launchWithFix(seattle);
        face(0);
        face(90);
        assertEquals(90, shownHeading(), 2);
        // In magnetic mode the declination is subtracted from the true bearing, so the arrow still
        // points the same way on a magnetic dial.
        assertQibla(seattle.bearingTo(kaaba) - declination(seattle));
    }

    @Test
    public void asksForTheLocationPermissionAndNotAgainOnResumeAfterADenial() throws Exception {
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No permission is held, so after the 3 s idle the screen has asked for it under request
        // code 2.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);

        // Keeps the request object, so the later check can prove that no newer request replaced
        // it.
        Object asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Pause and resume go through the resume path again. After a denial, that path must not
        // ask a second time.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void fixReachesTheScreenThroughTheServiceAndStartsTheAddressLookup() throws Exception {
        Location fix = fix(11.5, 104.9);
        launchWithFix(fix);
        // The fix reached the screen by listener, broadcast and receiver, and was passed on as the
        // add_location extra of the address lookup.
        assertEquals(fix, addressLookup().getParcelableExtra("add_location"));
    }

    @Test
    public void noProviderOnShowsTheEnableLocationDialog() throws Exception {
        // With the permission held but both providers off, the screen shows a prompt to open the
        // settings instead of getting updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /**
     * Sets only the address fields the service reads. The sub-admin area is a parameter, so a test
     * can model a missing district with null.
     */
    private static Address address(String subAdminArea) {
        Address address = new Address(Locale.US);
        address.setFeatureName("Wat Phnom");
        address.setSubAdminArea(subAdminArea);
        address.setAdminArea("Phnom Penh");
        address.setCountryName("Cambodia");
        address.setCountryCode("KH");
        return address;
    }

    /** The address lookup that the screen started last, past the binding of the location service. */
    private Intent addressLookup() {
        Intent started;
        do {
            // Started services come out in order, so the loop skips the location service entry and
            // any others until the lookup appears. If none was started, getNextStartedService
            // returns null and the loop throws.
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GetAddressIntentService.class.getName()));
        return started;
    }

    /** Runs the address lookup that the screen started, as the host runs an IntentService. */
    private void runAddressLookup() {
        Intent lookup = addressLookup();
        // handleIntent runs the service's work synchronously on this thread. idle then runs
        // whatever the result posted to the main looper.
        Robolectric.buildIntentService(GetAddressIntentService.class, lookup).create().handleIntent();
        idle();
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void addressGoesOnTheMapButtonAndItsCityIsSaved() throws Exception {
        TestGeocoder.addresses.add(address("Daun Penh"));
        launchWithFix(fix(11.5, 104.9));
        runAddressLookup();
        assertEquals("Wat Phnom", text(R.id.btMapShow));
        // The saved city is the admin area and the country code joined by a comma with no space.
        assertEquals("Phnom Penh,KH", settings.getString("city", null));
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void unknownAddressShowsMyLocationAndSavesNoCity() throws Exception {
        launchWithFix(fix(11.5, 104.9));
        runAddressLookup();
        assertEquals("My location", text(R.id.btMapShow));
        // An empty geocoder answer leaves the button's default text and writes no city.
        assertNull(settings.getString("city", null));
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void addressServiceResultCodes() {
        Results results = new Results();
        // The same intent is reused, so each step adds one condition. No location gives code 0, a
        // location with no address gives 1, and an address gives 2.
        Intent intent = new Intent(app, GetAddressIntentService.class).putExtra("add_receiver", results);
        Robolectric.buildIntentService(GetAddressIntentService.class, intent).create().handleIntent();
        assertEquals(0, results.code);
        assertEquals("No location", results.data.getString("address_result"));

        intent.putExtra("add_location", fix(11.5, 104.9));
        Robolectric.buildIntentService(GetAddressIntentService.class, intent).create().handleIntent();
        assertEquals(1, results.code);
        assertEquals("unknown", results.data.getString("address_detail"));

        TestGeocoder.addresses.add(address(null));
        Robolectric.buildIntentService(GetAddressIntentService.class, intent).create().handleIntent();
        assertEquals(2, results.code);
        // A null sub-admin area becomes an empty first part, which leaves the leading comma and
        // space.
        assertEquals(", Phnom Penh, Cambodia", results.data.getString("address_detail"));
        assertEquals("Phnom Penh", results.data.getString("city"));
        // countryCode is a static field on the service, so it outlives the instance that set it.
        assertEquals("KH", GetAddressIntentService.countryCode);

        TestGeocoder.addresses.set(0, address("Daun Penh"));
        Robolectric.buildIntentService(GetAddressIntentService.class, intent).create().handleIntent();
        assertEquals("Daun Penh, Phnom Penh, Cambodia", results.data.getString("address_detail"));
    }

    private int strengthColour() {
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.mag_strength)).getText();
        // The strength text is a Spanned carrying a ForegroundColorSpan. Only the first span's
        // colour is checked.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void magneticStrengthColoursAndAlertTones() throws Exception {
        settings.edit().putBoolean("enable_soundalert", true).commit();
        launch();
        // The strength is the field vector's length, so (0, 45, 0) gives 45 µT.
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0, 45, 0);
        assertEquals("Magnetic strength: 45 µT", text(R.id.mag_strength));
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 60, 0);
        // Rising strengths of 60, 75 and 90 step through three colours, so the colour thresholds
        // fall between these samples.
        assertEquals(0xFF00AA8D, strengthColour());
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 75, 0);
        assertEquals(0xFFFFD740, strengthColour());
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 90, 0);
        assertEquals(0xFFFF4433, strengthColour());

        List<Integer> tones = new ArrayList<>();
        ShadowToneGenerator.getPlayedTones().forEach(tone -> tones.add(tone.type()));
        // Comparing the exact list fixes both how many tones the four readings played and in what
        // order.
        assertEquals(List.of(58, 58, 56), tones);
    }

    @Test
    public void noToneWhenTheSoundAlertIsOff() throws Exception {
        launch();
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0, 95, 0);
        // Even a strong 95 µT reading plays nothing while enable_soundalert is unset.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void tappingTheStrengthOpensTheSensorInfo() throws Exception {
        launch();
        // The platform constants MEDIUM and LOW are 2 and 1, which are the numbers the info screen
        // shows.
        sense(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0, 0, 9.81f);
        sense(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0, 45, 0);
        main.findViewById(R.id.mag_strength).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so it is fed to a fresh InfoActivity, which
        // reads the string extras.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Magnetic field strength: 45 µT", ((TextView) screen.findViewById(R.id.txtMagStrength)).getText().toString());
        assertEquals("Accelerometer accuracy: 2", ((TextView) screen.findViewById(R.id.txtAccAccuracy)).getText().toString());
        assertEquals("Magnetometer accuracy: 1", ((TextView) screen.findViewById(R.id.txtMagAccuracy)).getText().toString());
    }

    @Test
    public void keepScreenOnFollowsTheSettingAndPhonesStayPortrait() throws Exception {
        settings.edit().putBoolean("checkbox_screenon", true).commit();
        launch();
        int flags = main.getWindow().getAttributes().flags;
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is tested with a mask.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        settings.edit().putBoolean("checkbox_screenon", false).commit();
        // The setting is read again on resume, so turning it off clears the flag without a
        // relaunch.
        controller.pause().resume();
        flags = main.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletsMayRotate() throws Exception {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void lowPassFilterMovesAQuarterTowardTheSample() throws Exception {
        launch();
        float[] output = {0};
        // Starting from 0 with sample 8, the first step gives 0 + 0.25 × (8 - 0) = 2 and the
        // second gives 2 + 0.25 × (8 - 2) = 3.5.
        main.lowPassFilter(new float[]{8}, output);
        assertEquals(2f, output[0], 0.0001);
        main.lowPassFilter(new float[]{8}, output);
        assertEquals(3.5f, output[0], 0.0001);
        float[] input = {1};
        // With a null output there is no history, so the input array itself is returned as the
        // same instance.
        assertTrue(input == main.lowPassFilter(input, null));
    }
}
