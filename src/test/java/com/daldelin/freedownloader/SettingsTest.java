/*
 * Tests the two settings that change later downloads by driving the screens as a user would.
 * openSettings starts MainActivity, taps More and then Settings, and builds SettingsActivity from
 * the intent that was recorded. download then starts a real download through DownloadDialog, and
 * the request reaches Robolectric's DownloadManager shadow, whose notification setting and
 * destination are checked before and after each setting is changed.
 */
package com.daldelin.freedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.SettingsActivity;
import com.macao.directorypicker.directoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Test
    public void downloadNotificationSwitchIsStoredAndHidesTheNextDownloadsNotification() {
        openSettings();
        String key = settings.getString(R.string.pref_notificationdownloader);
        SwitchPreferenceCompat notify = fragment.findPreference(key);
        assertTrue(notify.isChecked());
        // By default the request shows its notification and keeps it once the download completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, download().getNotificationVisibility());

        // Clicking the switch both flips it and writes the preference, which the next download
        // reads.
        notify.performClick();
        TestSupport.idle();

        assertFalse(notify.isChecked());
        assertFalse(prefs().getBoolean(key, true));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, download().getNotificationVisibility());
    }

    @Test
    public void pathPicksAFolderThatTheNextDownloadGoesInto() {
        openSettings();
        Preference path = fragment.findPreference("path");
        // The summary shows the default folder before anything is picked.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FreeDownloader").getPath(), path.getSummary());
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        // mkdirs returns true only if the folder was created here, so it starts out missing and
        // now exists for the picker to list.
        assertTrue(folder.mkdirs());

        path.performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(directoryPicker.class.getName(), started.intent.getComponent().getClassName());
        // Requests started from a fragment carry extra bits above the low 16, so only the low 16
        // bits are compared with the request code.
        assertEquals(198, started.requestCode & 0xffff);

        directoryPicker picker = Robolectric.buildActivity(directoryPicker.class, started.intent).setup().get();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // The row is looked up by the folder's name in the picker's adapter, and the click is made
        // on the child at that position.
        int row = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Movies");
        list.performItemClick(list.getChildAt(row), row, row);
        // The picker's confirm button is the first Button in a depth-first walk of its window.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not route a finished activity's result back on its own, so the picker's
        // result intent is delivered to SettingsActivity by hand.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestSupport.idle();

        assertEquals(folder.getPath(), path.getSummary());
        assertEquals(folder.getPath(), prefs().getString(settings.getString(R.string.pref_dir), null));
        // The new download's file sits directly in the picked folder.
        assertEquals(folder.getPath(), new File(download().getDestination().getPath()).getParent());
    }

    /** Opens Settings as the user does: More in the bottom navigation, then its Settings row. */
    private void openSettings() {
        // commit rather than apply, so the flag is written before MainActivity reads it and no
        // intro screen is started.
        prefs().edit().putBoolean("intro_shown", true).commit();
        main = TestSupport.launchMain();
        main.findViewById(R.id.nav_more).performClick();
        TestSupport.idle();
        main.getSupportFragmentManager().findFragmentByTag("more").requireView().findViewById(R.id.settings).performClick();
        TestSupport.idle();
        // The activity MainActivity asked to start is built from that recorded intent.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, the same file the app reads under its preference name.
        return app.getSharedPreferences(app.getString(R.string.pref_appname), 0);
    }

    /** A download started from the app's download dialog (as Browse and Info show it), back in MainActivity. */
    private ShadowDownloadManager.ShadowRequest download() {
        // The dialog receives one video URL through its "videosList" argument.
        Bundle args = new Bundle();
        args.putStringArrayList("videosList", new ArrayList<>(Collections.singletonList("http://localhost/clip.mp4")));
        DownloadDialog dialog = new DownloadDialog();
        dialog.setArguments(args);
        dialog.show(main.getSupportFragmentManager(), "download_dialog");
        TestSupport.idle();
        dialog.requireView().findViewById(R.id.btnDownload).performClick();
        TestSupport.idle();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // launchMain cleared MainActivity.downloadIds, and each download appends one id, so the
        // last id belongs to the request just made.
        return shadowOf(shadowOf(manager).getRequest(MainActivity.downloadIds.get(MainActivity.downloadIds.size() - 1)));
    }

    /**
     * Depth-first search that can return the root itself; it returns null when no view of that
     * type exists.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
