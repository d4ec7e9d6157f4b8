/*
 * Stand-in for the Android host (the device's activity manager) under Robolectric: it launches
 * an activity, runs the main looper while the app's requests reach the server replacement,
 * starts each activity the app asks for and hands a finishing activity's result back to the one
 * that asked for it (stopped meanwhile), as a device would.
 */
package localserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Activity current;
    /** Activities started for a result, with the activity each one answers. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Launches an activity as the launcher or a caller would, then lets the app settle. */
    public Activity launch(Intent intent) throws Exception {
        current = start(intent);
        return settle();
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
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
            // Only intents for this app's own activities are started; one naming another package
            // is taken off the queue and dropped, where a device would open that app.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName()
                    .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                ShadowActivity.IntentForResult forResult = current == null ? null
                        : shadowOf(current).getNextStartedActivityForResult();
                Activity caller = current;
                boolean answers = forResult != null && forResult.intent.filterEquals(next);
                // An activity started without a result leaves the one in front neither paused nor
                // stopped, and it never returns to the front when the new one finishes, unlike on
                // a device.
                if (answers) {
                    controllers.get(caller).pause();
                }
                current = start(next);
                if (answers) {
                    // The caller is covered until the new activity gives its result back.
                    controllers.get(caller).stop();
                    callers.put(current, caller);
                }
                quietSince = System.currentTimeMillis();
            } else if (current != null && current.isFinishing() && callers.containsKey(current)) {
                // The finishing activity's result goes back to the one that asked for it, which
                // then comes to the front again.
                Activity caller = callers.remove(current);
                // The finishing activity is destroyed before its caller restarts, whereas a device
                // stops and destroys it only after the caller has resumed.
                controllers.remove(current).pause().stop().destroy();
                controllers.get(caller).restart();
                shadowOf(caller).receiveResult(current.getIntent(), shadowOf(current).getResultCode(),
                        shadowOf(current).getResultIntent());
                controllers.get(caller).resume();
                current = caller;
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        return current;
    }

    /**
     * Closes every activity still open, as leaving the app would, so no timer or receiver
     * outlives it, each from the state it is in (one that another covers is stopped already).
     */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            controller.close();
        }
        controllers.clear();
    }

    /** Recreates the activity in front, as a device does on rotation, then lets the app settle. */
    public Activity recreate() throws Exception {
        ActivityController<? extends Activity> controller = controllers.remove(current);
        // The configuration stays as it was, so the orientation does not change as it would on a
        // device's rotation.
        current = controller.recreate().get();
        controllers.put(current, controller);
        return settle();
    }

    public Activity current() {
        return current;
    }
}
