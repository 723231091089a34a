/*
 * Turns location fixes into in-process broadcasts. A client binds, casts the returned binder to
 * LocalBinder to reach this instance, and then calls requestLocationUpdates. After that, every fix
 * from the GPS or network provider comes into onLocationChanged and goes out as an intent carrying
 * the Location. onCreate must run before any request, because it fetches the LocationManager. Both
 * providers share this one listener, so a single removeLocationUpdates stops them together.
 */
package com.elnorix.qibla.finder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * LocationUpdatesService
 *
 * A bound service that asks LocationManager for fixes from the GPS and network providers and hands
 * each one on as a local broadcast, which MainActivity's LocationReceiver reads.
 */
public class LocationUpdatesService extends Service implements LocationListener {

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;

    public class LocalBinder extends Binder {
        /**
         * Returns the running instance itself, so a bound client calls its methods directly rather
         * than through a remote interface.
         */
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void requestLocationUpdates() {
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getProvider(provider) != null) {
                    // Registers for updates with a minimum interval of 5000 ms and a minimum
                    // distance of 30 m. A provider the device lacks is skipped, so the other one
                    // can still register.
                    locationManager.requestLocationUpdates(provider, 5000, 30, this);
                }
            }
        } catch (SecurityException e) {
            // Without the location permission the request throws. The exception is only logged, so
            // the service just receives no fixes and the caller is not told.
            Log.e("LocationUpdatesService", "Location permission missing: " + e.getMessage());
        }
    }

    public void removeLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The action and the extra key must match what the receiving screen filters on and reads.
        // LocalBroadcastManager keeps the intent inside this process.
        Intent intent = new Intent("com.elnorix.qibla.finder.broadcast");
        intent.putExtra("com.elnorix.qibla.finder.location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
