/*
 * Checks the map screens, the route map and the saved-locations dialog. Each is either reached
 * from the main screen or opened directly with the extras it reads. Robolectric only records a
 * started activity, so the recorded intent is replayed into a new activity by open. Saved rows go
 * through SavedLocationDb, and toasts, the clipboard and chooser intents are read back from
 * Robolectric's shadows.
 */
package com.elnorix.qibla.finder;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screens and the saved locations, as the main screen opens them. */
public class MapsTest extends AppTestBase {

    private final Location phnomPenh = fix(11.5, 104.9);

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume. idle then drains what the screen posted to the main
        // looper, so overlays and texts are in place before asserting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private MapsActivity openMap(Location location, String address, String detail) {
        return open(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("location", location)
                .putExtra("address", address).putExtra("address_detail", detail));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<Overlay> overlays(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getOverlays();
    }

    private static void assertAt(double latitude, double longitude, Overlay overlay) {
        assertEquals(latitude, ((Marker) overlay).getPosition().getLatitude(), 1e-9);
        assertEquals(longitude, ((Marker) overlay).getPosition().getLongitude(), 1e-9);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which is the text the last copy put there.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String sharedText(Activity activity) {
        // Sharing goes through a chooser, so the shared text sits in the wrapped intent under
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mapButtonOpensTheFixWithItsMarkerAndCoordinates() throws Exception {
        launchWithFix(phnomPenh);
        main.findViewById(R.id.btMapShow).performClick();
        MapsActivity map = open(MapsActivity.class, shadowOf(main).getNextStartedActivity());
        assertAt(11.5, 104.9, overlays(map).get(0));
        // Coordinates are shown as degrees, minutes and seconds plus a hemisphere letter. For
        // 104.9 that is 104° and 0.9 × 60 = 54 minutes.
        assertEquals("11°30'0\" N", text(map, R.id.txt_lat));
        assertEquals("104°54'0\" E", text(map, R.id.txt_lng));
    }

    @Test
    public void placeholderTextsAreBlankedAndSouthWestIsNamed() {
        // "unknown" is a placeholder and is blanked. The word null inside the detail is removed
        // with its comma, leaving two spaces: "Santiago, null, Chile" becomes "Santiago,  Chile".
        MapsActivity map = openMap(fix(-33.5, -70.25), "unknown", "Santiago, null, Chile");
        assertEquals("", text(map, R.id.txtstreet));
        assertEquals("Santiago,  Chile", text(map, R.id.current_addressdetail));
        // South and west use the letter with a positive number, so -33.5 becomes 33°30' S because
        // 0.5 × 60 = 30.
        assertEquals("33°30'0\" S", text(map, R.id.txt_lat));
        assertEquals("70°15'0\" W", text(map, R.id.txt_lng));

        map = openMap(phnomPenh, "No location", "No location");
        assertEquals("", text(map, R.id.txtstreet));
        // "No location" as detail hides the detail view instead of showing it empty.
        assertEquals(View.GONE, map.findViewById(R.id.current_addressdetail).getVisibility());
    }

    @Test
    public void saveAddsTheLocationOnce() {
        MapsActivity map = openMap(phnomPenh, "Wat Phnom", "Daun Penh");
        // The first tap stores address and detail joined by a comma. The second tap matches the
        // same list, lat and lng, so it saves nothing and shows no further toast.
        map.findViewById(R.id.btSave).performClick();
        assertEquals("Location saved", ShadowToast.getTextOfLatestToast());
        map.findViewById(R.id.btSave).performClick();
        List<HashMap<String, String>> saved = new SavedLocationDb(app).getLocations("saved");
        assertEquals(1, saved.size());
        assertEquals("Wat Phnom, Daun Penh", saved.get(0).get("place_name"));
        assertEquals("11.5", saved.get(0).get("lat"));
        assertEquals(1, ShadowToast.shownToastCount());

        // With a null detail, the place name is the address alone.
        openMap(fix(-33.5, -70.25), "Santiago", null).findViewById(R.id.btSave).performClick();
        assertEquals("Santiago", new SavedLocationDb(app).getLocations("saved").get(1).get("place_name"));
    }

    @Test
    public void shareSendsTheMapsLinkAndCopyPutsTheAddressOnTheClipboard() {
        MapsActivity map = openMap(phnomPenh, "Wat Phnom", "Daun Penh");
        map.findViewById(R.id.btMapShare).performClick();
        // The shared text is a maps link built from the raw lat and lng.
        assertEquals("https://www.google.com/maps?q=11.5,104.9", sharedText(map));
        map.findViewById(R.id.btCopy).performClick();
        assertEquals("Wat Phnom Daun Penh\n11.5,104.9", clipboard());

        // Empty address and detail are left out, so only the coordinates are copied. With a null
        // detail, the address stands alone on the first line.
        openMap(phnomPenh, "", "").findViewById(R.id.btCopy).performClick();
        assertEquals("11.5,104.9", clipboard());
        openMap(phnomPenh, "Wat Phnom", null).findViewById(R.id.btCopy).performClick();
        assertEquals("Wat Phnom\n11.5,104.9", clipboard());
    }

    @Test
    public void withoutAFixEachButtonShowsNoLocation() {
        MapsActivity map = open(MapsActivity.class, new Intent(app, MapsActivity.class));
        for (int button : new int[]{R.id.btSave, R.id.btMapShare, R.id.btCopy}) {
            // Toasts are reset so each button's message is checked on its own.
            ShadowToast.reset();
            map.findViewById(button).performClick();
            assertEquals("No location available yet", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void routeMapShowsTheFixTheKaabaAndARedLine() throws Exception {
        launchWithFix(phnomPenh);
        menu(R.id.routemap);
        QiblaMapsActivity route = open(QiblaMapsActivity.class, shadowOf(main).getNextStartedActivity());
        List<Overlay> overlays = overlays(route);
        assertAt(11.5, 104.9, overlays.get(0));
        assertAt(21.422487, 39.826206, overlays.get(1));
        // Overlays come in order: the fix marker, the Kaaba marker, then the line between them.
        Polyline line = (Polyline) overlays.get(2);
        assertEquals(Color.RED, line.getOutlinePaint().getColor());
        assertEquals(2, line.getActualPoints().size());
    }

    @Test
    public void routeMapWithoutAFixClosesWithAToast() throws Exception {
        launch();
        menu(R.id.routemap);
        QiblaMapsActivity route = open(QiblaMapsActivity.class, shadowOf(main).getNextStartedActivity());
        // Without a fix the route screen finishes as soon as it is set up, leaving only the toast.
        assertTrue(route.isFinishing());
        assertEquals("No location available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingSavedShowsAToast() throws Exception {
        launch();
        menu(R.id.btHistory);
        assertEquals("No saved locations", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedLocationsListShareOpenAndRemoveUntilShowOnMapIsDisabled() throws Exception {
        SavedLocationDb db = new SavedLocationDb(app);
        db.addLocation("11.5", "104.9", "Wat Phnom", "saved");
        db.addLocation("-33.5", "-70.25", "Santiago", "saved");
        launch();
        menu(R.id.btHistory);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The flag is static on MainActivity, so it reads the same from any screen or test until
        // the dialog clears it.
        assertTrue(MainActivity.showingSavedLocations);
        ListView list = (ListView) shadowOf(dialog).getView();
        // Two saved rows show as three adapter items. Index 1 holds the first saved location,
        // since rows come oldest first.
        assertEquals(3, list.getAdapter().getCount());

        View row = list.getAdapter().getView(1, null, list);
        assertEquals("ADDRESS:\nWat Phnom", text(row, R.id.txt_address));
        assertEquals("LATITUDE:\r\n11.5", text(row, R.id.txt_lat));
        row.findViewById(R.id.btShareLocation).performClick();
        assertEquals("https://www.google.com/maps?q=11.5,104.9", sharedText(main));
        row.findViewById(R.id.btShowOnMap).performClick();
        // The geo URI writes each coordinate with six decimals.
        assertEquals("geo:11.500000,104.900000", shadowOf(main).getNextStartedActivity().getDataString());

        // Removal deletes the row at once. The negative button stays enabled while a saved row
        // remains and is disabled after the last one goes.
        row.findViewById(R.id.btRemove).performClick();
        assertEquals("Location removed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getLocations("saved").size());
        assertTrue(dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).isEnabled());
        // After the first removal, index 1 holds the remaining location.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btRemove).performClick();
        assertEquals(0, db.getLocations("saved").size());
        assertFalse(dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).isEnabled());

        dialog.dismiss();
        idle();
        assertFalse(MainActivity.showingSavedLocations);
    }

    @Test
    public void aLongSavedListScrollsToItsEndAndBack() throws Exception {
        SavedLocationDb db = new SavedLocationDb(app);
        // Saves 501 rows numbered 0 to 500. With the extra adapter item, row 501 is the last one
        // in the list.
        for (int i = 0; i <= 500; i++) {
            db.addLocation("11.5", "104.9", "Place " + i, "saved");
        }
        launch();
        menu(R.id.btHistory);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int row : new int[]{501, 0}) {
            list.setSelection(row);
            // A ListView creates its child views only during layout, so each selection is followed
            // by measure and layout at 720 by 1000 px. Scrolling to the end and back to the top
            // must rebuild the first rows correctly.
            list.measure(720 | View.MeasureSpec.EXACTLY, 1000 | View.MeasureSpec.EXACTLY);
            list.layout(0, 0, 720, 1000);
        }
        // Back at the top, child 1 is again the oldest saved place.
        assertEquals("ADDRESS:\nPlace 0", text(list.getChildAt(1), R.id.txt_address));
    }

    @Test
    public void showOnMapOpensTheTopSavedLocation() throws Exception {
        new SavedLocationDb(app).addLocation("11.5", "104.9", "Wat Phnom", "saved");
        launch();
        menu(R.id.btHistory);
        // With one saved location, the negative button opens it in MapsActivity, where its name
        // shows as the street text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        MapsActivity map = open(MapsActivity.class, shadowOf(main).getNextStartedActivity());
        assertAt(11.5, 104.9, overlays(map).get(0));
        assertEquals("Wat Phnom", text(map, R.id.txtstreet));
    }
}
