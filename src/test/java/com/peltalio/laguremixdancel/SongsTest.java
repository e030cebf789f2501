/*
 * Tests song actions, playlists, the Favourites, Most played and Newly added pages, and the two
 * stores behind them, FavouriteDatabase and PlayStatsStore. setUp describes three songs, A, B and
 * C, in a JSON library and writes a one-byte file for each into the library folder, so that
 * deletes have real files to remove. Some tests work through the UI, opening side-menu pages and
 * popup menus and waiting for lists to fill; others call MainActivity methods or the stores
 * directly and check what they keep. tearDown stops the host and clears the media.library system
 * property.
 */
package com.peltalio.laguremixdancel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.detail.DetailFragment;
import com.peltalio.laguremixdancel.fragment.PlaylistFragment;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8-10: song actions, playlists, the Favourites / Most played / Newly added pages. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    private AppHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // a library of three real files (newest first on Newly added: C, B, A), so that deletes work
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // i = 0, 1, 2 gives A, B, C; date_added is i, so C is the newest.
            String name = "ABC".substring(i, i + 1);
            json.append(i > 0 ? "," : "").append("{\"title\": \"Song ").append(name).append("\", \"artist\": \"Artist\", \"album\": \"Al")
                    .append(name).append("\", \"duration\": 1000, \"date_added\": ").append(i).append(", \"path\": \"").append(name).append(".mp3\"}");
        }
        dir = AppHost.library(json.toString());
        // Splitting on the empty pattern gives "A", "B" and "C" with no leading empty string.
        for (String name : "ABC".split("")) {
            Files.write(new File(dir, name + ".mp3").toPath(), new byte[]{1});
        }
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("media.library");
    }

    /** Opens a page from the side menu; its list once it holds the given number of songs. */
    private RecyclerView openPage(int menuItem, int songs) throws Exception {
        host.openSideMenuItem(menuItem);
        return host.pageList(R.id.my_recycler_view, songs);
    }

    private View row(RecyclerView list, int position) {
        // Idling first lets pending binds run; otherwise the row may not have a view holder yet.
        host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void typeAndOk(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.myEditTextName)).setText(text);
        dialog.findViewById(R.id.myButtonOk).performClick();
        // 400 ms gives the dialog's save and the reload after it time to finish.
        host.idleFor(400);
    }

    private List<String> titles(List<TrackDetails> songs) {
        String[] titles = new String[songs.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = songs.get(i).getTitle();
        return Arrays.asList(titles);
    }

    @Test
    public void songMenuQueuesAddsToANewPlaylistAndDeletesAfterConfirming() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);

        // Row 0 on Newly added is Song C. Adding it to an empty queue makes the queue just [Song
        // C] and starts playing.
        host.chooseFromPopupMenu(row(list, 0).findViewById(R.id.mySongMore), R.string.song_add_to_queue);
        assertEquals(Arrays.asList("Song C"), titles(PlaybackNotifier.playlist));
        assertTrue(PlaybackPrefs.isPlaying(host.main));

        host.chooseFromPopupMenu(row(list, 1).findViewById(R.id.mySongMore), R.string.action_song_add_to_playlist);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.myListViewPlaylists)).performItemClick(null, 0, 0);
        typeAndOk("Road");
        Song road = PlayStatsStore.getInstance(host.main).getPlaylists().get(0);
        assertEquals("Road", road.name);
        assertEquals(Arrays.asList("Song B"), titles(PlayStatsStore.getInstance(host.main).getPlaylistSongs(road.id)));

        // Row 2 is Song A. Its file stays until the dialog is confirmed, and the list then drops
        // to two rows.
        host.chooseFromPopupMenu(row(list, 2).findViewById(R.id.mySongMore), R.string.song_delete);
        assertTrue(new File(dir, "A.mp3").exists());
        confirm();
        assertFalse(new File(dir, "A.mp3").exists());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void playlistIsCreatedFilledFromTheLibraryRenamedAndDeleted() throws Exception {
        // The page starts with no playlists. After "Mix" is added, its row reads "0 songs", and
        // tapping it opens the playlist's detail page.
        RecyclerView list = openPage(R.id.myMenuItemPlaylist, 0);
        host.main.findViewById(R.id.myButtonAddPlaylist).performClick();
        typeAndOk("Mix");
        host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("0 songs", AppHost.text(row(list, 0), R.id.songs));
        row(list, 0).performClick();
        host.idleFor(400);
        DetailFragment detail = (DetailFragment) host.pageFragment();
        View action = detail.getView().findViewById(R.id.myButtonAction);

        host.chooseFromPopupMenu(action, R.string.action_add_songs);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.myListViewSongs)).setItemChecked(0, true);
        ((ListView) picker.findViewById(R.id.myListViewSongs)).setItemChecked(2, true);
        picker.findViewById(R.id.myButtonOk).performClick();
        host.waitFor(() -> detail.songs.size() == 2);
        assertEquals(Arrays.asList("Song A", "Song C"), titles(detail.songs));

        host.chooseFromPopupMenu(action, R.string.action_edit_playlist);
        typeAndOk("Evening");
        assertEquals("Evening", AppHost.text(detail.getView(), R.id.myTextViewTitle));

        // Deleting the playlist returns to the playlist page, which must then be empty in both the
        // list and the store.
        host.chooseFromPopupMenu(action, R.string.action_add_delete_playlist);
        confirm();
        host.waitFor(() -> host.pageFragment() instanceof PlaylistFragment && list.getAdapter().getItemCount() == 0);
        assertTrue(PlayStatsStore.getInstance(host.main).getPlaylists().isEmpty());
    }

    @Test
    @Config(qualifiers = "w300dp") // narrower than a column of Favourites
    public void favouritesAndMostPlayedShowWhatWasMarkedAndPlayed() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);
        // The count uses "songs" for three here and "song" for one on Favourites.
        assertEquals("Play all (3 songs)", AppHost.text(host.page(), R.id.myTextViewPlayAll));
        // Tapping row 1 queues all three songs with Song B as the current one.
        row(list, 1).performClick();
        host.idleFor(500);
        assertEquals(3, PlaybackNotifier.playlist.size());
        assertEquals("Song B", PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(host.main)).getTitle());
        host.main.findViewById(R.id.myImageViewFavourite).performClick();
        // played again from My Music, whose copy of it comes unmarked from the media database, it stays a favourite
        row(openPage(R.id.myMenuItemMusic, 3), 1).performClick();
        host.idleFor(500);
        assertEquals(Arrays.asList("Song B"), titles(FavouriteDatabase.getInstance(host.main).getFavourites()));
        list = openPage(R.id.myMenuItemFavourite, 1);
        assertEquals("Play all (1 song)", AppHost.text(host.page(), R.id.myTextViewPlayAll));
        // taken off Favourites, it stays on Most played
        host.chooseFromPopupMenu(row(list, 0).findViewById(R.id.mySongMore), R.string.song_remove_favourite);
        assertTrue(FavouriteDatabase.getInstance(host.main).getFavourites().isEmpty());
        list = openPage(R.id.myMenuItemMostPlayed, 1);
        assertEquals("Song B", AppHost.text(row(list, 0), R.id.mySongTitle));
        // Shuffle on Most played replaces the queue with that page's single song and stores
        // shuffle on.
        host.page().findViewById(R.id.myLayoutShufle).performClick();
        host.idle();
        assertEquals(Arrays.asList("Song B"), titles(PlaybackNotifier.playlist));
        assertTrue(PlaybackPrefs.isShuffle(host.main));

        host.chooseFromPopupMenu(row(list, 0).findViewById(R.id.mySongMore), R.string.song_remove_most_played);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(FavouriteDatabase.getInstance(host.main).getMostPlayed().isEmpty());
    }

    @Test
    public void playlistsReloadWhileTheListScrolls() throws Exception {
        for (int i = 0; i < 12; i++) PlayStatsStore.getInstance(host.main).createPlaylist("List " + i);
        RecyclerView list = openPage(R.id.myMenuItemPlaylist, 12);
        // a reload, as when the add dialog closes: a scroll before its answer binds no row that is gone
        ((PlaylistFragment) host.pageFragment()).loadPlaylists();
        list.scrollBy(0, 600);
        host.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    private static TrackDetails song(String id, String thumbnail) {
        TrackDetails song = new TrackDetails();
        song.setItemId(id);
        // The path is built from the id, "/music/1.mp3" for id "1", which removeSong later uses as
        // its key.
        song.setUrl("/music/" + id + ".mp3");
        song.setThumbnail(thumbnail);
        return song;
    }

    @Test
    public void removingAFavouriteOrAMostPlayedKeepsTheRowOnlyWhileItIsStillUsed() {
        FavouriteDatabase db = FavouriteDatabase.getInstance(host.main);
        // Three favourites: "1" is also given 5000 ms of play, "2" has nothing else, and "3" has a
        // recent count of 1.
        TrackDetails played = song("1", ""), unplayed = song("2", ""), recent = song("3", "");
        played.setFavourite(true);
        unplayed.setFavourite(true);
        recent.setFavourite(true);
        recent.setRecentCount(1);
        db.save(played);
        db.save(unplayed);
        db.save(recent);
        PlayStatsStore.getInstance(host.main).addPlayDuration(5000, "1");

        host.main.removeFavourite(played, 0);
        host.main.removeFavourite(unplayed, 1);
        host.main.resetSongState(recent);
        // Taking favourite off "1" keeps its row, unmarked, because it was played; "2" has nothing
        // left, so its row is removed. After resetSongState, "3" is still the only favourite, and
        // Most played ends empty.
        assertFalse(db.find(played.getPath()).isFavourite());
        assertNull(db.find(unplayed.getPath()));
        assertTrue(db.find(recent.getPath()).isFavourite());
        assertEquals(Arrays.asList("3"), Arrays.asList(db.getFavourites().get(0).getId()));
        assertTrue(db.getMostPlayed().isEmpty());
    }

    @Test
    public void deletingAFileKeepsTheQueueOnTheSameSongOrWrapsToTheStart() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);
        // Before index 1 is set, the queue is C, B, A.
        row(list, 0).performClick(); // queue C, B, A playing C
        host.idle();
        PlaybackPrefs.setQueueIndex(host.main, 1);
        final List<Integer> removed = new java.util.ArrayList<>();
        // Deleting C, before the current song B, shifts the index from 1 to 0 so that B stays
        // current. Deleting A, the current and last song, wraps to 0. The callback receives 7 and
        // 8, in order.
        host.main.deleteSong(removed::add, PlaybackNotifier.playlist.get(0), 7);
        confirm();
        assertEquals(Arrays.asList("Song B", "Song A"), titles(PlaybackNotifier.playlist));
        assertEquals(0, PlaybackPrefs.getQueueIndex(host.main));
        PlaybackPrefs.setQueueIndex(host.main, 1);
        host.main.deleteSong(removed::add, PlaybackNotifier.playlist.get(1), 8);
        confirm();
        assertEquals(Arrays.asList("Song B"), titles(PlaybackNotifier.playlist));
        assertEquals(0, PlaybackPrefs.getQueueIndex(host.main));
        assertEquals(Arrays.asList(7, 8), removed);
    }

    @Test
    public void playlistCountAndCoverFollowItsSongsAndDeletingItRemovesThem() {
        PlayStatsStore store = PlayStatsStore.getInstance(host.main);
        long id = store.createPlaylist("P");
        // Song "1" has an empty thumbnail, which leaves the cover null. The first song with art
        // sets it, and adding "2" a second time returns false without changing the count.
        assertTrue(store.addSong(id, song("1", "")));
        assertNull(store.getPlaylist(id).thumbnail);
        assertTrue(store.addSong(id, song("2", "/art/2.png")));
        assertTrue(store.addSong(id, song("3", "/art/3.png")));
        assertFalse(store.addSong(id, song("2", "/art/2.png")));
        assertEquals(3, store.getPlaylist(id).playbackCount);
        assertEquals("/art/2.png", store.getPlaylist(id).thumbnail);
        // Songs are removed by path. Removing "2" drops the count to 2 and moves the cover to the
        // next song's art.
        store.removeSong(id, "/music/2.mp3");
        assertEquals(2, store.getPlaylist(id).playbackCount);
        assertEquals("/art/3.png", store.getPlaylist(id).thumbnail);

        // Removing the playlist also removes its songs.
        store.removePlaylist(id);
        assertNull(store.getPlaylist(id));
        assertTrue(store.getPlaylistSongs(id).isEmpty());
    }
}
