package com.elnorix.qibla.finder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * LocationSharer
 *
 * void shareLocation()
 *
 * create an intent and assign it with location values. This method starts the intent via chooser.
 * It shares the location.
 */
class LocationSharer {

    private final Location location;
    private final Context context;

    public LocationSharer(Location location, Context context) {
        this.location = location;
        this.context = context;
    }

    public void shareLocation() {

        // A null location shares nothing and gives the user no feedback.
        if (location != null) {
            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();
            String shareBody = "https://www.google.com/maps?q=" + latitude + "," + longitude;
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared location");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
    }
}
