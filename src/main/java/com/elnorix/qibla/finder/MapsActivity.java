/*
 * Shows one location from the starting Intent on an osmdroid map with a marker, along with its
 * address text and its coordinates in degrees, minutes and seconds. onCreate reads the "location",
 * "address" and "address_detail" extras and blanks address texts holding placeholder words. It
 * then wires the save, share and copy buttons to the shared location, address and addressDetail
 * fields. The marker is drawn after each onResume, which posts showLocationOverlay to a handler.
 * Saving goes through SavedLocationDb under the type "saved" and skips coordinates already
 * reported as stored. The banner ad loads only when MainActivity.adsInitialized is set, and each
 * resume shows or hides it by connectivity.
 */
package com.elnorix.qibla.finder;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * MapsActivity
 *
 * this activity shows the selected location on the map.
 *
 */

public class MapsActivity extends AppCompatActivity {

    private AdView adView;
    private IMapController mapController;
    private Handler handler;
    private MapView mapView = null;
    private Location location;
    private SavedLocationDb db;
    private String address;
    /**
     * Zoom applied on each overlay redraw.
     */
    private float zoomLevel = 12;
    /**
     * When an intent is present, onCreate sets this to "" if the extra is absent or a placeholder,
     * so copyLocation and the save button can call equals on it.
     */
    private String addressDetail;


    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }
    }

    /**
     * formatLatitude
     *
     * return the correct formatted latitude string.
     */

    private String formatLatitude(double latitude) {
        StringBuilder sb = new StringBuilder();
        // The sign is dropped before conversion and shown as a hemisphere string instead: -12.5
        // becomes 12°30' with zero seconds, followed by the south string; zero counts as north.
        double lat = Math.abs(latitude);
        // Location.convert with FORMAT_SECONDS joins degrees, minutes and seconds with colons, so
        // the split gives three parts.
        String[] latDegrees = Location.convert(lat, Location.FORMAT_SECONDS).split(":");
        sb.append(latDegrees[0]).append("°").append(latDegrees[1]).append("'").append(latDegrees[2]).append("\"");
        sb.append(" ").append(getString(latitude < 0 ? R.string.s : R.string.n));
        return sb.toString();
    }

    /**
     * formatLongitude
     *
     * return the correct formatted longitude string.
     */

    private String formatLongitude(double longitude) {
        StringBuilder sb = new StringBuilder();
        double lon = Math.abs(longitude);
        String[] degrees = Location.convert(lon, Location.FORMAT_SECONDS).split(":");
        sb.append(degrees[0]).append("°").append(degrees[1]).append("'").append(degrees[2]).append("\"");
        // Negative longitudes take the west string; zero and positive ones take the east string.
        sb.append(" ").append(getString(longitude < 0 ? R.string.w : R.string.e));
        return sb.toString();
    }

    /**
     * copyLocation
     *
     * create a new clip data
     * copy location information to the clipboard.
     *
     */

    private void copyLocation() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The detail is appended only when it is not empty. If the combined text is empty or
            // contains "unknown", only the coordinates are copied, such as "11.5,104.9"; otherwise
            // the clip is "address detail", a newline, then the coordinates.
            String address_plus = address;
            if (!addressDetail.equals(""))
                address_plus = address + " " + addressDetail;

            ClipData data = ClipData.newPlainText("my location information",
                    address_plus.equals("") || address_plus.contains("unknown") ?
                            String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) :
                            address_plus + "\n" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
            clipboard.setPrimaryClip(data);
            Toast.makeText(this, getString(R.string.toastloccopy), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception, a null field included, ends in the failure toast instead of a crash.
            Toast.makeText(this, getString(R.string.toastfailcopy), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * isNetworkAvailable
     *
     * @return true if network connection is available;
     *          false otherwise.
     */

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * showLocationOverlay
     *
     * shows selected location on the map.
     *
     */

    private void showLocationOverlay() {
        // Runs after every resume. Earlier overlays are removed, so one marker stays.
        if (location != null) {
            // add marker
            mapView.getOverlays().clear();
            Marker marker = new Marker(mapView);
            GeoPoint position = new
                    GeoPoint(location.getLatitude(), location.getLongitude());
            marker.setPosition(position);
            marker.setIcon(getResources().getDrawable(R.drawable.ic_location_24dp));
            mapView.getOverlays().add(marker);
            // Zoom and center are reset on each redraw, so panning and zooming are undone when the
            // activity resumes.
            mapController.setZoom(zoomLevel);
            mapController.setCenter(position);
            mapView.invalidate();
        }
    }



    /**
     * onCreate
     *
     * show the selected location on the map.
     * Add location information onto the layout.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request does not block; setup continues right after it.
        requestStoragePermission();

        setContentView(R.layout.activity_maps);
        TextView detailView = findViewById(R.id.current_addressdetail);
        TextView street = findViewById(R.id.txtstreet);
        TextView latView = findViewById(R.id.txt_lat);
        TextView lngView = findViewById(R.id.txt_lng);
        mapView = findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        // Created in onCreate on the main thread; onResume posts the marker drawing through it.
        handler = new Handler();
        Intent intent = getIntent();
        // Defaults kept when there is no intent.
        location = null;
        address = "";
        if (intent != null) {
            location = intent.getParcelableExtra("location");
            address = intent.getStringExtra("address");
            addressDetail = intent.getStringExtra("address_detail");

            // address could be null.
            if (address != null) {
                // Addresses containing "location" in any case, or "unknown" in lower case, are
                // placeholders and are blanked, so "No location" becomes "" and is neither shown
                // nor saved.
                if (address.toLowerCase().contains("location") || address.contains("unknown")) {
                    address = "";
                }
            }

            if (street != null)
                street.setText(address);
            if (addressDetail != null) {
                // The same placeholder test, here case-sensitive for both words; the detail view
                // is hidden and the field blanked.
                if (addressDetail.contains("unknown") || addressDetail.contains("location")) {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    addressDetail = "";
                } else {
                    if (detailView != null) {
                        // Removes every "null," piece, so "Area, null, Country" shows as "Area,
                        // Country".
                        detailView.setText(addressDetail.replace("null,", ""));
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                addressDetail = "";
            }

            if (location != null) {
                if (latView != null)
                    latView.setText(formatLatitude(location.getLatitude()));
                if (lngView != null)
                    lngView.setText(formatLongitude(location.getLongitude()));
            }
        }
        // saved locations database
        db = new SavedLocationDb(this);
        ImageButton btSave = findViewById(R.id.btSave);
        // save current location
        if (btSave != null) {
            btSave.setOnClickListener(view -> {
                if (location != null) {
                    // The check and the insert below both pass the coordinates as String.valueOf
                    // text; when the check reports a match, the click does nothing.
                    if (db.locationExists("saved", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()))){
                        return; // location already exist
                    }

                    // Address "A" with detail "B" gives "A, B"; with an empty detail it gives "A".
                    String placeName = addressDetail.equals("") ? address : address + ", " + addressDetail;

                    long noOfRowsInserted = db.addLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),placeName, "saved");

                    // This code takes -1 from addLocation as a failed insert.
                    if (noOfRowsInserted != -1) {
                        Toast.makeText(MapsActivity.this, getString(R.string.toastsaveloc), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MapsActivity.this, getString(R.string.toastfailedtosave), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.toastnoloc), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // share button
        ImageButton btShare = findViewById(R.id.btMapShare);
        if (btShare != null) {
            btShare.setOnClickListener(view -> {
                if (location != null) {
                    LocationSharer locationSharer = new LocationSharer(location, MapsActivity.this);
                    locationSharer.shareLocation();
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.toastnoloc), Toast.LENGTH_LONG).show();
                }
            });
        }
        // copy button
        ImageButton btCopy = findViewById(R.id.btCopy);
        if (btCopy != null) {
            btCopy.setOnClickListener(view -> {
                if (location != null) {
                    copyLocation();
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.toastnoloc), Toast.LENGTH_SHORT).show();
                }
            });
        }

        adView = findViewById(R.id.adView);
        if (adView != null) {
            // Ads load only when MainActivity.adsInitialized is set. Otherwise the view is hidden here.
            if (MainActivity.adsInitialized) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass teardown.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // osmdroid's MapView needs the activity's pause and resume passed on to it.
        mapView.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Posted so the marker is drawn after the resume work finishes; this runs on every resume.
        handler.post(() -> showLocationOverlay());
        if (adView != null) {
            adView.resume();
        }
        // Visibility follows connectivity on every resume; without initialized ads the view stays
        // hidden as onCreate left it.
        if (isNetworkAvailable() && MainActivity.adsInitialized) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
}
