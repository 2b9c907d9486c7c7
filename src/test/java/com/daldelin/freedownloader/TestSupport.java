package com.daldelin.freedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daldelin.freedownloader.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the app started as Android starts it, and waiting for its background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** MainActivity launched with storage permission granted and an empty download queue. */
    public static MainActivity launchMain(Intent intent) {
        // Granting both storage permissions keeps the launch from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These lists are static and outlive an activity, so clearing them gives each test an
        // empty queue.
        MainActivity.downloadIds.clear();
        MainActivity.fileNames.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static MainActivity launchMain() {
        return launchMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks, the stand-in server), at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // Under Robolectric's paused looper, SystemClock is the looper's clock, which idleFor
        // advances. That makes the limit about 750 rounds of 20 ms. The real sleep gives
        // background threads time to finish.
        long end = SystemClock.uptimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Types into a screen's field and clicks its button, past the pause that the button's double-click guard wants. */
    public static void typeAndClick(View screen, int fieldId, int buttonId, String text) {
        ((EditText) screen.findViewById(fieldId)).setText(text);
        // This is looper time, so the test does not really wait 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        screen.findViewById(buttonId).performClick();
        idle();
    }

    /** The screen shown in MainActivity's container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
