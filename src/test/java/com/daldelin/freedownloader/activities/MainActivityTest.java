/*
 * Tests MainActivity and the screens it leads to from the launcher: the home tiles and their
 * screens, the bottom tabs, the first-start intro, an incoming shared link and a permission
 * answer. It also covers the video and GIF viewer activities. Most tests start through
 * TestSupport.launchMain, which grants storage permission and empties the shared download lists.
 * After each click the main looper is idled so that fragment transactions run before the check.
 */
package com.daldelin.freedownloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.fragments.FacebookAction;
import com.daldelin.freedownloader.fragments.HomeFragment;
import com.daldelin.freedownloader.fragments.InstagramDownloadFragment;
import com.daldelin.freedownloader.fragments.IntroImageFragment;
import com.daldelin.freedownloader.fragments.MyVideosFragment;
import com.daldelin.freedownloader.fragments.QueueFragment;
import com.daldelin.freedownloader.fragments.TwitterDownloadFragment;
import com.daldelin.freedownloader.fragments.WhatsAppStatusFragment;
import com.daldelin.freedownloader.net.TwitterMediaFetcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsHomeWithFourSources() {
        MainActivity activity = TestSupport.launchMain();

        assertTrue(TestSupport.shown(activity) instanceof HomeFragment);
        // tiles and titles are paired by index, and each tile's first child is its title text.
        int[] tiles = {R.id.twitterContainer, R.id.fbContainer, R.id.whatsContainer, R.id.instaContainer};
        String[] titles = {"Twitter", "Facebook", "WhatsApp", "Instagram"};
        for (int i = 0; i < tiles.length; i++) {
            RelativeLayout tile = activity.findViewById(tiles[i]);
            assertTrue(tile.isShown());
            assertEquals(titles[i], ((TextView) tile.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void firstStartShowsTheIntroPagesUntilStartIsPressed() {
        // A fresh test has no "intro_shown" preference, so the launch records an intro activity to
        // start.
        Intent started = shadowOf(TestSupport.launchMain()).getNextStartedActivity();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
        ViewPager pager = intro.findViewById(R.id.introPager);
        // Three pages are checked; each page fragment carries its own index in the "param1"
        // argument.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            TestSupport.idle();
            Fragment shown = intro.getSupportFragmentManager().getFragments().stream()
                    .filter(Fragment::isResumed).findFirst().get();
            assertTrue(shown instanceof IntroImageFragment);
            assertEquals(page, shown.getArguments().getInt("param1"));
            assertTrue(shown.getView().findViewById(R.id.imageView).isShown());
        }

        intro.findViewById(R.id.btnStart).performClick();
        assertTrue(intro.isFinishing());
        // A second launch in the same test starts no activity, so pressing Start must be
        // remembered across launches.
        assertNull(shadowOf(TestSupport.launchMain()).getNextStartedActivity());
    }

    @Test
    public void eachHomeTileOpensItsScreenAndBackReturnsHome() {
        MainActivity activity = TestSupport.launchMain();
        int[] tiles = {R.id.twitterContainer, R.id.fbContainer, R.id.whatsContainer, R.id.instaContainer};
        Class<?>[] screens = {TwitterDownloadFragment.class, FacebookAction.class, WhatsAppStatusFragment.class,
                InstagramDownloadFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            TestSupport.idle();
            assertEquals(screens[i], TestSupport.shown(activity).getClass());
            // Back pops the entry added when the tile opened its screen, which brings Home back.
            activity.onBackPressed();
            TestSupport.idle();
            assertTrue(TestSupport.shown(activity) instanceof HomeFragment);
        }
    }

    @Test
    public void eachBottomTabOpensItsScreen() {
        MainActivity activity = TestSupport.launchMain();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);

        nav.setSelectedItemId(R.id.nav_files);
        TestSupport.idle();
        assertTrue(TestSupport.shown(activity) instanceof MyVideosFragment);
        nav.setSelectedItemId(R.id.nav_queue);
        TestSupport.idle();
        assertTrue(TestSupport.shown(activity) instanceof QueueFragment);
        nav.setSelectedItemId(R.id.nav_more);
        TestSupport.idle();
        // The More tab is looked up by its "more" tag rather than in the container.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("more"));
        nav.setSelectedItemId(R.id.nav_home);
        TestSupport.idle();
        assertTrue(TestSupport.shown(activity) instanceof HomeFragment);
    }

    @Test
    public void sharedTwitterLinkOpensTwitterScreenWithTheLink() {
        // Points the fetcher at a local address, so the share-intent launch needs no network.
        TwitterMediaFetcher.apiUrl = "http://localhost:1/tweet-{id}.json";
        String link = "https://twitter.com/someone/status/1234567890";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);

        // The share intent is the launching intent, so MainActivity must read EXTRA_TEXT on create
        // and open the Twitter screen with the link.
        MainActivity activity = TestSupport.launchMain(share);

        assertTrue(TestSupport.shown(activity) instanceof TwitterDownloadFragment);
        EditText field = activity.findViewById(R.id.webeditor);
        assertEquals(link, field.getText().toString());
    }

    @Test
    public void permissionAnswerReachesTheScreenThatAsked() {
        // Built directly rather than through TestSupport, so storage permission is not granted and
        // the WhatsApp screen has to ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.whatsContainer).performClick();
        TestSupport.idle();
        View noData = activity.findViewById(R.id.txt_no_data);
        // The empty-list message stays hidden while the permission is still pending.
        assertEquals(View.GONE, noData.getVisibility());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(asked[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // The grant is delivered to the activity by hand, and the activity must pass it on to the
        // fragment that asked.
        activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // A full second of looper time lets delayed work triggered by the grant run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, noData.getVisibility());
    }

    @Test
    public void videoPlayerPlaysTheLinkOrFileItIsHanded() {
        String link = "http://localhost:8765/clip.mp4";
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("vid", link)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // A link is handed to the VideoView as a URI and playback is started.
        assertEquals(link, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A plain file path goes through setVideoPath rather than a URI.
        player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("vid", "/sdcard/FreeDownloader/clip.mp4")).setup().get();
        assertEquals("/sdcard/FreeDownloader/clip.mp4",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void gifViewerShowsTheGifItIsHanded() throws Exception {
        // The file is written to the app's cache directory.
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dance.gif");
        // a 1x1 GIF
        Files.write(gif.toPath(), Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs="));
        GifanimateActivity viewer = Robolectric.buildActivity(GifanimateActivity.class,
                new Intent().putExtra("gif", gif.getAbsolutePath())).setup().get();
        ImageView view = viewer.findViewById(R.id.gifView);
        // The image loads asynchronously, so the test polls until a GifDrawable has been set on
        // the view.
        TestSupport.waitFor(() -> view.getDrawable() instanceof GifDrawable);
        assertEquals(1, ((GifDrawable) view.getDrawable()).getFrameCount());
    }
}
