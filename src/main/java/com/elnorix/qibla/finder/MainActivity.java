/*
 * Runs the main qibla compass screen: accelerometer and magnetometer readings are low-pass
 * filtered into a heading that rotates the compass dial, and the qibla arrow is drawn at the
 * bearing from the latest fix to the Kaaba, relative to that heading. Location fixes arrive as
 * local broadcasts while a LocationUpdatesService is bound, and each fix is sent to
 * GetAddressIntentService, whose result comes back through a ResultReceiver to label the map
 * button. Ad consent is resolved first; only then is the ads SDK initialized and a personalized or
 * non-personalized banner loaded. Lifecycle methods come in pairs: binding in onStart/onStop, and
 * receivers and sensors in onResume/onPause. Colors, true north, sound alerts and keep-screen-on
 * are reread on each resume, and a menu torch toggle keeps its state across recreation.
 */
package com.elnorix.qibla.finder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the listener for both sensors, so onSensorChanged tells accelerometer and
 * magnetometer events apart by sensor type.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Filled from the geocoding result and passed to MapsActivity with the fix; both start empty
     * until the first result arrives.
     */
    private String addressDetail = "";
    private String address = "";

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Smoothed sensor vectors that start as zero arrays, so lowPassFilter blends the first
     * readings in from zero rather than taking them raw.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    /**
     * Reused output buffers for getRotationMatrix and getOrientation, overwritten on each sensor
     * event.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    /**
     * Current rotation of the compass image, which is the negated heading in degrees; 0 also means
     * no heading has been drawn yet, and normalizeRotation snaps on it.
     */
    private float mAzimuth = 0f;
    /**
     * Screen-relative angle the qibla arrow was last animated to, used as the start angle of the
     * next arrow animation.
     */
    private float rotationCurrent = 0f;
    /**
     * Field magnitude in µT from the latest magnetometer event; it and the two accuracy values are
     * passed on to InfoActivity.
     */
    private double magneticStrength = 0.0;
    private int mag_accuracy = 0;
    private int accel_accuracy = 0;
    private boolean enableSoundAlert = false;
    /**
     * Static, so it outlives one activity instance; the static loadAdRequest reaches the banner
     * through it.
     */
    private static AdView adView;
    private boolean showTrueNorth = true, flashOn = false;
    /**
     * currentLocation is the latest broadcast fix; getQiblaBearing, getDeviceBearing and
     * applyDeclination read it and so need it set before they run.
     */
    private Location currentLocation, lastLocation;
    private Button btnShowMap;
    private RelativeLayout backgroundLayout;
    private Toolbar toolbar;
    private android.app.AlertDialog dialog;
    private TextView distanceView, degreeView, headingView, magStrengthView;
    private Handler handler;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private ImageButton imageQibla;
    private ImageView compassImage;
    private AddressResultReceiver addressReceiver;

    /**
     * Static ad and consent flags shared by every instance in the process; nonPersonalizedAds
     * picks the request type in loadAdRequest.
     */
    static boolean nonPersonalizedAds;
    static boolean adsInitialized;
    static boolean inEeaOrUnknown;
    static boolean activityCreated;
    /**
     * True while the saved-locations dialog is on screen.
     */
    static boolean showingSavedLocations;
    private ConsentInformation consentInfo;

    // LocalBroadcast
    private LocationReceiver locationReceiver;
    /**
     * Set and cleared by serviceConnection; it is null until the bind completes, and
     * startLocationUpdates catches the resulting NullPointerException.
     */
    private LocationUpdatesService locationService = null;
    private boolean alreadyBound = false;
    /**
     * Set after a refused location request, so onPostResume stops asking on every resume.
     */
    private boolean locationPermissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created here so that onResume can register it with LocalBroadcastManager.
        locationReceiver = new LocationReceiver(); // Initialize location receiver

        setContentView(R.layout.activity_main);
        handler = new Handler();
        // Phones are locked to portrait; large and xlarge screens may rotate.
        if (!isTablet(getApplicationContext())) {
            //device is phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A recreated activity restores the torch by reopening the camera and setting torch mode
        // again, because onDestroy released the previous instance's camera.
        if (savedInstanceState != null) {
            flashOn = savedInstanceState.getBoolean("flashOn");

            if (flashOn) {
                openCamera();
                turnOnFlashlight();
            }
        }

        // Views and the toolbar are set up before initConsent, whose callback may look up the
        // banner view or show the consent dialog.
        activityCreated = true;
        initViews();
        initSensors();
        setupToolbar();
        createAddressReceiver();

        initConsent();
    }


    private void loadBannerAd() {
        // On a first launch adView stays null until this runs, so hideBannerOnSmallScreens and
        // onResume skip it before then.
        adView = findViewById(R.id.adView);
        try {
            // SDK initialization runs on a background thread, and the ad request follows in
            // onPostExecute on the main thread.
            new AdInitTask(this).execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so the task does not keep a finished activity alive; the ad is
     * not requested if the activity is gone or finishing.
     */
    static class AdInitTask extends AsyncTask<String, String, Void> {
        private final WeakReference<MainActivity> activityRef;

        AdInitTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... string) {
            MobileAds.initialize(activityRef.get(), "ca-app-pub-0000000000000000~0000000000");
            adsInitialized = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Activity is still valid, load the ad
                loadAdRequest();
            }
        }
    }

    /**
     * Request code 12 is handled in onRequestPermissionsResult, which turns the torch on.
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                12);
    }

    private void initConsent() {
        try {
            consentInfo = ConsentInformation.getInstance(this);
            String pubId = "pub-0000000000000000";
            // Outside the EEA (with a known location) the banner loads with the current
            // nonPersonalizedAds value. Inside or unknown, a stored choice sets the flag before
            // loading, while an UNKNOWN status shows the dialog and loading waits for a button. A
            // failed update loads no ad.
            consentInfo.requestConsentInfoUpdate(new String[]{pubId}, new ConsentInfoUpdateListener() {

                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    // inEeaOrUnknown is read again in onResume to decide whether to reload a
                    // non-personalized banner.
                    if (!ConsentInformation.getInstance(MainActivity.this)
                            .isRequestLocationInEeaOrUnknown()) {
                        inEeaOrUnknown = false;
                    } else {

                        inEeaOrUnknown = true;

                        //Nonpersonalized Ads
                        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            nonPersonalizedAds = true;

                            //PersonalizedAds
                        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                            nonPersonalizedAds = false;

                            //status UNKNOWN - show the consent dialog
                        } else if (consentStatus == ConsentStatus.UNKNOWN) {
                            try {
                                List<AdProvider> adProviders = ConsentInformation.getInstance(MainActivity.this)
                                        .getAdProviders();
                                showConsentDialog(adProviders);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns so that no banner loads until applyConsentStatus runs from a
                            // dialog button.
                            return;
                        }
                    }

                    loadBannerAd();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    private void applyBackgroundColor(SharedPreferences settings) {
        // Set the background color
        int bgColorValue = settings.getInt("bg_color", Color.WHITE); // Default to white
        // The stored int goes to hex and back. For example, white 0xFFFFFFFF gives "#ffffffff",
        // which parseColor reads as opaque white. The toolbar stays white whatever the setting.
        String bgColor = Integer.toHexString(bgColorValue);
        backgroundLayout.setBackgroundColor(Color.parseColor("#" + bgColor));
        toolbar.setBackgroundColor(Color.WHITE);
    }


    private void applyTextColors(SharedPreferences settings) {
        // Set the text color
        int textColorValue = settings.getInt("display_color", Color.BLACK); // Default to black
        // Same hex round trip as the background; black 0xFF000000 gives "#ff000000".
        String displayColor = Integer.toHexString(textColorValue);
        headingView.setTextColor(Color.parseColor("#" + displayColor));

        // These two views are null-checked because findViewById returns null when the layout lacks
        // them.
        if (magStrengthView != null) {
            magStrengthView.setTextColor(Color.parseColor("#" + displayColor));
        }
        if (btnShowMap != null) {
            btnShowMap.setTextColor(Color.parseColor("#" + displayColor));
        }

        distanceView.setTextColor(Color.parseColor("#" + displayColor));
        degreeView.setTextColor(Color.parseColor("#" + displayColor));
    }


    /**
     * Stores the choice in the consent SDK, sets the ad flag and loads the banner; any other
     * status is stored but loads nothing.
     */
    private void applyConsentStatus(ConsentStatus status) {
        consentInfo.setConsentStatus(status);
        if (status == ConsentStatus.PERSONALIZED) {
            nonPersonalizedAds = false;
        } else if (status == ConsentStatus.NON_PERSONALIZED) {
            nonPersonalizedAds = true;
        } else {
            return;
        }
        loadBannerAd();
    }

    private void showConsentDialog(List<AdProvider> providerList) {
        final Dialog consentDialog = new Dialog(this);
        consentDialog.setContentView(R.layout.dialog);
        // Not cancelable, so the user must pick one of the two buttons, each of which applies its
        // status and closes the dialog.
        consentDialog.setCancelable(false);

        Button btpads = consentDialog.findViewById(R.id.btpads);
        btpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyConsentStatus(ConsentStatus.PERSONALIZED);
                consentDialog.dismiss();
            }
        });

        Button btnonpads = consentDialog.findViewById(R.id.btnpads);
        btnonpads.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                applyConsentStatus(ConsentStatus.NON_PERSONALIZED);
                consentDialog.dismiss();
            }
        });

        TextView termsTextView = consentDialog.findViewById(R.id.text3);
        // LinkMovementMethod makes links in the terms text clickable.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView4 = consentDialog.findViewById(R.id.text4);
        StringBuilder adProviderList = new StringBuilder();
        // Provider names are joined with ", ", so providers A and B give "A, B"; the partner line
        // stays hidden when the list is null or empty.
        if (providerList != null && providerList.size() > 0) {
            int length = providerList.size();
            textView4.setVisibility(View.VISIBLE);
            for (int i = 0; i < length; i++) {

                if (adProviderList.toString().equals("")) {
                    adProviderList = new StringBuilder(providerList.get(i).getName());
                } else {
                    adProviderList.append(", ");
                    adProviderList.append(providerList.get(i).getName());
                }
            }
            textView4.setText(getString(R.string.ourpartner) + ": " + adProviderList);
        }

        consentDialog.show();
    }

    private void setAddressText(String address) {
        // Any address containing "unknown" is replaced by the generic my-location label.
        if (address.contains("unknown")) {
            address = getString(R.string.myloc);
        }
        btnShowMap.setText(address);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            try {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Request code 2 matches onRequestPermissionsResult, which calls this again on grant, so the
     * else branch then starts updates after 1 s.
     */
    private void requestLocation(int timeDelay, float minDisplacement) {
        // Check whether the Access fine location permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
           
            // If it hasn't already been granted,
            // ask for it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            // Permission is granted, start the location updates.
            handler.postDelayed(() -> startLocationUpdates(), 1000);
        }
    }

   
    private void openPreferences() {
        Intent settings = new Intent(this, MyPreferenceActivity.class);
        startActivity(settings);
    }

    
    /**
     * flashOn is cleared only when a camera exists and the calls succeed. The camera is released,
     * so other apps can open it; turning the torch on opens it again.
     */
    private void turnOffFlashlight() {
        try {
            if (camera != null) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
                camera.release();
                camera = null;
                flashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnOnFlashlight() {
        // Needs openCamera to have set camera and cameraParameters; if it could not, the exception
        // is logged and flashOn is left as it was.
        try {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            camera.startPreview();
            flashOn = true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error: " + e.getMessage());
        }
    }

    private void updateCompass(float degrees, String direction) {
        // Update the direction text
        headingView.setText(direction);
        // Calculate the rotation for the compass image
        float newRotation = -degrees;
        // Rotates the dial about its center from the last drawn angle to the new one. fillAfter
        // keeps the end angle, since the view itself is never rotated. For example, heading 90
        // turns the dial to -90.
        RotateAnimation compassAnimation = new RotateAnimation(
                mAzimuth, newRotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        compassAnimation.setDuration(1000);
        compassAnimation.setFillAfter(true);
        compassImage.startAnimation(compassAnimation);
        // Stored before the qibla bearing, which throws without a fix, so the heading still advances.
        mAzimuth = newRotation;
        // Calculate Qibla bearing and animate the qibla image
        float qiblaBearing = getQiblaBearing();
        animateQiblaArrow(qiblaBearing);
        rotationCurrent = qiblaBearing;
    }

    // Helper method to animate the Qibla arrow
    private void animateQiblaArrow(float qiblaBearing) {
        // Starts from rotationCurrent, so each caller stores the new bearing in rotationCurrent
        // afterwards for the next animation to begin where this one ended.
        RotateAnimation qiblaAnimation = new RotateAnimation(
                rotationCurrent,
                qiblaBearing,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        qiblaAnimation.setDuration(400);
        qiblaAnimation.setFillAfter(true);
        imageQibla.startAnimation(qiblaAnimation);
    }

    // Normalize rotation values near the 0° and 360° boundary
    private void normalizeRotation(float azimuthInDegrees) {
        // Snaps mAzimuth without animating when nothing has been drawn yet or the heading crosses
        // north. For example, mAzimuth -358 and heading 2 give mAzimuth -2, so onSensorChanged
        // sees a difference of 0 instead of a 356-degree spin.
        if (mAzimuth == 0 ||
                (Math.abs(mAzimuth) < 5 && azimuthInDegrees > 355) ||
                (Math.abs(mAzimuth) > 355 && azimuthInDegrees < 5)) {
            mAzimuth = -azimuthInDegrees;
        }
    }

    private void hideBannerOnSmallScreens() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the raw pixel height of the default display, not dp.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        // Returns when the banner has not been assigned, as on a first start before consent
        // resolves.
        if (height >= 900 || adView == null) {
            return;
        }
        //hide banner on screens lower than 900 pixels
        adView.setVisibility(View.GONE);
        // Pausing stops the hidden banner's processing until onResume calls resume on it.
        adView.pause();
    }


    //Start address service here
    private void startAddressService() {
        // Without a Geocoder backend no lookup starts, and the map button keeps its previous text.
        if (!Geocoder.isPresent()) {
            return;
        }
        Intent intent = new Intent(this, GetAddressIntentService.class);
        // The receiver travels in the intent as a Parcelable, so the service can send its result
        // back to addressReceiver.
        intent.putExtra("add_receiver", addressReceiver);
        intent.putExtra("add_location", currentLocation);
        startService(intent);
    }

    private boolean isSoundAlertEnabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("enable_soundalert", false);
    }

    private String getDirectionName(int degrees) {
        String directionName = Integer.toString(degrees) + "°";
        // Maps the rounded heading to a compass point in sectors about 45 degrees wide around each
        // point. For example, 100 falls in 68..112 and gives "100° " plus the east label. Values
        // outside 0..359, such as 360, keep only the number.
        if ((degrees >= 23) && (degrees <= 67))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.ne);
        else if ((degrees > 67) && (degrees <= 112))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.e);
        else if ((degrees > 112) && (degrees < 158))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.se);
        else if ((degrees >= 158) && (degrees < 203))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.s);
        else if ((degrees >= 203) && (degrees < 248))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.sw);
        else if ((degrees > 247) && (degrees < 293))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.w);
        else if ((degrees >= 293) && (degrees < 338))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.nw);
        else if ((degrees >= 338) && (degrees < 360))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.n);
        else if ((degrees >= 0) && (degrees < 23))
            directionName = Integer.toString(degrees) + "° " + getString(R.string.n);

        return directionName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The flashlight icon shows the action the next tap will perform, also after recreation.
        menu.findItem(R.id.flashlight).setIcon(flashOn ? R.drawable.ic_flash_off : R.drawable.ic_flashlight);
        return true;
    }

    private void startLocationUpdates() {
        // checkLocationProviders runs first, so the settings prompt can appear even when the
        // service is not yet bound and the request itself fails.
        try {
            checkLocationProviders();
            locationService.requestLocationUpdates();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Needs a non-null currentLocation. bearingTo gives -180..180 from true north; with true north
     * off the declination is subtracted, so the bearing is magnetic like the heading, and negatives
     * wrap (-45 becomes 315). The return value is relative to the screen,
     * because mAzimuth is the negated device heading. Example: heading 90 (mAzimuth -90) and qibla
     * 120 give an arrow at 30.
     */
    private float getQiblaBearing() {
        Location kaabaLocation = getKaabaLocation();
        GeomagneticField geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(),
                System.currentTimeMillis());
        // bearingTo gives the initial great-circle bearing from the fix to the Kaaba.
        float headingGps = currentLocation.bearingTo(kaabaLocation);
        if (!showTrueNorth) {
            headingGps -= geomagneticField.getDeclination();
        }

        if (headingGps < 0) {
            headingGps = 360 + headingGps;
        }
        // The label is rewritten whenever the bearing differs from rotationCurrent, rounded to
        // whole degrees, so 120.4 shows as 120°.
        if (rotationCurrent != headingGps) {
            String qiblaDegree = getString(R.string.qibladeg);
            String qiblaHeading = qiblaDegree + " " + Math.round(headingGps) + "° ";
            degreeView.setText(qiblaHeading);
        }
        return mAzimuth + headingGps;
    }

    private Location getKaabaLocation() {
        Location kaabaLocation = new Location("Kaaba");
        // Fixed coordinates of the Kaaba, the target of every qibla bearing.
        kaabaLocation.setLatitude(21.422487);
        kaabaLocation.setLongitude(39.826206);

        return kaabaLocation;
    }

    private float getDeviceBearing() {
        GeomagneticField geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(),
                System.currentTimeMillis());
        // Needs both lastLocation and currentLocation. The declination is added and negatives are
        // wrapped, so -30 becomes 330.
        float headingGps = lastLocation.bearingTo(currentLocation);
        headingGps += geomagneticField.getDeclination();

        return (headingGps < 0) ? 360 + headingGps : headingGps;
    }

    /**
     * The declination is added and the result wrapped into 0..360, e.g. 359 + 5 = 4;
     * normalizeRotation treats anything above 355 as near the boundary.
     */
    private float applyDeclination(float headingRaw) {
        GeomagneticField geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(),
                (float) currentLocation.getAltitude(),
                System.currentTimeMillis());

        headingRaw += geomagneticField.getDeclination();

        return (headingRaw + 360) % 360;
    }

   
    private void openCamera() {
        // Any camera already held is released first, so reopening never holds two handles.
        if (camera != null)
            camera.release();
        camera = null;

        // Without camera permission, camera stays null and the following turnOnFlashlight only
        // logs its failure.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (RuntimeException e) {
                Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void createAddressReceiver() {
        // The Handler is created on the main thread in onCreate, so onReceiveResult runs there and
        // can update views.
        addressReceiver = new AddressResultReceiver(new Handler());
    }

    private void showHistoryDialog(List<HashMap<String, String>> resultList) {
        try {

            ListView listView = new ListView(this);
            View header = getLayoutInflater().inflate(R.layout.listheader, null);
            listView.addHeaderView(header);
            LocationAdapter adapter = new LocationAdapter(this,
                    R.layout.location_list_layout,
                    R.id.txt_address,
                    resultList
            );
            listView.setAdapter(adapter);
            
            android.app.AlertDialog.Builder historyDialog = new android.app.AlertDialog.Builder(this);
            historyDialog.setCancelable(true);
            historyDialog.setPositiveButton(getString(R.string.close), null);
            // The show-on-map button is added only for a non-empty list and opens the first entry;
            // lat and lng are stored as strings and parsed on click.
            if (resultList != null && resultList.size() > 0) {
                historyDialog.setNegativeButton(getString(R.string.showonmap), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the saved location at the top of the list, as btMapShow opens the fix.
                        HashMap<String, String> saved = resultList.get(0);
                        Location savedLocation = new Location("saved");
                        savedLocation.setLatitude(Double.valueOf(saved.get("lat")));
                        savedLocation.setLongitude(Double.valueOf(saved.get("lng")));
                        Intent locationIntent = new Intent(MainActivity.this, MapsActivity.class);
                        locationIntent.putExtra("location", savedLocation);
                        locationIntent.putExtra("address", saved.get("place_name"));
                        locationIntent.putExtra("address_detail", "");
                        startActivity(locationIntent);
                    }
                });
            }
            historyDialog.setView(listView);
            // Any dismissal, including the close button and back press, clears the flag set below.
            historyDialog.setOnDismissListener(d -> showingSavedLocations = false);
            
            // Kept in the dialog field so that disableDialogButton can reach its negative button.
            dialog = historyDialog.create();
            dialog.show();
            showingSavedLocations = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void initViews() {
        try {
            distanceView = findViewById(R.id.txtQiblaDistance);
            degreeView = findViewById(R.id.txtQiblaDegree);
            imageQibla = findViewById(R.id.imageQibla);
            compassImage = findViewById(R.id.imageViewCompass);
            headingView = findViewById(R.id.tvHeading);
            backgroundLayout = findViewById(R.id.bg);
            magStrengthView = findViewById(R.id.mag_strength);
            if (magStrengthView != null) {
                magStrengthView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent info = new Intent(MainActivity.this, InfoActivity.class);
                                // All three values are passed as strings, with the strength
                                // rounded to whole µT.
                                info.putExtra("mag_str", "" + Math.round(magneticStrength));
                                info.putExtra("acc_accr", "" + accel_accuracy);
                                info.putExtra("mag_accr", "" + mag_accuracy);
                                startActivity(info);
                            }
                        });
            }
            btnShowMap = findViewById(R.id.btMapShow);
            if (btnShowMap != null) {
                btnShowMap.setOnClickListener(v -> {
                    // start map activity here
                    if (currentLocation != null) {
                        Intent locationIntent = new Intent(this, MapsActivity.class);
                        locationIntent.putExtra("location", currentLocation);
                        locationIntent.putExtra("address", address);
                        locationIntent.putExtra("address_detail", addressDetail);
                        startActivity(locationIntent);
                    } else {
                        requestLocation(5000, 30);
                    }
                });
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private boolean isTablet(Context context) {
        // Compares only the size bits of screenLayout.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyKeepScreenSetting() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableKeepScreenOn = settings.getBoolean("checkbox_screenon", false);
        if (enableKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            clearKeepScreenOn();
        }
    }

    private static void loadAdRequest() {
        if (adView != null) {
            AdRequest adRequest;
            
            // Non-personalized requests carry the npa extra set to "1" through the AdMob adapter
            // bundle.
            if (nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                
                adRequest = adRequestBuilder.build();
            } else {
                
                adRequest = new AdRequest.Builder()
                        .build();
            }
            adView.loadAd(adRequest);
        }
    }

    private void checkLocationProviders() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider whose check throws counts as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //ask the user to enable location if no provider is enabled
        if (!gps_enabled && !network_enabled) {
            // Shown only when GPS and network are both off; the positive button opens the system
            // location settings.
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog.setMessage("Location Service Enable");
            dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
        }
    }

    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a location extra are ignored; each fix restarts geocoding.
            Location bLocation = intent.getParcelableExtra("com.elnorix.qibla.finder.location");
            if (bLocation != null) {
                currentLocation = bLocation;
                startAddressService();
            }
        }
    }

    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
           
            try {
                // Result code 0 starts the address service again, and the returned data is still
                // read below.
                if (resultCode == 0) {
                    startAddressService();
                }
                address = resultData.getString("address_result");
                addressDetail = resultData.getString("address_detail");
                
                // Only a resolved address is saved, as "city,code" built from the city and the
                // service's static country code, e.g. "Cairo,EG". A null address throws, and the
                // catch logs it.
                if (!address.contains("location") && !address.contains("unknown")) {
                    String city = resultData.getString("city");
                    String language = GetAddressIntentService.countryCode;
                    String cityLanguage = city + "," + language;
                    new CityPreferences(MainActivity.this).saveCity(cityLanguage);
                }
                setAddressText(address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The generator is created on demand at full volume, plays 200 ms, and is released 200 ms later
     * on the main looper.
     */
    private void playTone(int toneType) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

            }
            toneGenerator.startTone(toneType, 200);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneGenerator != null) {
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, 200);
        } catch (Exception ignored) {
        }
    }

    public void disableDialogButton() {
        if (dialog != null) {
            // Disables the show-on-map button of the last history dialog, and does nothing before
            // one was created.
            Button showOnMapButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            showOnMapButton.setEnabled(false);
        }
    }

    /**
     * Shared between playTone and its delayed release; null whenever no tone is pending.
     */
    private ToneGenerator toneGenerator;

    private void updateMagneticStrength() {
        try {
            // Thresholds: up to 60 µT the value shows green. Above 60 and below 90 it is yellow
            // with the low tone, and 90 or more is red with the high tone. In the green range a
            // low magnetometer accuracy still plays the low tone when alerts are on.
            if (magStrengthView != null) {
                String mag_uT = getResources().getString(R.string.mag_strength);
                // The green text is written first and overwritten below when the reading is high.
                magStrengthView.setText(Html.fromHtml(mag_uT + " <font color='#00AA8D'>" + Math.round(magneticStrength) + " µT</font>"));

                // The low tone warns of interference or low accuracy, the high one of strong
                // interference.
                if (magneticStrength > 60 && magneticStrength < 90) {
                    magStrengthView.setText(Html.fromHtml(mag_uT + " <font color='#FFD740'>" + Math.round(magneticStrength) + " µT</font>"));
                    if (enableSoundAlert)
                        playTone(ToneGenerator.TONE_CDMA_LOW_SS);
                } else if (magneticStrength >= 90) {
                    magStrengthView.setText(Html.fromHtml(mag_uT + " <font color='#ff4433'>" + Math.round(magneticStrength) + " µT</font>"));
                    if (enableSoundAlert)
                        playTone(ToneGenerator.TONE_CDMA_HIGH_SS);
                } else if (mag_accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                    if (enableSoundAlert)
                        playTone(ToneGenerator.TONE_CDMA_LOW_SS);
            }
        } catch (NullPointerException ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Each event updates only its own smoothed vector; after either, the heading is
            // recomputed from both.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low-pass filter to get the gravity direction
                gravity = lowPassFilter(event.values.clone(), gravity);
                accel_accuracy = event.accuracy;

            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Low-pass filter to smooth magnetic field data
                geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
                mag_accuracy = event.accuracy;

                // Calculate magnetic strength
                magneticStrength = Math.sqrt(
                        event.values[0] * event.values[0] +
                                event.values[1] * event.values[1] +
                                event.values[2] * event.values[2]
                );

                // The label and alert update only after a change of more than 1 µT from the last
                // shown value, which limits redraws and tones.
                if (Math.abs(magneticStrength - lastMagneticStrength) > 1.0) {
                    updateMagneticStrength();
                    lastMagneticStrength = magneticStrength;
                }
            }

            if (gravity != null && geomagnetic != null) {
                // The rotation matrix built from gravity and field gives the orientation angles;
                // index 0 is the azimuth in radians.
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                SensorManager.getOrientation(rotationMatrix, orientationAngles);

                // Get azimuth (rotation around Z-axis)
                // toDegrees yields -180..180; adding 360 and taking % 360 maps it to 0..360, e.g.
                // -90 becomes 270.
                float azimuthInDegrees = (float) (Math.toDegrees(orientationAngles[0]) + 360) % 360;

                // With true north on and a fix, the magnetic heading becomes a true one.
                if (showTrueNorth && currentLocation != null) {
                    azimuthInDegrees = applyDeclination(azimuthInDegrees);
                }
                normalizeRotation(azimuthInDegrees);

                // Compares the new heading with the drawn one, -mAzimuth. For example, mAzimuth
                // -90 and heading 91.5 give 1.5, so the compass moves; a change of 1 degree or
                // less is skipped.
                float rotationDiff = Math.abs(azimuthInDegrees - (mAzimuth * -1));
                if (rotationDiff > 1 && rotationDiff != 360) {
                    // The label names the new heading that updateCompass draws.
                    String directionName = getDirectionName(Math.round(azimuthInDegrees));
                    updateCompass(azimuthInDegrees, directionName);
                }
            } else if (currentLocation != null && lastLocation != null) {
                // Check the rotation with the current location
                float azimuthInDegrees = getDeviceBearing();

                float rotationDiff = Math.abs(azimuthInDegrees - (mAzimuth * -1));
                if (rotationDiff > 1 && rotationDiff != 360) {
                    String directionName = getDirectionName(Math.round(azimuthInDegrees));
                    updateCompass(azimuthInDegrees, directionName);
                }
            } else if (currentLocation != null) {
                 // shows the bearing arrow
                float qiblaBearing = getQiblaBearing();
                // Only the arrow moves here; the dial keeps its angle.
                animateQiblaArrow(qiblaBearing);
                rotationCurrent = qiblaBearing;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 0, so the first reading above 1 µT always updates the label.
     */
    private double lastMagneticStrength = 0.0;

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Handle accuracy changes if necessary
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        // Registered here and unregistered in onPause, so fixes reach the screen only while it is
        // resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter("com.elnorix.qibla.finder.broadcast"));

        if (sensorManager != null) {
            // Both sensors report to this activity at the normal rate, and onPause removes them
            // together.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        try {
            // In this branch applyConsentStatus sets nonPersonalizedAds back to true and starts
            // another banner load, so the flag ends true. Otherwise PERSONALIZED is applied again
            // only when the user chose it; no status is stored unasked.
            if (inEeaOrUnknown && nonPersonalizedAds) {
                loadAdRequest();
                nonPersonalizedAds = false;
                applyConsentStatus(ConsentStatus.NON_PERSONALIZED);
            } else {
                if (consentInfo.getConsentStatus() == ConsentStatus.PERSONALIZED)
                    applyConsentStatus(ConsentStatus.PERSONALIZED);
                // Resumes the banner that onPause paused.
                if (adView != null) {
                    adView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Location is requested 1 s after resume, and requestLocation waits another second before
        // starting updates. Once the user has denied the permission, a resume no longer asks
        // again; a tap on the map button still does.
        if (!locationPermissionDenied || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            handler.postDelayed(() -> requestLocation(1000, 30), 1000);
        }

        try {
            // Preferences are reread on each resume, so changes made in MyPreferenceActivity apply
            // on return.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            showTrueNorth = settings.getBoolean("checkbox_true_north", true);
            applyBackgroundColor(settings);
            applyTextColors(settings);

            enableSoundAlert = isSoundAlertEnabled();
            applyKeepScreenSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        
        // Undoes onResume: the receiver, location updates, banner and sensors all stop while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        if (locationService != null)
            locationService.removeLocationUpdates();

        if (adView != null) {
            adView.pause();
        }

        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (adView != null) {
            adView.destroy();
        }
        // Released so the camera is free for other apps; onCreate reopens it from the saved flag.
        if (camera != null) {
            camera.release();
            camera = null;
        }

    }

   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btHistory:
                SavedLocationDb locationDb = new SavedLocationDb(this);
                // Loads the entries of the "saved" kind; an empty result shows a toast instead of
                // the dialog.
                List<HashMap<String, String>> resultList = locationDb.getLocations("saved");
                if (resultList.size() > 0)
                    showHistoryDialog(resultList);
                else
                    Toast.makeText(this, getString(R.string.nosavedloc), Toast.LENGTH_SHORT).show();

                return true;
            case R.id.preferences:
                openPreferences();
                return true;
            case R.id.routemap:
                Intent locationIntent = new Intent(this, QiblaMapsActivity.class);
                // currentLocation may still be null here if no fix has arrived.
                locationIntent.putExtra("location", currentLocation);
                startActivity(locationIntent);
                return true;
            case R.id.flashlight:
                // The flash feature is checked first, then the camera permission; without
                // permission, request 12 turns the torch on after the user answers.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    // no flashlight available
                    Toast.makeText(this, "Sorry, your device doesn't support flashlight.", Toast.LENGTH_SHORT).show();
                } else {
                    if ((ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        // The toggle follows flashOn, and the icon is set to the action the next
                        // tap will perform.
                        if (!flashOn) {
                            openCamera();
                            // turn on the flash
                            turnOnFlashlight();
                            item.setIcon(R.drawable.ic_flash_off);
                        } else {
                            turnOffFlashlight();
                            item.setIcon(R.drawable.ic_flashlight);
                        }
                    } else {
                        // If it hasn't already been granted,
                        // ask for it.
                        requestCameraPermission();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected float[] lowPassFilter(float[] input, float[] output) {
        // A null previous value returns the new reading unchanged.
        if (output == null) return input;

        float alpha = 0.25f; // Smoothing factor

        // Each component moves a quarter of the way toward the new reading, in place, so 0 moving
        // toward 8 becomes 2.
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }

        return output;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The local binder hands back the service object, which is then called directly.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            // alreadyBound tells onStop whether to unbind.
            alreadyBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
            alreadyBound = false;
        }
    };

    @Override
    public void onStart() {
        // Bind to the location service.
        bindService(new Intent(this, LocationUpdatesService.class), serviceConnection,
                BIND_AUTO_CREATE);
        super.onStart();

        hideBannerOnSmallScreens();

    }

    @Override
    protected void onStop() {
        if (alreadyBound) {
            // Unbinds only after onServiceConnected has run, and clears the flag so a second stop
            // does not unbind again.
            unbindService(serviceConnection);
            alreadyBound = false;
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the torch after recreation.
        outState.putBoolean("flashOn", flashOn);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, requestLocation now finds the permission and starts updates after
                    // a 1 s delay.
                    requestLocation(5000, 30);
                } else {
                    // A refused or cancelled request stops onPostResume from asking again.
                    locationPermissionDenied = true;
                }
                return;
            case 12:
                // openCamera checks the permission itself, so a denial leaves the camera closed;
                // invalidateOptionsMenu reruns onCreateOptionsMenu to set the icon from flashOn.
                openCamera();
                turnOnFlashlight();
                invalidateOptionsMenu();
                return;

            default:
        }
    }
}
