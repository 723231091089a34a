/*
 * Shows the location from the starting Intent and a fixed kaaba point on an osmdroid map, joined
 * by a red line. onCreate sets up the map and finishes the activity with a toast when the
 * "location" extra is missing. Each onResume posts drawMarkers to a handler. drawMarkers clears
 * the overlays and adds the user marker, the qibla marker and the line from drawLine, then centers
 * on the kaaba point at the stored zoom.
 */
package com.elnorix.qibla.finder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * QiblaMapsActivity
 *
 * This class shows the selected location
 * on the map with the qibla icon and a line
 * between the location and the qibla.
 *
 */

public class QiblaMapsActivity extends AppCompatActivity {

    private Location location;
    private Handler handler;
    private IMapController mapController;
    private MapView mapView = null;
    /**
     * Zoom applied on every redraw, so each resume returns the map to it.
     */
    private float zoomLevel = 3;

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }
    }

    private void drawLine(GeoPoint p1, GeoPoint p2) {
        // A two-point list gives one segment from p1 to p2.
        List<GeoPoint> points = new ArrayList<>();

        // add to the overlay
        Polyline line = new Polyline();
        line.setColor(Color.RED);
        line.setWidth(5);

        points.add(p1);
        points.add(p2);

        line.setPoints(points);
        mapView.getOverlayManager().add(line);
    }

    /**
     * Called on every resume. Earlier overlays are removed first, so the markers and the line are
     * drawn once.
     */
    private void drawMarkers() {
        //Add user selected location and the kaaba markers
        try {
            mapView.getOverlays().clear();
            // add marker
            if (location != null) {
                Marker userMarker = new Marker(mapView);
                GeoPoint userPosition = new
                        GeoPoint(this.location.getLatitude(), this.location.getLongitude());
                userMarker.setPosition(userPosition);
                userMarker.setIcon(getResources().getDrawable(R.drawable.ic_location_24dp));
                mapView.getOverlays().add(userMarker);
            }

            // add qibla marker at the kaaba
            GeoPoint kaabaPosition = new GeoPoint(21.422487, 39.826206);
            Marker qiblaMarker = new Marker(mapView);
            qiblaMarker.setPosition(kaabaPosition);
            qiblaMarker.setIcon(getResources().getDrawable(R.drawable.qibla_icon));
            mapView.getOverlays().add(qiblaMarker);

            // The line is drawn only when a user location exists; the qibla marker is added either
            // way.
            if (location != null) {
                // draw a line connecting between user selected location to the destination
                GeoPoint myPos = new GeoPoint(location.getLatitude(), location.getLongitude());
                drawLine(myPos, kaabaPosition);
            }

            mapController.setZoom(zoomLevel);
            mapController.setCenter(kaabaPosition);
            mapView.invalidate();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestStoragePermission();

        setContentView(R.layout.activity_qibla_maps);
        mapView = findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        // Created on the thread running onCreate; onResume posts the drawing through it.
        handler = new Handler();
        Intent intent = getIntent();
        if (intent != null) {
            location = intent.getParcelableExtra("location");
            // With no location the activity finishes after a toast; the location checks in
            // onResume and drawMarkers also guard against null.
            if (location == null) {
                Toast.makeText(this, R.string.toastnoloc,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The map's pause and resume are passed on to MapView, as osmdroid requires.
        mapView.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // Posted so drawing runs after the resume work; it is skipped while location is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (location != null) {
                    drawMarkers();
                }
            }
        });
    }
}
