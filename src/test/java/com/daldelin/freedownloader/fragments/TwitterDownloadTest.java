/*
 * Drives the Twitter tile of MainActivity against a SiteServer on a free port. It covers tweets
 * read through a JSON API, tweet pages whose video lies in a player page, refused inputs, and
 * links shared into the app. setUp points TwitterMediaFetcher.apiUrl at the server before
 * launching, so a status id resolves to a tweet-{id}.json file written by page. show types into
 * webeditor, clicks btnShow and returns the shown fragment's view. Checks then wait for the
 * content panel or video icon, because results arrive asynchronously.
 */
package com.daldelin.freedownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;
import com.daldelin.freedownloader.net.TwitterMediaFetcher;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer server;
    private String site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SiteServer.start(0, folder.getRoot());
        site = "http://localhost:" + server.port() + "/";
        // The {id} placeholder is filled from the status link, so status 42 reads tweet-42.json.
        // This static field is set before the activity launches, so every fetch sees it.
        TwitterMediaFetcher.apiUrl = site + "tweet-{id}.json";
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = TestSupport.launchMain();
        activity.findViewById(R.id.twitterContainer).performClick();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes a page on the stand-in: ' stands for ", @ for the stand-in's address. */
    private void page(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.replace('\'', '"').replace("@", site).getBytes());
    }

    private View show(String text) {
        View view = TestSupport.shown(activity).getView();
        TestSupport.typeAndClick(view, R.id.webeditor, R.id.btnShow, text);
        return view;
    }

    @Test
    public void videoTweetDownloadsBestMp4() throws Exception {
        // There are three mp4 variants with bitrates 256000, 832000 and 320000. The download must
        // take v.mp4, the highest, which is neither the first nor the last.
        String mp4 = "{'content_type':'video/mp4','bitrate':";
        page("tweet-42.json", "{'text':'hi','mediaDetails':[{'type':'video','media_url_https':'@t.jpg','video_info':{'variants':["
                + mp4 + "256000,'url':'@a.mp4'}," + mp4 + "832000,'url':'@v.mp4'}," + mp4 + "320000,'url':'@b.mp4'}]}}]}");
        // The status link must be found inside surrounding text and despite its ?s=20 query,
        // giving id 42.
        View view = show("look https://twitter.com/someone/status/42?s=20");
        TestSupport.waitFor(() -> view.findViewById(R.id.container_content_image).isShown());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageViewVideoIcon).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.videoLabel).getVisibility());

        view.findViewById(R.id.imgDownload).performClick();
        TestSupport.idle();
        assertEquals(1, MainActivity.downloadIds.size());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(MainActivity.downloadIds.get(0)));
        assertEquals(site + "v.mp4", request.getUri().toString());
        // The destination must lie inside the folder named by the foldername resource and end in
        // .mp4.
        String dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.foldername)).getPath();
        String destination = request.getDestination().getPath();
        assertTrue(destination, destination.startsWith(dir + "/") && destination.endsWith(".mp4"));
    }

    @Test
    public void tweetPageFindsVideoInPlayerConfig() throws Exception {
        // The player page holds its config as HTML-escaped JSON in data-config. The tweet page's
        // og:video:url leads there, and its video_url is what must play.
        page("player.html", "<div data-config='{&quot;video_url&quot;:&quot;@v.mp4&quot;}'></div>");
        page("tweet.html", "<meta property='og:type' content='video'><meta property='og:image' content='@t.jpg'>"
                + "<meta property='og:video:url' content='@player.html'>");
        View view = show(site + "tweet.html");
        View videoMark = view.findViewById(R.id.imageViewVideoIcon);
        TestSupport.waitFor(() -> videoMark.getVisibility() == View.VISIBLE);

        videoMark.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(site + "v.mp4", started.getStringExtra("vid"));
    }

    @Test
    public void noLinkOrOnlyProfilePictureTellsTheUser() throws Exception {
        page("pic.html", "<meta property='og:image' content='@t.jpg'>");
        View view = show(site + "pic.html");
        TestSupport.waitFor(() -> view.findViewById(R.id.container_content_image).isShown());
        assertEquals(View.GONE, view.findViewById(R.id.videoLabel).getVisibility()); // no "Play" word without its button
        // Text holding no link gets a toast that is read without waiting.
        show("no link here");
        assertEquals("Please Check your URL if Correct ?.", ShadowToast.getTextOfLatestToast());

        // An article page whose only image lies under profile_images must end in the No results
        // dialog.
        page("profile.html", "<meta property='og:type' content='article'><meta property='og:image' content='@profile_images/me.jpg'>");
        show(site + "profile.html");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("There is No results", title.getText().toString());
        // the earlier result's panel went with its links: its download button would find none
        assertEquals(View.INVISIBLE, view.findViewById(R.id.container_content_image).getVisibility());
    }

    @Test
    public void sharedLinkIsFetchedOnceNotOnEveryResume() throws Exception {
        page("tweet-7.json", "{'mediaDetails':[{'type':'video','media_url_https':'@t.jpg','video_info':{'variants':"
                + "[{'content_type':'video/mp4','bitrate':1,'url':'@v.mp4'}]}}]}");
        // Launches a fresh MainActivity, replacing the one from setUp, with an ACTION_SEND intent
        // whose text is a status link. The shown fragment must fetch tweet-7.json by itself.
        activity = TestSupport.launchMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://twitter.com/a/status/7"));
        Fragment twitter = TestSupport.shown(activity);
        TestSupport.waitFor(() -> twitter.getView().findViewById(R.id.container_content_image).isShown());
        TextView field = twitter.getView().findViewById(R.id.webeditor);
        field.setText("mine");

        // as the player opened from here pauses the screen and going back resumes it
        FragmentManager fm = activity.getSupportFragmentManager();
        // Capping the lifecycle at STARTED pauses the fragment, and raising it to RESUMED resumes
        // it, each committed at once. The field must still read mine afterwards, so the shared
        // link is not applied again on resume.
        fm.beginTransaction().setMaxLifecycle(twitter, Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(twitter, Lifecycle.State.RESUMED).commitNow();
        assertEquals("mine", field.getText().toString());
    }
}
