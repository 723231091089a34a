/*
 * Binds saved-location rows, each a HashMap read with the keys "id", "place_name", "lat" and
 * "lng", to list rows showing the address and coordinates with share, map and delete buttons.
 * getView reuses rows through the ViewHolder kept in each row's tag and sets all three click
 * listeners again on every call, so they act on the item now bound. Deleting goes through
 * SavedLocationDb; on success the item leaves the items list, which is the same list given to the
 * ArrayAdapter superclass, and the list view is refreshed.
 */
package com.elnorix.qibla.finder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * LocationAdapter
 *
 * This adapter class populates a view with address information
 *
 */

class LocationAdapter extends ArrayAdapter<HashMap<String, String>> {

    private final Context context;
    private final int layoutResId;
    private final SavedLocationDb db;
    /**
     * The list given to the constructor; removing from it changes what getCount and getItem
     * report.
     */
    private final List<HashMap<String, String>> items;
    private final LayoutInflater inflater;

    /**
     * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView latView;
        TextView lngView;
        TextView addressView;
        ImageButton shareButton;
        ImageButton showOnMapButton;
        ImageButton removeButton;
    }

    public LocationAdapter(Context context, int layoutResId, int textViewResId, List<HashMap<String, String>> items) {
        super(context, layoutResId, textViewResId, items);
        this.layoutResId = layoutResId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = new SavedLocationDb(getContext());
        this.context = context;
    }

    private void openInMaps(double latitude, double longitude) {
        // Locale.ENGLISH keeps a dot as the decimal separator; %f gives six decimals, so 11.5 and
        // 104.9 become geo:11.500000,104.900000.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        context.startActivity(intent);
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the id; it is not the database id stored under "id".
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same layout, so any row can be reused for any position.
        return 0;
    }

    /**
     * getView
     *
     * @return View.
     * populate the views in view holder with information received from the items.
     */

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder v;
            // A null convertView means no recycled row: inflate one and keep its holder in the
            // tag; otherwise the holder comes back from the tag.
            if (convertView == null) {
                v = new ViewHolder();
                convertView = inflater.inflate(layoutResId, parent, false);
                v.addressView = convertView.findViewById(R.id.txt_address);
                v.latView = convertView.findViewById(R.id.txt_lat);
                v.lngView = convertView.findViewById(R.id.txt_lng);
                v.shareButton = convertView.findViewById(R.id.btShareLocation);
                v.showOnMapButton = convertView.findViewById(R.id.btShowOnMap);
                v.removeButton = convertView.findViewById(R.id.btRemove);
                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }

            // current item
            final HashMap<String, String> item = items.get(position);
            // Resource label in upper case, then the value on the next line; a missing key shows
            // as "null".
            v.addressView.setText(context.getString(R.string.address).toUpperCase() + ":" + "\n" + item.get("place_name"));
            v.latView.setText(context.getString(R.string.lat).toUpperCase() + ":" + "\r\n" + item.get("lat"));
            v.lngView.setText(context.getString(R.string.lng).toUpperCase() + ":" + "\r\n" + item.get("lng"));

            // share current location
            v.shareButton.setOnClickListener(view -> {
                // The provider name is arbitrary; LocationSharer reads only the latitude and
                // longitude.
                Location location = new Location("L");
                location.setLatitude(Double.valueOf(item.get("lat")));
                location.setLongitude(Double.valueOf(item.get("lng")));
                new LocationSharer(location, getContext()).shareLocation();
            });

            // show current location on the map
            v.showOnMapButton.setOnClickListener(view -> openInMaps(Double.valueOf(item.get("lat")), Double.valueOf(item.get("lng"))));

            // remove current location from the database
            v.removeButton.setOnClickListener(view -> {

                // Deletes by the stored "id" text; the returned row count picks between removing
                // the item and the failure toast.
                int noOfRowDeleted = db.deleteLocation(item.get("id"));
                if (noOfRowDeleted > 0) {
                    Toast.makeText(getContext(), context.getString(R.string.toastlocdel), Toast.LENGTH_SHORT).show();
                    // position is the one captured when this row was bound; notifyDataSetChanged
                    // then rebinds the rows so their listeners get fresh positions.
                    items.remove(position);
                    notifyDataSetChanged();
                    // The dialog button is disabled only when the list is now empty, the context
                    // is a MainActivity and its static showingSavedLocations flag is set.
                    if (items.size() <= 0 && context instanceof MainActivity) {
                        if (MainActivity.showingSavedLocations) {
                            ((MainActivity) context).disableDialogButton();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), context.getString(R.string.toastlocfaildel), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Any binding error is printed, and the row is returned as far as it was filled.
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type: getItemViewType returns 0 for every row.
        return 1;
    }

}
