/*
 * Drives the Facebook tile of MainActivity under Robolectric against a SiteServer that serves
 * files written into a temporary folder. It covers the paste-a-link tab and the in-app browser
 * tab. Each test writes its pages with write and reaches a tab through tab, which opens the
 * Facebook fragment and searches its pager. It then checks the info dialog tagged fragment_info or
 * the browser's download_dialog. assertEnqueued verifies each download from MainActivity's static
 * fileNames and downloadIds and from the DownloadManager shadow's request.
 */
package com.daldelin.freedownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    // the service address is the string resource video_info_url, on port 8765
    private static final String SITE = "http://localhost:8765/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port must match SITE. The server answers each path with the file of that name under
        // folder.getRoot(), so page.html is served at SITE + "page.html".
        server = SiteServer.start(8765, folder.getRoot());
        activity = TestSupport.launchMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pasteUrlShowsInfoAndDownloadsThePagesVideo() throws Exception {
        write("clip.mp4", "video");
        // The page's only clue is an og:video tag pointing back at the server, so the enqueued
        // link must be the clip's URL, not the page's.
        write("page.html", "<meta property=\"og:video\" content=\"" + SITE + "clip.mp4\">");

        show(tab(PasteUrlFragment.class), SITE + "page.html");
        // The lookup answers asynchronously, so the test polls until the info dialog fragment is
        // attached before clicking its button.
        TestSupport.waitFor(() -> info() != null);
        info().getView().findViewById(R.id.btnDownload).performClick();
        TestSupport.idle();

        assertEnqueued(SITE + "clip.mp4");
    }

    @Test
    public void pasteUrlLeftWhileLoadingDropsTheAnswer() throws Exception {
        write("page.html", "<meta property=\"og:video\" content=\"" + SITE + "clip.mp4\">");
        PasteUrlFragment paste = tab(PasteUrlFragment.class);
        EditText field = paste.getView().findViewById(R.id.webobo);
        field.setText(SITE + "page.html");
        // The link is submitted with the keyboard's Done action instead of btnshow, and back is
        // pressed at once, while loading is still under way.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.onBackPressed();

        // A closed progress dialog means the lookup has finished. The info dialog must then still
        // be absent, because the fragment was left before the answer came.
        TestSupport.waitFor(() -> !paste.progressDialog.isShowing());
        assertNull(info());
    }

    @Test
    public void pasteUrlRejectsUnsupportedLinks() throws Exception {
        PasteUrlFragment paste = tab(PasteUrlFragment.class);

        // A non-Facebook link is refused before the call returns, so its toast is read without
        // waiting. A page lacking og:video is refused only after it is fetched, hence the wait
        // below.
        show(paste, "https://www.youtube.com/watch?v=abc");
        assertEquals("Website Not supported!", ShadowToast.getTextOfLatestToast());

        write("novideo.html", "<html><body>no video here</body></html>");
        show(paste, SITE + "novideo.html");
        TestSupport.waitFor(() -> "URL not supported..!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(info());
    }

    @Test
    public void browseOffersLoadedVideoToDownloadAndWatch() {
        BrowseFragment browse = tab(BrowseFragment.class);
        WebView webView = browse.getView().findViewById(R.id.webView);
        String link = SITE + "videos/clip.mp4?tag=1";

        // A stylesheet load raises nothing. The mp4 link, even with its ?tag=1 query, raises the
        // download dialog, and the enqueued URI keeps the query.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, SITE + "style.css");
        TestSupport.idle();
        assertNull(browse.getChildFragmentManager().findFragmentByTag("download_dialog"));
        shadowOf(webView).getWebViewClient().onLoadResource(webView, link);
        TestSupport.idle();
        dialog(browse).getView().findViewById(R.id.btnDownload).performClick();
        TestSupport.idle();
        assertEnqueued(link);

        // Loading the same link again must reopen the dialog. This time Watch must start
        // VideoPlayerActivity with the link in its vid extra.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, link);
        TestSupport.idle();
        dialog(browse).getView().findViewById(R.id.btnWatch).performClick();
        TestSupport.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("vid"));
    }

    /**
     * Clicks the Facebook tile on every call and looks through FacebookAction's child fragments,
     * the pager's pages. A type that is not found fails the test instead of returning null.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        activity.findViewById(R.id.fbContainer).performClick();
        TestSupport.idle();
        Fragment facebook = TestSupport.shown(activity);
        assertTrue(facebook instanceof FacebookAction);
        for (Fragment f : facebook.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not in the pager");
    }

    /** Types the link and clicks Download. */
    private void show(PasteUrlFragment paste, String url) {
        TestSupport.typeAndClick(paste.getView(), R.id.webobo, R.id.btnshow, url);
    }

    private DialogFragment info() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_info");
    }

    private DialogFragment dialog(BrowseFragment browse) {
        DialogFragment dialog = (DialogFragment) browse.getChildFragmentManager().findFragmentByTag("download_dialog");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Checks the app's bookkeeping and the real request together. There must be exactly one file
     * name equal to link and exactly one id. That id's request must point at link, with a
     * destination directly inside FreeDownloader under external storage and a name ending in .mp4.
     */
    private void assertEnqueued(String link) {
        assertEquals(Collections.singletonList(link), MainActivity.fileNames);
        assertEquals(1, MainActivity.downloadIds.size());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(MainActivity.downloadIds.get(0)));
        assertEquals(link, request.getUri().toString());
        String destination = request.getDestination().getPath();
        File dir = new File(Environment.getExternalStorageDirectory(), "FreeDownloader");
        assertEquals(dir.getPath(), new File(destination).getParent());
        assertTrue(destination, destination.endsWith(".mp4"));
    }
}
