/*
 * Reproduces on the test side how the app is started. launch first makes a bind to
 * LocationUpdatesService connect by handing Robolectric the binder of a really created service. It
 * then resolves the launcher activity through the package manager and drives it to resumed. The
 * start test reuses launch and renders the laid-out window into a PNG.
 */
package com.elnorix.qibla.finder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and writes a screenshot of the launcher activity to
 * target/screenshot.png. Not part of the plain test run; the tests launch the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Binds LocationUpdatesService as the host would, then launches the activity that the manifest
     * declares as launcher and takes it to resumed.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LocationUpdatesService.class);
        // Registers the binder of a freshly created service under the service's component, so a
        // later bindService for that component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(LocationUpdatesService.class, bind).create().get().onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by name, so callers get whatever activity the manifest marks as
        // launcher. The unchecked cast assumes the caller's T matches it.
        Class<T> launcher = (Class<T>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    @Test
    public void start() throws Exception {
        View screen = launch().get().getWindow().getDecorView();
        // setup has already laid out the decor view, so its size gives the bitmap size. At 360x640
        // dp and xhdpi, that is 360 × 2 = 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
