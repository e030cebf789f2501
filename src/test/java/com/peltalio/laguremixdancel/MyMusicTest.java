/*
 * Robolectric tests that drive the My Music page and its offline search through AppHost. Each test
 * starts the app, opens the music side-menu item, switches the library type through the title's
 * popup menu, and compares the joined texts of each visible row against the expected lists.
 * Playback is checked through the static PlaybackNotifier.playlist and the queue index in
 * PlaybackPrefs. tearDown clears the media.library system property and stops the host if one was
 * started.
 */
package com.peltalio.laguremixdancel;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.peltalio.laguremixdancel.model.MediaItem;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 7: My Music and its offline search, over the media database stand-in (stubs/media/library.json). */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    /**
     * Set at the start of each test; it stays null if a test fails before AppHost.start() returns,
     * which is why tearDown checks it.
     */
    private AppHost host;

    @After
    public void tearDown() {
        // A system property outlives the test, so clearing it here keeps a library set by one test
        // out of the tests that follow in the same JVM.
        System.clearProperty("media.library");
        if (host != null) host.stop();
    }

    /** The texts of the list's rows, one string a row. */
    private static List<String> rows(RecyclerView list) {
        // Only children the RecyclerView has laid out are read, not every adapter item, so rows
        // scrolled out of view are missing from the result.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's texts are joined with single spaces, so an artist row reads, for example,
            // "Kira Vale 2 songs".
            rows.add(String.join(" ", AppHost.texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** Taps the title and then the entry of the type menu with the given title. */
    private void chooseType(int title) {
        // The type menu hangs from myTitleLayout; title is a string resource such as
        // R.string.action_composer.
        host.chooseFromPopupMenu(host.page().findViewById(R.id.myTitleLayout), title);
    }

    private void tap(RecyclerView list, int row) {
        // The click listener sits on the row's cardView, not on the row itself; the 500 ms idle
        // lets the opened page settle.
        list.getChildAt(row).findViewById(R.id.cardView).performClick();
        host.idleFor(500);
    }

    @Test
    public void myMusicListsEachTypeAndPlaysAnAlbum() throws Exception {
        host = AppHost.start();
        host.openSideMenuItem(R.id.myMenuItemMusic);
        RecyclerView list = host.pageList(R.id.my_recycler_view, 7);
        // The label carries the summed length of the 7 songs.
        assertEquals("Play all (24:45)", AppHost.text(host.page(), R.id.myTextViewPlayAll));
        assertTrue(host.page().findViewById(R.id.myLayoutShufle).isShown());
        // the last of the 7 songs plays: the player's cover pager stands on its last page
        list.scrollToPosition(6);
        // Idling after the scroll lays out position 6; without it,
        // findViewHolderForAdapterPosition would not find the row.
        host.idle();
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        host.idleFor(500);

        // a composer opens its songs
        chooseType(R.string.action_composer);
        list = host.pageList(R.id.my_recycler_view, 3);
        assertEquals(Arrays.asList("Lena Marsh 3 songs", "Milo Grant 1 song", "Otto Kern 2 songs"), rows(list));
        // Row 2 is Otto Kern, whose 2 songs the next line counts.
        tap(list, 2);
        assertEquals(2, host.pageList(R.id.my_recycler_view, 2).getAdapter().getItemCount());
        host.page().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        chooseType(R.string.action_genres);
        list = host.pageList(R.id.my_recycler_view, 4);
        // Genres show as a plain list with shuffle hidden, unlike the album grid further down.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(host.page().findViewById(R.id.myLayoutShufle).isShown());
        assertEquals(Arrays.asList("Acoustic 2 songs", "Electronic 2 songs", "Pop 2 songs", "Rock 1 song"), rows(list));
        tap(list, 0);
        list = host.pageList(R.id.my_recycler_view, 2);
        assertEquals("2 songs", AppHost.text(host.page(), R.id.tv_des));
        assertTrue(rows(list).get(0).startsWith("Paper Boats Aria Stone"));
        host.page().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        // Artists: rows; Last.fm (the server stand-in) knows only Kira Vale, the others get the default image.
        chooseType(R.string.action_artist);
        final RecyclerView artists = host.pageList(R.id.my_recycler_view, 3);
        assertFalse(artists.getLayoutManager() instanceof GridLayoutManager);
        // The adapter's private playlists field is read by reflection, so the wait below sees
        // covers that arrive later on the same objects.
        Field field = artists.getAdapter().getClass().getDeclaredField("playlists");
        field.setAccessible(true);
        final List<?> items = (List<?>) field.get(artists.getAdapter());
        // A null cover means no answer yet; an empty string is the default image, as Aria Stone's
        // shows.
        host.waitFor(() -> {
            for (Object o : items) if (((MediaItem) o).getCover() == null) return false;
            return true;
        });
        assertEquals(Arrays.asList("Aria Stone 3 songs", "Kira Vale 2 songs", "Milo Grant 2 songs"), rows(artists));
        assertEquals("", ((MediaItem) items.get(0)).getCover());
        assertTrue(((MediaItem) items.get(1)).getCover().endsWith("/thumb/artist/Kira+Vale-large.png"));

        chooseType(R.string.action_album);
        list = host.pageList(R.id.my_recycler_view, 4);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Blue Horizon 2 songs", "Letters 2 songs", "Night Drive 2 songs", "Quiet Rooms 1 song"), rows(list));
        tap(list, 2);
        list = host.pageList(R.id.my_recycler_view, 2);
        // Unlike tap(), this clicks the row's root view.
        list.getChildAt(0).performClick();
        // the pager shrinking to the album's 2 covers does not move the queue to the second song
        host.idleFor(4000);
        assertEquals("[Neon Rain, Midnight Highway]", PlaybackNotifier.playlist.toString());
        // Index 0 is Neon Rain, the first of the album's two songs.
        assertEquals(0, PlaybackPrefs.getQueueIndex(host.main));
        assertTrue(host.service() != null);
    }

    @Test
    public void offlineSearchListsSectionsHighlightsAndOpensResults() throws Exception {
        host = AppHost.start();
        host.openSideMenuItem(R.id.myMenuItemMusic);
        host.page().findViewById(R.id.myButtonSearch).performClick();
        host.idle();
        SearchView search = (SearchView) host.page().findViewById(R.id.searchView);
        // Passing false does not submit the query; results follow from typing alone.
        search.setQuery("ra", false);
        RecyclerView list = host.pageList(R.id.myRecycleView, 6);
        // Six rows: two section headers and four matches for "ra".
        assertEquals(Arrays.asList("Songs", "Neon Rain Kira Vale", "Rain on Glass Milo Grant", "Artists", "Kira Vale", "Milo Grant"), rows(list));
        Spanned title = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Only the matched part, the leading "Ra" of "Rain on Glass", carries the colour span.
        assertEquals("Ra", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals(0xFD7C08, spans[0].getForegroundColor() & 0xFFFFFF);

        // Row 4 is the artist Kira Vale, which opens her 2 songs.
        tap(list, 4);
        RecyclerView songs = host.pageList(R.id.my_recycler_view, 2);
        assertTrue(rows(songs).get(0).startsWith("Neon Rain Kira Vale"));
        host.page().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        // The search view is looked up again on the page shown after going back.
        search = (SearchView) host.page().findViewById(R.id.searchView);
        search.setQuery("night", false);
        list = host.pageList(R.id.myRecycleView, 4);
        assertEquals(Arrays.asList("Songs", "Midnight Highway Kira Vale", "Albums", "Night Drive Kira Vale"), rows(list));
        // "\u0130" lower-cased is two characters: the match is still cut from the title itself
        search.setQuery("mir", false);
        list = host.pageList(R.id.myRecycleView, 2);
        assertEquals(Arrays.asList("Songs", "Open Road to \u0130zmir Milo Grant"), rows(list));
        search.setQuery("", false);
        host.idle();
        // An empty query leaves the results list with no items.
        assertEquals(0, list.getAdapter().getItemCount());

        // A tapped song plays on its own and the search closes.
        search.setQuery("ra", false);
        list = host.pageList(R.id.myRecycleView, 6);
        // Row 2 is again "Rain on Glass"; a back-stack depth of 0 shows the search has closed.
        tap(list, 2);
        assertEquals("[Rain on Glass]", PlaybackNotifier.playlist.toString());
        assertTrue(host.service() != null);
        assertEquals(0, host.main.backStackDepth);
    }

    @Test
    public void emptyLibraryShowsTheEmptyMessage() throws Exception {
        // The library is chosen before start, so the app sees an empty one from launch.
        AppHost.library("");
        host = AppHost.start();
        host.openSideMenuItem(R.id.myMenuItemMusic);
        host.waitFor(() -> AppHost.texts(host.main).contains("No songs here yet"));
        assertFalse(host.page().findViewById(R.id.myLayoutShufle).isShown());
        chooseType(R.string.action_album);
        host.waitFor(() -> AppHost.texts(host.main).contains("No songs here yet"));
        // The album type is empty too, with no grid items.
        assertEquals(0, ((RecyclerView) host.page().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }
}
