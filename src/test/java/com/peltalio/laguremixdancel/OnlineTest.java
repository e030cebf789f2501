package com.peltalio.laguremixdancel;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.peltalio.laguremixdancel.adapters.AlbumGridAdapter;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3 and 4: the online feeds, an online album and the online search, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Scrolls to the last row; answers whether that asked for the next page (the "loading" row shows). */
    private boolean scrollToEnd(RecyclerView list) {
        // 100000 px exceeds any list; scrollBy stops at the end.
        list.scrollBy(0, 100000);
        // myLayoutRootView is the "loading" row shown while the next page is requested.
        return host.page().findViewById(R.id.myLayoutRootView).getVisibility() == View.VISIBLE;
    }

    private void tap(RecyclerView list, int position) {
        // The row must be laid out before it has a view holder; idleFor(50) runs that layout.
        list.scrollToPosition(position);
        host.idleFor(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.idle();
    }

    private TrackDetails playing() throws Exception {
        // Waits for both the service and the playing flag, since either can come first.
        host.waitFor(() -> host.service() != null && PlaybackPrefs.isPlaying(host.main));
        return PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(host.main));
    }

    @Test
    public void feedsShowAlbumsAndTopTracksPageOnScrollAndPlayACover() throws Exception {
        RecyclerView grid = host.pageList(R.id.my_recycler_view, 20);
        TextView counter = (TextView) host.page().findViewById(R.id.mytextViewCurSong);
        // The text is the failure message. Any of the 5 positions is accepted.
        assertTrue(counter.getText().toString(), counter.getText().toString().matches("Top [1-5]/5"));
        // 22 albums are new: the second page holds 2, and that short page ends the paging
        assertTrue(scrollToEnd(grid));
        host.pageList(R.id.my_recycler_view, 22);
        // A short page ends paging, so scrolling again shows no loading row.
        assertEquals(false, scrollToEnd(grid));

        ViewPager covers = (ViewPager) host.page().findViewById(R.id.myViewPageCover);
        // Without smooth scrolling, so the counter updates on the next idle.
        covers.setCurrentItem(2, false);
        host.idle();
        assertEquals("Top 3/5", counter.getText().toString());
        View shown = null;
        // ViewPager children are not in page order. The page whose left edge equals the scroll
        // offset is the one on screen.
        for (int i = 0; i < covers.getChildCount(); i++) {
            if (covers.getChildAt(i).getLeft() == covers.getScrollX()) {
                shown = covers.getChildAt(i);
            }
        }
        String title = AppHost.text(shown, R.id.title);
        shown.performClick();
        assertEquals(title, playing().getTitle());
        // Playing a cover queues all 5 top tracks.
        assertEquals(5, PlaybackNotifier.playlist.size());

        // Top month lists the 20 albums played this month: one page, its last, so no more are asked for
        host.openSideMenuItem(R.id.myMenuItemTopMonth);
        assertEquals("Top month", AppHost.text(host.page(), R.id.myTextViewTitle));
        assertEquals(false, scrollToEnd(host.pageList(R.id.my_recycler_view, 20)));
    }

    @Test
    public void anAlbumOpensItsTracksPagesAndPlaysAll() throws Exception {
        RecyclerView grid = host.pageList(R.id.my_recycler_view, 20);
        List<Song> albums = ((AlbumGridAdapter) grid.getAdapter()).getAlbums();
        int position = 0;
        // Found by name because the order of albums is not fixed. If the album is missing, get()
        // throws.
        while (!albums.get(position).name.equals("Remix Anthems Vol. 1")) {
            position++;
        }
        tap(grid, position);
        assertEquals("Remix Anthems Vol. 1", AppHost.text(host.page(), R.id.tv_title));
        // 23 tracks: a full page of 20, then a short page of 3 that ends the paging
        RecyclerView tracks = host.pageList(R.id.my_recycler_view, 20);
        assertTrue(scrollToEnd(tracks));
        host.pageList(R.id.my_recycler_view, 23);
        assertEquals(false, scrollToEnd(tracks));

        host.page().findViewById(R.id.myTextViewPlayAll).performClick();
        // Index 20 is the first track of the second page: Play all queues all 23 loaded tracks.
        assertEquals("Motion Spark", PlaybackNotifier.playlist.get(20).getTitle());
        TrackDetails first = playing();
        assertEquals(PlaybackNotifier.playlist.get(0).getTitle(), first.getTitle());
        assertTrue(first.getUrl().endsWith("/stream/" + first.getItemId()));
        host.page().findViewById(R.id.myTextViewAddAllToQueue).performClick();
        host.idle();
        // Adding all to the queue appends the 23 tracks again: 23 + 23 = 46, duplicates kept.
        assertEquals(46, PlaybackNotifier.playlist.size());
    }

    @Test
    public void searchListsResultsPagesOnScrollAndATappedResultPlays() throws Exception {
        host.pageList(R.id.my_recycler_view, 20);
        host.page().findViewById(R.id.myButtonSearch).performClick();
        host.idle();
        // it opens with the app's name as the query: the album "Music Player Sessions"
        host.pageList(R.id.myRecycleView, 3);
        SearchView search = (SearchView) host.page().findViewById(R.id.searchView);
        // a new search that finds nothing empties the list and says so
        search.setQuery("zzqx", true);
        host.pageList(R.id.myRecycleView, 0);
        host.waitFor(() -> AppHost.texts(host.page()).contains(host.main.getString(R.string.no_result)));
        // "R&B" is sent whole: the 4 songs of "R&B Chill Lounge"; one kept as a favourite comes marked
        search.setQuery("R&B", true);
        List<TrackDetails> found = ((SongAdapter) host.pageList(R.id.myRecycleView, 4).getAdapter()).getSongs();
        // Searching again, in another case, rebuilds the list. The wait reads the very object that
        // was saved.
        FavouriteDatabase.getInstance(host.main).save(found.get(1));
        search.setQuery("r&b", true);
        host.waitFor(() -> found.get(1).isFavourite());
        search.setQuery("remix", true);
        // The first page of "remix" results holds 10. Scrolling brings the next 10.
        RecyclerView results = host.pageList(R.id.myRecycleView, 10);
        // the next page follows next_href with the search_next suffix the server handed out
        scrollToEnd(results);
        host.pageList(R.id.myRecycleView, 20);
        // The second page is full, so the loading row stays for a possible third.
        assertEquals(View.VISIBLE, host.page().findViewById(R.id.myLayoutRootView).getVisibility());

        // Row 12 is on the second page.
        tap(results, 12);
        TrackDetails song = playing();
        // Tapping a result queues all 20 loaded results.
        assertEquals(20, PlaybackNotifier.playlist.size());
        assertEquals(((SongAdapter) results.getAdapter()).getSongs().get(12).getTitle(), song.getTitle());
        assertTrue(song.getUrl(), song.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/stream/\\d+"));
    }
}
