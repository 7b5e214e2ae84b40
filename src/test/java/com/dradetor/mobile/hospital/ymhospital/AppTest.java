package com.dradetor.mobile.hospital.ymhospital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dradetor.mobile.library.common.ApplicationShare;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import ymserver.ReplacementServer;

/** Runs each test with the replacement server started on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // A new server is started before each test and stopped after it.
        server = ReplacementServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static ApplicationShare share() {
        return (ApplicationShare) RuntimeEnvironment.getApplication();
    }

    /** Opens the main menu as MainActivity does once the form is no longer shown. */
    public static MainMenu openMenu() {
        // Marks the privacy notice and the first run as done, so MainActivity goes straight on.
        RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE).edit()
                .putString("privacy", "1").putString("firstTime", "1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    /** Row n of a list, built by its adapter. */
    public static View row(ListView list, int n) {
        // A null convertView makes the adapter build a new row; fetch the row again after a click
        // changes its state.
        return list.getAdapter().getView(n, null, list);
    }

    /** Taps menu tile n (1-15). */
    public static void tapTile(MainMenu menu, int n) {
        // Tiles sit two to a row: tile n is in row (n-1)/2, odd on the left and even on the right,
        // so tile 7 is row 3, left.
        View row = row(menu.findViewById(R.id.baseView), (n - 1) / 2);
        row.findViewById(n % 2 == 1 ? R.id.left : R.id.right).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps row n of the menu's department sub-list. */
    public static void tapSubItem(ListView list, int n) {
        row(list, n).findViewById(R.id.btm).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the given activity starts one of the type, then builds and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Only the next started activity is checked; if another activity was started first, this
        // times out.
        waitFor(() -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            return peek != null && peek.getComponent() != null && peek.getComponent().getClassName().equals(type.getName());
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20-second limit, in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                // The sleep gives background tasks and the server time to run between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more pass runs whatever the last step posted.
        ShadowLooper.idleMainLooper();
    }
}
