/*
 * Base for the app's server-backed Robolectric tests. Before each test it resets the singletons
 * and caches that a new test would otherwise inherit, then starts a new LocalServer; after each
 * test it closes the host's activities and stops the server. Subclasses call signIn to hold a
 * session without going through the sign-in screens, and use click, tapRow and shownDialog to act
 * and inspect, with every action settling the host before it returns.
 */
package com.jalnoria.eber;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.jalnoria.eber.models.AppPreferences;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.parser.ResponseParser;

import localserver.Host;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts the server replacement for each test and gives the host that runs the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected LocalServer server;
    protected final Host host = new Host();

    /** The in-memory stores outlive a test as they outlive an activity; a new process has none. */
    @Before
    public void startServer() throws Exception {
        AppPreferences.getInstance().reset();
        // Clearing the default location keeps one test's fix from carrying into the next.
        AppPreferences.getInstance().setDefaultLatLng(null);
        SessionManager.getInstance().clearData();
        // FileProvider keeps the first test's folders (each test has its own) in a static cache.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access is opened before it is read.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        host.close();
        server.stop();
    }

    /** A registered user whose session the app holds, stored by the app's own parser. */
    protected JSONObject signIn() throws Exception {
        JSONObject user = server.addUser("rider@example.com", "secret1", "5550123", "+1");
        ResponseParser.getInstance().init(RuntimeEnvironment.getApplication());
        // The profile reply is built as the server would send it and handed to the app's parser,
        // so the session is stored the way a real sign-in stores it.
        ResponseParser.getInstance().parseUserProfile(LocalServer.profile(user, "ok").toString(), 3);
        return user;
    }

    /** Clicks a view as a user would and lets the app settle. */
    protected void click(View view) throws Exception {
        view.performClick();
        host.settle();
    }

    /** Taps the row at a position of a list whose rows react to touches. */
    protected void tapRow(RecyclerView list, int position) throws Exception {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Aims at the row's centre; a down and then an up 50 ms later reach touch listeners that
        // performClick would not.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog reads as null, so tests can assert that nothing is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
