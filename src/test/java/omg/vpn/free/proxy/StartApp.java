/*
 * Boots the app under Robolectric from its manifest's launch intent and walks its screens,
 * printing each one's class and shown texts; AppHost.openNext supplies the next screen until it
 * returns null.
 */
package omg.vpn.free.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: the manifest's application, then its launcher activity, and
 * prints each screen that opens and what it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServers();
        AppHost.bindableService();
        AppHost.startProcessLifecycle();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setup drives the activity through create, start and resume; with no launcher activity in
        // the manifest, launcher is null and this line throws.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        while (screen != null) {
            Activity activity = screen.get();
            // The condition never holds, so only the 3000 limit ends the wait, letting answers
            // posted to the main thread arrive before the texts are read.
            AppHost.runUntil(() -> false, 3000);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " shows " + AppHost.shownTexts(activity));
            screen = AppHost.openNext(activity, 5000);
        }
    }
}
