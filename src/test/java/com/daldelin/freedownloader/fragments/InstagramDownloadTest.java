/*
 * Drives the Instagram tile of MainActivity against a SiteServer on a free port that serves post
 * pages from a temporary folder. setUp starts the server first, since site needs its port, then
 * starts the Picasso provider, launches the activity and opens the tile. post writes p.html and
 * submits its link through type, which returns the shown fragment's view for the checks. The tests
 * cover a video post that shows, downloads and plays its og:video, and inputs that end in a toast
 * or a no results dialog.
 */
package com.daldelin.freedownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class InstagramDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer server;
    private String site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, and site is built from server.port() so that
        // links and pages agree.
        server = SiteServer.start(0, folder.getRoot());
        site = "http://localhost:" + server.port() + "/";
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = TestSupport.launchMain();
        activity.findViewById(R.id.instaContainer).performClick();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Puts a post page on the stand-in (' stands for ", @ for its address) and types its link. */
    private View post(String tags) throws Exception {
        // Every @ is replaced, so tags cannot use @ for anything other than the address.
        Files.write(new File(folder.getRoot(), "p.html").toPath(), tags.replace('\'', '"').replace("@", site).getBytes());
        return type(site + "p.html");
    }

    private View type(String text) {
        View view = TestSupport.shown(activity).getView();
        TestSupport.typeAndClick(view, R.id.webobo, R.id.btnshow, text);
        return view;
    }

    @Test
    public void videoPostShowsDownloadsAndPlays() throws Exception {
        View view = post("<meta property='og:image' content='@p.jpg'><meta property='og:video' content='@v.mp4'>");
        TestSupport.waitFor(() -> view.findViewById(R.id.container_content_image).isShown());
        View videoMark = view.findViewById(R.id.imageViewVideoIcon);
        assertEquals(View.VISIBLE, videoMark.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.videoLabel).getVisibility());

        view.findViewById(R.id.imgDownload).performClick();
        TestSupport.idle();
        assertEquals(1, MainActivity.downloadIds.size());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // The enqueued URI must be the og:video link, not the og:image one.
        assertEquals(site + "v.mp4", shadowOf(shadowOf(manager).getRequest(MainActivity.downloadIds.get(0))).getUri().toString());

        videoMark.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(site + "v.mp4", started.getStringExtra("vid"));
    }

    @Test
    public void noLinkOrPrivatePostTellsTheUser() throws Exception {
        View view = post("<meta property='og:image' content='@p.jpg'>");
        TestSupport.waitFor(() -> view.findViewById(R.id.container_content_image).isShown());
        assertEquals(View.GONE, view.findViewById(R.id.videoLabel).getVisibility()); // no "Play" word without its button
        // Text holding no link is refused with a toast that is read without waiting.
        type("no link here");
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());

        // A page whose only og:image lies under s150x150 must end in an AlertDialog titled There
        // is No results instead of a panel.
        post("<meta property='og:image' content='@s150x150/me.jpg'>");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("There is No results", title.getText().toString());
        // the earlier post's panel went with its links: its download button would find none
        assertEquals(View.INVISIBLE, view.findViewById(R.id.container_content_image).getVisibility());
    }
}
