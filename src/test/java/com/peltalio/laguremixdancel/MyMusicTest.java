package com.peltalio.laguremixdancel;

import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.model.MediaItem;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: My Music and its offline search, over the media database stand-in (stubs/media/library.json). */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    private AppHost host;

    @After
    public void tearDown() {
        System.clearProperty("media.library");
        if (host != null) host.stop();
    }

    private View top() {
        Fragment f = host.main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f.getView();
    }

    private RecyclerView list(int id, int rows) throws Exception {
        final RecyclerView list = (RecyclerView) top().findViewById(id);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /** The texts of the list's rows, one string a row. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", texts(list.getChildAt(i), new ArrayList<String>())));
        }
        return rows;
    }

    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private void openMyMusic() throws Exception {
        host.main.findViewById(R.id.myMenuItemMusic).findViewById(R.id.myLayoutMenuItem).performClick();
        host.idleFor(500);
    }

    /** Taps the title and then the index-th entry of the type menu (album, artist, songs, genres, composer). */
    private void chooseType(int index) throws Exception {
        top().findViewById(R.id.myTitleLayout).performClick();
        host.idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(index), index, menu.getItemIdAtPosition(index));
        host.idleFor(100);
    }

    private void tap(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.cardView).performClick();
        host.idleFor(500);
    }

    @Test
    public void myMusicListsEachTypeAndPlaysAnAlbum() throws Exception {
        host = AppHost.start();
        openMyMusic();
        RecyclerView list = list(R.id.my_recycler_view, 7);
        assertEquals("Play all (24:45)", ((TextView) top().findViewById(R.id.myTextViewPlayAll)).getText().toString());
        assertTrue(top().findViewById(R.id.myLayoutShufle).isShown());

        chooseType(3);
        list = list(R.id.my_recycler_view, 4);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(top().findViewById(R.id.myLayoutShufle).isShown());
        assertEquals(Arrays.asList("Acoustic 2 songs", "Electronic 2 songs", "Pop 2 songs", "Rock 1 song"), rows(list));
        tap(list, 0);
        list = list(R.id.my_recycler_view, 2);
        assertEquals("2 songs", ((TextView) top().findViewById(R.id.tv_des)).getText().toString());
        assertTrue(rows(list).get(0).startsWith("Paper Boats Aria Stone"));
        top().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        // Artists: rows; Last.fm (the server stand-in) knows only Kira Vale, the others get the default image.
        chooseType(1);
        final RecyclerView artists = list(R.id.my_recycler_view, 3);
        assertFalse(artists.getLayoutManager() instanceof GridLayoutManager);
        Field field = artists.getAdapter().getClass().getDeclaredField("playlists");
        field.setAccessible(true);
        final List<?> items = (List<?>) field.get(artists.getAdapter());
        host.waitFor(() -> {
            for (Object o : items) if (((MediaItem) o).getSubtitle() == null) return false;
            return true;
        });
        assertEquals(Arrays.asList("Aria Stone 3 songs", "Kira Vale 2 songs", "Milo Grant 2 songs"), rows(artists));
        assertEquals("", ((MediaItem) items.get(0)).getSubtitle());
        assertTrue(((MediaItem) items.get(1)).getSubtitle().endsWith("/thumb/artist/Kira+Vale-large.png"));

        chooseType(0);
        list = list(R.id.my_recycler_view, 4);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Blue Horizon 2 songs", "Letters 2 songs", "Night Drive 2 songs", "Quiet Rooms 1 song"), rows(list));
        tap(list, 2);
        list = list(R.id.my_recycler_view, 2);
        list.getChildAt(1).performClick();
        host.idleFor(500);
        assertEquals("[Neon Rain, Midnight Highway]", PlaybackNotifier.playlist.toString());
        assertTrue(host.service() != null);
    }

    @Test
    public void offlineSearchListsSectionsHighlightsAndOpensResults() throws Exception {
        host = AppHost.start();
        openMyMusic();
        top().findViewById(R.id.myButtonSearch).performClick();
        host.idle();
        SearchView search = (SearchView) top().findViewById(R.id.searchView);
        search.setQuery("ra", false);
        RecyclerView list = list(R.id.myRecycleView, 6);
        assertEquals(Arrays.asList("Songs", "Neon Rain Kira Vale", "Rain on Glass Milo Grant", "Artists", "Kira Vale", "Milo Grant"), rows(list));
        Spanned title = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Ra", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());
        assertEquals(0xFD7C08, spans[0].getForegroundColor() & 0xFFFFFF);

        tap(list, 4);
        RecyclerView songs = list(R.id.my_recycler_view, 2);
        assertTrue(rows(songs).get(0).startsWith("Neon Rain Kira Vale"));
        top().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        search = (SearchView) top().findViewById(R.id.searchView);
        search.setQuery("night", false);
        list = list(R.id.myRecycleView, 4);
        assertEquals(Arrays.asList("Songs", "Midnight Highway Kira Vale", "Albums", "Night Drive Kira Vale"), rows(list));
        search.setQuery("", false);
        host.idle();
        assertEquals(0, list.getAdapter().getItemCount());

        // A tapped song plays on its own and the search closes.
        search.setQuery("ra", false);
        list = list(R.id.myRecycleView, 6);
        tap(list, 2);
        assertEquals("[Rain on Glass]", PlaybackNotifier.playlist.toString());
        assertTrue(host.service() != null);
        assertEquals(0, host.main.backStackDepth);
    }

    @Test
    public void emptyLibraryShowsTheEmptyMessage() throws Exception {
        File library = File.createTempFile("library", ".json");
        Files.write(library.toPath(), "{\"songs\": []}".getBytes("UTF-8"));
        System.setProperty("media.library", library.getPath());
        host = AppHost.start();
        openMyMusic();
        host.waitFor(() -> AppHost.texts(host.main).contains("No songs here yet"));
        assertFalse(top().findViewById(R.id.myLayoutShufle).isShown());
        chooseType(0);
        host.waitFor(() -> AppHost.texts(host.main).contains("No songs here yet"));
        assertEquals(0, ((RecyclerView) top().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }
}
