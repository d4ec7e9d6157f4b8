/*
 * Stand-in for the Android host (the device's activity manager) under Robolectric: it launches
 * an activity, runs the main looper while the app's requests reach the server replacement, and
 * starts each activity the app asks for, as a device would.
 */
package localserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Activity current;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** Launches an activity as the launcher or a caller would, then lets the app settle. */
    public Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        current = start(type, intent);
        return settle();
    }

    /** The activity the manifest names as the launcher. */
    public Activity launchApp() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(pkg));
    }

    /**
     * Runs the main looper until nothing has happened for half a second (at most 15 s), starting
     * the activities the app opens meanwhile. Returns the activity now in front.
     */
    public Activity settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName()
                    .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                current = start(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next);
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        return current;
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Closes every activity still open, as leaving the app would, so no timer outlives it. */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // Paused, stopped or destroyed by the app itself already.
            }
        }
        controllers.clear();
    }

    public Activity current() {
        return current;
    }
}
