/*
 * Runs under Robolectric to pin down the behaviour of the net helpers: extension checks in
 * CommonUtils, how startDownload picks a destination folder and notification visibility from
 * preferences, copyFile in copy and move modes, PermissionRequester either running its callback or
 * asking, and the link-parsing helpers. The download and permission tests start MainActivity
 * through TestSupport. They then read what it recorded in its static fileNames and downloadIds
 * lists, or inspect it through Robolectric shadows.
 */
package com.daldelin.freedownloader.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * JUnit gives each test a new directory and deletes it afterwards, so folders and files made
     * here do not leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileTypesByExtensionInAnyCase() {
        assertTrue(CommonUtils.isVideoFile("/s/Clip.MP4") && CommonUtils.isVideoFile("/s/a.3gp"));
        assertTrue(CommonUtils.isImageFile("/s/IMG_1.JPG") && CommonUtils.isImageFile("/s/a.gif"));
        assertTrue(CommonUtils.isAudioFile("/s/Song.Mp3") && CommonUtils.isPdfFile("/s/Doc.PDF"));
        // A type is only recognised when it is the final extension after a dot: "mp4" before
        // ".part", after an underscore, or missing altogether matches none of the four checks.
        for (String path : new String[]{"/s/clip.mp4.part", "/s/clip_mp4", "/s/photo", "/s/notes.txt"}) {
            assertFalse(path, CommonUtils.isVideoFile(path) || CommonUtils.isImageFile(path)
                    || CommonUtils.isAudioFile(path) || CommonUtils.isPdfFile(path));
        }
        // The video and image checks do not accept each other's extensions.
        assertFalse(CommonUtils.isVideoFile("/s/a.jpg") || CommonUtils.isImageFile("/s/a.mp4"));
    }

    @Test
    public void downloadGetsFolderNameAndNotificationFlag() {
        MainActivity activity = TestSupport.launchMain();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_appname), Context.MODE_PRIVATE);
        File folder = new File(tmp.getRoot(), "Chosen");
        // commit() writes synchronously, so startDownload sees the chosen folder and the disabled
        // notification flag on its very next read.
        prefs.edit().clear().putString(activity.getString(R.string.pref_dir), folder.getPath())
                .putBoolean(activity.getString(R.string.pref_notificationdownloader), false).commit();
        // The expected name ends in "clip.mp4", which is 8 characters, and must be longer than
        // that. So startDownload adds a prefix and drops the "?tag=12" query from the file name.
        String url = "http://localhost:1/ext_tw_video/720x1280/clip.mp4?tag=12";

        CommonUtils.startDownload(activity, url, null, prefs);

        // startDownload records the URL it was given, not the derived file name.
        assertEquals(Arrays.asList(url), MainActivity.fileNames);
        ShadowDownloadManager.ShadowRequest request = request(activity, 0);
        File dest = new File(request.getDestination().getPath());
        assertEquals(folder, dest.getParentFile());
        assertTrue(dest.getName(), dest.getName().endsWith("clip.mp4") && dest.getName().length() > 8);
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals("Download started ...", ShadowToast.getTextOfLatestToast());

        // With no stored folder, startDownload falls back to the folder named foldername under
        // external storage. It saves that path back into the preferences and creates the
        // directory. With no stored flag, the notification becomes visible on completion.
        prefs.edit().clear().commit();
        CommonUtils.startDownload(activity, url, null, prefs);

        File defaultFolder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.foldername));
        request = request(activity, 1);
        assertEquals(defaultFolder, new File(request.getDestination().getPath()).getParentFile());
        assertEquals(defaultFolder.getPath(), prefs.getString(activity.getString(R.string.pref_dir), ""));
        assertTrue(defaultFolder.isDirectory());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    /**
     * Looks up the id that MainActivity recorded for the index-th download, then returns
     * Robolectric's view of the enqueued request. Index 1 below relies on the second startDownload
     * call appending a second id.
     */
    private static ShadowDownloadManager.ShadowRequest request(Context context, int index) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(manager).getRequest(MainActivity.downloadIds.get(index)));
    }

    @Test
    public void copyKeepsSourceAndMoveDeletesIt() throws Exception {
        // Each byte is i cast to byte, so the values cycle every 256 bytes; a truncated, shifted
        // or reordered copy fails assertArrayEquals.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        File status = tmp.newFile("status.jpg");
        File clip = tmp.newFile("clip.mp4");
        Files.write(status.toPath(), content);
        Files.write(clip.toPath(), content);
        // The "Saved" folder is never created by the test, so copyFile has to create the
        // destination folder itself.
        File folder = new File(tmp.getRoot(), "Saved");

        CommonUtils.copyFile(status, folder, false);
        CommonUtils.copyFile(clip, folder, true);

        assertArrayEquals(content, Files.readAllBytes(new File(folder, "status.jpg").toPath()));
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        assertTrue(status.exists());
        assertFalse(clip.exists());
    }

    @Test
    public void heldPermissionRunsAtOnceMissingOneAsks() {
        MainActivity activity = TestSupport.launchMain();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // A one-element array lets the lambda increment a counter while the variable itself stays
        // effectively final.
        int[] runs = {0};
        PermissionRequester requester = new PermissionRequester(storage, () -> runs[0]++, 7);

        // Both permissions count as held at this point, so the callback runs once and no
        // permission request is recorded.
        requester.requestPermissions(activity);
        assertEquals(1, runs[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Denying just one of the two is enough for a request covering the whole array, sent with
        // request code 7, while the callback does not run again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        requester.requestPermissions(activity);
        assertEquals(1, runs[0]);
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void linkNamesAndStatusLinks() {
        // The media URL resolves to its last path segment without the query. getExtension keeps
        // the leading dot and returns "" when that segment has no dot.
        String media = "https://video.twimg.com/ext_tw_video/1/pu/vid/720x1280/clip.mp4?tag=12";
        assertEquals("clip.mp4", FileNameUtils.getFileName(media));
        assertEquals(".mp4", FileNameUtils.getExtension(media));
        assertEquals("", FileNameUtils.getExtension("https://video.fbcdn.net/v/12345?oh=1.2"));
        String tweet = "https://twitter.com/nasa/status/1234567?s=20";
        // cleanUrl pulls the link out of the surrounding text and keeps its query, whereas
        // extractStatusUrl drops the query. A profile link with no /status/ part gives "".
        assertEquals(tweet, FileNameUtils.cleanUrl("Look at this " + tweet + " via app"));
        assertEquals("https://twitter.com/nasa/status/1234567", TwitterMediaFetcher.extractStatusUrl("Look " + tweet + " now"));
        assertEquals("", TwitterMediaFetcher.extractStatusUrl("https://twitter.com/nasa"));
    }
}
