/*
 * Reverse-geocodes the Location passed in the starting Intent and reports the outcome to the
 * caller's ResultReceiver. onHandleIntent reads the receiver and location extras, asks Geocoder
 * for one address, and sends its replies through sendResult. sendResult packs the detail, short
 * address and city into a Bundle and writes the country code into the static countryCode field.
 * Result codes tell the cases apart: 0 for no location, 1 when geocoding finds nothing, 2 for a
 * built address.
 */
package com.elnorix.qibla.finder;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class GetAddressIntentService extends IntentService {

    private ResultReceiver receiver;
    /**
     * Static and starting as "unknown"; each sendResult call overwrites it with the latest
     * reported country code.
     */
    public static String countryCode = "unknown";

    public GetAddressIntentService() {
        super("GetAddressIntentService");
    }

    /**
     * sendResult
     *
     * stores the country code and sends the address info
     * to the receiver with the given result code.
     */

    private void sendResult(int resultCode, String addressDetail, String addressResult, String resultCountryCode, String cityResult) {
        Bundle bundle = new Bundle();
        bundle.putString("address_detail", addressDetail);
        bundle.putString("address_result", addressResult);
        bundle.putString("city", cityResult);
        // Set before send, so code that reads countryCode when the receiver is called back already
        // sees the new value.
        countryCode = resultCountryCode;
        receiver.send(resultCode, bundle);
    }

    /**
     * onHandleIntent
     *
     * handle the request and send response for it.
     *
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            Toast.makeText(getApplicationContext(), "Sorry, can't get address for you", Toast.LENGTH_SHORT).show();
            return;
        }

        // Must be read before any sendResult call, because sendResult sends through this field.
        receiver = intent.getParcelableExtra("add_receiver");

        if (receiver == null) {
            return;
        }

        Location location = intent.getParcelableExtra("add_location");

        if (location == null) {
            // Result code 0: every text field gets the marker "No location" and the city falls
            // back to a fixed default.
            sendResult(0, "No location", "No location", "No location", "Phnom Penh");
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        try {
            // Asks for at most one match; any exception is swallowed and leaves addresses null,
            // which the next check treats like an empty list.
            addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
        } catch (Exception ignored) {}

        if (addresses == null || addresses.size() == 0 ) {
            sendResult(1, "unknown", "unknown", "unknown", "Phnom Penh");
        } else {
            try {
                Address address = addresses.get(0);
                StringBuffer finalResult = new StringBuffer();
                String subAdminArea = address.getSubAdminArea();
                // The sub-admin area is skipped when null or the literal "null", so the text then
                // starts with ", ". A null admin area is appended as "null": with country C the
                // result is ", null, C".
                if (subAdminArea != null && !subAdminArea.equals("null"))
                    finalResult.append(subAdminArea);

                finalResult.append(", ").append(address.getAdminArea()).append(", ").append(address.getCountryName());
                // Result code 2: the built detail string, the feature name as the short address,
                // the country code, and the admin area as the city.
                sendResult(2, finalResult.toString(), address.getFeatureName(), address.getCountryCode(), address.getAdminArea());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
