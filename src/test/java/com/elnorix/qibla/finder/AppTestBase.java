/*
 * Shared setup for the app tests. Subclasses call launch or launchWithFix, then use the helpers to
 * read texts, pick toolbar items and drain the main looper. The fields are built per test instance
 * from Robolectric's application, so the LocationManager and preferences are the same ones the
 * launched screen sees. The controller that launch sets is closed after each test.
 */
package com.elnorix.qibla.finder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the host does, with a location fix where a test gives one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    protected final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    protected void launch() throws Exception {
        controller = AppStart.launch();
        main = controller.get();
    }

    /** Launches with the location permission held, lets updates start and sends the fix. */
    protected void launchWithFix(Location fix) throws Exception {
        // The permission is granted before launch, so the screen can go straight to starting
        // location updates instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Advances the main looper by 3 s so location updates are registered before the fix is
        // simulated. A fix sent with no listener registered would not reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(locations).simulateLocation(fix);
        // The fix passes from the service's listener to a local broadcast that is queued on the
        // main looper. Idling delivers it to the screen's receiver.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks a menu item from the screen's toolbar, as a tap does. */
    protected void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Work that the menu action posts, such as opening a dialog, runs only once the looper is
        // drained.
        idle();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Ends the screen, so that its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void closeScreen() {
        // controller stays null in tests that never launch the main screen, for example those that
        // open a map screen directly.
        if (controller != null) {
            controller.close();
        }
    }
}
