/*
 * Exercises the WhatsApp statuses screen, the My Files picture and video tabs,
 * DownloadedFileAdapter and the download queue of MainActivity under Robolectric, using real files
 * in external storage. setUp marks storage mounted, creates the FreeDownloader and WhatsApp
 * statuses folders and starts the Picasso provider, all before launching the activity. Files come
 * from file, whose contents are their own name and whose modified time sets list order. open, tab,
 * card, text, pick, choose and rename drive the screens, lists and popup menus. Queue tests create
 * downloads through running, which fills MainActivity's static downloadIds and fileNames and sets
 * the shadow's progress.
 */
package com.daldelin.freedownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.adapters.DownloadedFileAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FilesAndQueueTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private final File downloads = new File(storage, "FreeDownloader");
    private final File statuses = new File(storage, "WhatsApp/Media/.Statuses");
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads.mkdirs();
        statuses.mkdirs();
        // Robolectric starts the manifest's PicassoProvider on first use only
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.daldelin.freedownloader.com.squareup.picasso");
        activity = TestSupport.launchMain();
    }

    /**
     * Writes the name itself as the file's bytes, so a copy can be checked by reading it back. The
     * modified time is what the lists sort and print dates by, and a larger value means newer.
     */
    private static File file(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(modified);
        return file;
    }

    private void open(int tileOrTab) {
        // The WhatsApp screen is a tile on the home view, while the files and queue screens are
        // bottom navigation items, so the two are reached differently.
        if (tileOrTab == R.id.whatsContainer) {
            activity.findViewById(tileOrTab).performClick();
        } else {
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(tileOrTab);
        }
        TestSupport.idle();
    }

    private static View card(RecyclerView list, int position) {
        // Works only for positions that are currently bound. For a position that is not laid out,
        // the holder is null and this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void statusesNewestFirstAndSaveCopiesOneIntoDownloadFolder() throws Exception {
        // The files are written out of time order, so the list must sort them itself. The expected
        // order is new.gif (1700000000000), then mid.mp4 (1650000000000), then old.mp4
        // (1600000000000).
        file(statuses, "old.mp4", 1600000000000L);
        File newest = file(statuses, "new.gif", 1700000000000L);
        file(statuses, "mid.mp4", 1650000000000L);
        open(R.id.whatsContainer);

        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_data).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        String[] order = {newest.getAbsolutePath(), "mid.mp4", "old.mp4"};
        // A GIF card opens with its absolute path in the gif extra, while a video card opens a URI
        // whose last segment is the file name. That is why order[i] is read two ways.
        for (int i = 0; i < 3; i++) {
            card(list, i).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(order[i], i == 0 ? opened.getStringExtra("gif") : opened.getData().getLastPathSegment());
        }

        // Save on the first card must copy new.gif byte for byte into FreeDownloader. Its content,
        // the name written by file, proves the copy.
        card(list, 0).findViewById(R.id.save).performClick();
        assertEquals("new.gif", new String(Files.readAllBytes(new File(downloads, "new.gif").toPath())));
        assertEquals("Saved Successful.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStatusesShowsNoData() {
        open(R.id.whatsContainer);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_data).getVisibility());
    }

    private RecyclerView tab(Class<? extends Fragment> type) {
        // Searches the child fragments of the shown screen, the My Files pager. It returns null
        // when the type is absent, which fails only later, on use.
        for (Fragment f : TestSupport.shown(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.my_recycler_view);
            }
        }
        return null;
    }

    /** The cards, in this order, with the name (no extension) and the date of each file. */
    private static void assertCards(RecyclerView list, File... files) {
        // Checks count and order together. The title drops only the last extension, so clip.mp4
        // shows clip. The date uses a two-digit day and an English short month.
        assertEquals(files.length, list.getAdapter().getItemCount());
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            assertEquals(name.substring(0, name.lastIndexOf('.')), text(card(list, i), R.id.title));
            String date = new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(files[i].lastModified());
            assertEquals(date, text(card(list, i), R.id.lastmodifed));
        }
    }

    /** Picks an item of the card's menu (an androidx PopupMenu: ShadowPopupMenu doesn't see it). */
    private void pick(RecyclerView list, int position, int itemId) {
        card(list, position).findViewById(R.id.menu).performClick();
        TestSupport.idle();
        choose(itemId);
    }

    /** Picks an item of the popup menu that is open. */
    private void choose(int itemId) {
        // The popup is taken to be the newest window. Its view tree is followed through first
        // children down to the ListView that holds the menu items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View menu = windows.get(windows.size() - 1); // the popup's window
        while (!(menu instanceof ListView)) {
            menu = ((ViewGroup) menu).getChildAt(0);
        }
        ListView items = (ListView) menu;
        // Every item whose id matches is clicked, and its position doubles as the row id passed to
        // the listener.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        TestSupport.idle();
    }

    private void rename(String name) {
        // The rename dialog is the fragment tagged fragment_alert. After a refused name it must
        // still be attached, because the next call looks it up again.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("fragment_alert").getView();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        dialog.findViewById(R.id.btn_rename).performClick();
        TestSupport.idle();
    }

    @Test
    public void myFilesTabsListPicturesAndVideosNewestFirstWithTheirDates() throws Exception {
        // Of the six files, song.mp3 must appear in neither tab, and film.mkv counts as a video.
        // The images must sort to city, party, beach by their times 1650000000000, 1620000000000
        // and 1600000000000.
        File beach = file(downloads, "beach.jpg", 1600000000000L);
        File city = file(downloads, "city.png", 1650000000000L);
        File party = file(downloads, "party.gif", 1620000000000L);
        File clip = file(downloads, "clip.mp4", 1610000000000L);
        File film = file(downloads, "film.mkv", 1700000000000L);
        file(downloads, "song.mp3", 1710000000000L);
        open(R.id.nav_files);

        assertCards(tab(ImagesFragment.class), city, party, beach);
        assertCards(tab(VideosFragment.class), film, clip);
    }

    @Test
    public void renameAndDeleteChangeTheFolderAndTheList() throws Exception {
        File beach = file(downloads, "beach.jpg", 1600000000000L);
        file(downloads, "city.jpg", 1500000000000L);
        File clip = file(downloads, "clip.mp4", 1700000000000L);
        File film = file(downloads, "film.mp4", 1600000000000L);
        open(R.id.nav_files);

        // Row 0 of Images is beach.jpg, the newer of the two pictures. An empty name and city,
        // which would clash with city.jpg, must each be refused with a toast, leaving beach.jpg in
        // place. sunset then renames it to sunset.jpg, keeping the extension, and the card title
        // follows.
        pick(tab(ImagesFragment.class), 0, R.id.menu_rename);
        rename("");
        rename("city");
        assertEquals(2, ShadowToast.shownToastCount()); // both refused
        assertEquals("Rename failed", ShadowToast.getTextOfLatestToast());
        assertTrue(beach.exists());
        rename("sunset");
        assertFalse(beach.exists());
        assertTrue(new File(downloads, "sunset.jpg").exists());
        assertEquals("sunset", text(card(tab(ImagesFragment.class), 0), R.id.title));

        // clip.mp4 is the newest video, so it is row 0. Deleting it removes the file and leaves
        // only film in the list.
        pick(tab(VideosFragment.class), 0, R.id.menu_delete);
        assertFalse(clip.exists());
        assertCards(tab(VideosFragment.class), film);
    }

    /** Holds a finger on the card past the long-press timeout, then lifts it. */
    private static void longPress(View card) {
        // Both events carry time 0 and point (1,1). Only the looper's clock moves between them, by
        // the long-press timeout plus 100 ms, so the card sees a long press and not a tap.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.idle();
    }

    @Test
    public void longPressOnlyOpensTheMenuAndDeletesRefreshFromTheDeletedRow() throws Exception {
        file(downloads, "beach.jpg", 1600000000000L);
        file(downloads, "city.jpg", 1500000000000L);
        File dusk = file(downloads, "dusk.jpg", 1400000000000L);
        file(downloads, "clip.mp4", 1700000000000L);
        file(downloads, "film.mp4", 1600000000000L);
        File reel = file(downloads, "reel.mp4", 1500000000000L);
        open(R.id.nav_files);
        // Clearing here ensures that getNextStartedActivity below sees only what the gestures
        // start.
        shadowOf(activity).clearNextStartedActivities(); // the intro of the first start

        for (Class<? extends Fragment> type : List.of(ImagesFragment.class, VideosFragment.class)) {
            RecyclerView list = tab(type);
            List<Integer> changedFrom = new ArrayList<>();
            // Records where each item-range change starts. Two deletions at row 0 must each report
            // 0, meaning the list is refreshed from the removed row onward.
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    changedFrom.add(positionStart);
                }
            });
            View first = card(list, 0);
            longPress(first);
            assertNull(shadowOf(activity).getNextStartedActivity()); // the file under the menu stays shut
            choose(R.id.menu_delete);
            // Clicking the view of the row just deleted must start nothing, even though that view
            // is still attached while it animates out.
            first.performClick(); // the deleted row, while it leaves
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The second delete hits the new row 0, city.jpg or film.mp4. This leaves dusk and
            // reel, the oldest of each kind.
            pick(list, 0, R.id.menu_delete);
            assertEquals(List.of(0, 0), changedFrom);
        }
        assertCards(tab(ImagesFragment.class), dusk);
        assertCards(tab(VideosFragment.class), reel);
    }

    @Test
    public void downloadedFilesLeaveEveryFifthRowToAHeaderAndShowEachFile() throws Exception {
        File[] files = {file(downloads, "clip.mp4", 0), file(downloads, "film.mp4", 0)};
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Both files get time 0, so their order comes only from the array. With two files the
        // adapter must report three rows, the header first, so files[k] sits at position k + 1.
        list.setAdapter(new DownloadedFileAdapter(activity, files));
        activity.setContentView(list);
        TestSupport.idle();
        shadowOf(activity).clearNextStartedActivities(); // the intro of the first start

        assertEquals(3, list.getAdapter().getItemCount()); // the header, then the two files
        card(list, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each file row must show the play icon and open a URI ending in that file's name. files[i
        // - 1] undoes the header's offset.
        for (int i = 1; i < 3; i++) {
            assertEquals(View.VISIBLE, card(list, i).findViewById(R.id.iconplayer).getVisibility());
            card(list, i).performClick();
            assertEquals(files[i - 1].getName(), shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());
        }
    }

    /** A download in the app's queue that the DownloadManager reports running. */
    private static long running(DownloadManager dm, String link, long total, long soFar) {
        // Creates a real request through the DownloadManager shadow and adds its id and link to
        // MainActivity's static lists. It then sets the status and byte counts that the queue
        // reads.
        Uri url = Uri.parse(link);
        long id = dm.enqueue(new DownloadManager.Request(url).setTitle(url.getLastPathSegment()));
        MainActivity.downloadIds.add(id);
        MainActivity.fileNames.add(link);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(total);
        request.setBytesSoFar(soFar);
        return id;
    }

    @Test
    public void queueShowsRunningDownloadAndRemoveCancelsIt() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // over 2 GiB: byte counts are longs
        long id = running(dm, "http://localhost/holiday_in_the_mountains.mp4", 3L << 30, 768L << 20);
        open(R.id.nav_queue);

        RecyclerView list = activity.findViewById(R.id.my_recycler_queue);
        View row = card(list, 0);
        // The row is filled in asynchronously after the queue opens, so the test waits for a
        // percentage before reading any field.
        TestSupport.waitFor(() -> text(row, R.id.percentage).length() > 0);
        // The title is the file name cut to its first 19 characters. second.mp4 below is short
        // enough to appear whole.
        assertEquals("holiday_in_the_moun", text(row, R.id.title));
        assertEquals("768.00 MB / 3072.00 MB", text(row, R.id.megabyte));
        assertEquals("25%", text(row, R.id.percentage));
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());

        // Remove must cancel the request in the DownloadManager, empty downloadIds and leave an
        // empty list.
        row.findViewById(R.id.remover).performClick();
        TestSupport.idle();
        assertNull(shadowOf(dm).getRequest(id));
        assertTrue(MainActivity.downloadIds.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void finishedDownloadLeavesTheQueueAndTheOthersStay() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        long first = running(dm, "http://localhost/first.mp4", 100, 10);
        long second = running(dm, "http://localhost/second.mp4", 100, 50);
        open(R.id.nav_queue);
        RecyclerView list = activity.findViewById(R.id.my_recycler_queue);
        TestSupport.waitFor(() -> text(card(list, 1), R.id.percentage).length() > 0);

        // Set if the adapter is ever notified on a thread other than the main looper's, which the
        // later assertion forbids.
        AtomicBoolean offTheUiThread = new AtomicBoolean();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    offTheUiThread.set(true);
                }
            }
        });
        // Marking the first download successful must drop its id, keep the second one in place,
        // and leave a single row: second.mp4 at 50%, from 50 of 100 bytes.
        shadowOf(shadowOf(dm).getRequest(first)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestSupport.waitFor(() -> !MainActivity.downloadIds.contains(first));
        assertEquals(List.of(second), MainActivity.downloadIds);
        assertFalse(offTheUiThread.get());
        TestSupport.waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.title).equals("second.mp4"));
        assertEquals("50%", text(list.getChildAt(0), R.id.percentage));
    }
}
