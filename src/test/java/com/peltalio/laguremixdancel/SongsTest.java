package com.peltalio.laguremixdancel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: song actions, playlists, the Favourites / Most played / Newly added pages. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    private AppHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // a library of three real files (newest first on Newly added: C, B, A), so that deletes work
        dir = Files.createTempDirectory("songs").toFile();
        StringBuilder json = new StringBuilder("{\"songs\": [");
        for (int i = 0; i < 3; i++) {
            String name = "ABC".substring(i, i + 1);
            Files.write(new File(dir, name + ".mp3").toPath(), new byte[]{1});
            json.append(i > 0 ? "," : "").append("{\"title\": \"Song ").append(name).append("\", \"artist\": \"Artist\", \"album\": \"Al")
                    .append(name).append("\", \"duration\": 1000, \"date_added\": ").append(i).append(", \"path\": \"").append(name).append(".mp3\"}");
        }
        Files.write(new File(dir, "library.json").toPath(), json.append("]}").toString().getBytes());
        System.setProperty("media.library", new File(dir, "library.json").getPath());
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("media.library");
    }

    /** Opens a page from the side menu; its list once it holds the given number of songs. */
    private RecyclerView openPage(int menuItem, int songs) throws Exception {
        host.main.findViewById(menuItem).findViewById(R.id.myLayoutMenuItem).performClick();
        host.idleFor(400);
        RecyclerView list = (RecyclerView) host.main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.my_recycler_view);
        host.waitFor(() -> list.getAdapter().getItemCount() == songs);
        return list;
    }

    private View row(RecyclerView list, int position) {
        host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the anchor, then the item of the popup menu that it opens. */
    private void choose(View anchor, int title) {
        anchor.performClick();
        host.idle();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(host.main.getString(title))) {
                menu.performItemClick(null, i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + host.main.getString(title));
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void typeAndOk(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.myEditTextName)).setText(text);
        dialog.findViewById(R.id.myButtonOk).performClick();
        host.idleFor(400);
    }

    private Fragment page() {
        return host.main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> titles(List<TrackDetails> songs) {
        String[] titles = new String[songs.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = songs.get(i).getTitle();
        return Arrays.asList(titles);
    }

    @Test
    public void songMenuQueuesAddsToANewPlaylistAndDeletesAfterConfirming() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);

        choose(row(list, 0).findViewById(R.id.mySongMore), R.string.song_add_to_queue);
        assertEquals(Arrays.asList("Song C"), titles(PlaybackNotifier.playlist));
        assertTrue(PlaybackPrefs.isPlaying(host.main));

        choose(row(list, 1).findViewById(R.id.mySongMore), R.string.action_song_add_to_playlist);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.myListViewPlaylists)).performItemClick(null, 0, 0);
        typeAndOk("Road");
        Song road = PlayStatsStore.getInstance(host.main).getPlaylists().get(0);
        assertEquals("Road", road.name);
        assertEquals(Arrays.asList("Song B"), titles(PlayStatsStore.getInstance(host.main).getPlaylistSongs(road.length)));

        choose(row(list, 2).findViewById(R.id.mySongMore), R.string.song_delete);
        assertTrue(new File(dir, "A.mp3").exists());
        confirm();
        assertFalse(new File(dir, "A.mp3").exists());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void playlistIsCreatedFilledFromTheLibraryRenamedAndDeleted() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemPlaylist, 0);
        host.main.findViewById(R.id.myButtonAddPlaylist).performClick();
        typeAndOk("Mix");
        host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("0 songs", text(row(list, 0), R.id.songs));
        row(list, 0).performClick();
        host.idleFor(400);
        DetailFragment detail = (DetailFragment) page();
        View action = detail.getView().findViewById(R.id.myButtonAction);

        choose(action, R.string.action_add_songs);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.myListViewSongs)).setItemChecked(0, true);
        ((ListView) picker.findViewById(R.id.myListViewSongs)).setItemChecked(2, true);
        picker.findViewById(R.id.myButtonOk).performClick();
        host.waitFor(() -> detail.songs.size() == 2);
        assertEquals(Arrays.asList("Song A", "Song C"), titles(detail.songs));

        choose(action, R.string.action_edit_playlist);
        typeAndOk("Evening");
        assertEquals("Evening", text(detail.getView(), R.id.myTextViewTitle));

        choose(action, R.string.action_add_delete_playlist);
        confirm();
        host.waitFor(() -> page() instanceof PlaylistFragment && list.getAdapter().getItemCount() == 0);
        assertTrue(PlayStatsStore.getInstance(host.main).getPlaylists().isEmpty());
    }

    @Test
    public void favouritesAndMostPlayedShowWhatWasMarkedAndPlayed() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);
        assertEquals("Play all (3 songs)", text(page().getView(), R.id.myTextViewPlayAll));
        row(list, 1).performClick();
        host.idleFor(500);
        assertEquals(3, PlaybackNotifier.playlist.size());
        assertEquals("Song B", PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(host.main)).getTitle());
        host.main.findViewById(R.id.myImageViewFavourite).performClick();

        list = openPage(R.id.myMenuItemFavourite, 1);
        assertEquals("Play all (1 song)", text(page().getView(), R.id.myTextViewPlayAll));
        list = openPage(R.id.myMenuItemMostPlayed, 1);
        assertEquals("Song B", text(row(list, 0), R.id.mySongTitle));
        page().getView().findViewById(R.id.myLayoutShufle).performClick();
        host.idle();
        assertEquals(Arrays.asList("Song B"), titles(PlaybackNotifier.playlist));
        assertTrue(PlaybackPrefs.isShuffle(host.main));

        choose(row(list, 0).findViewById(R.id.mySongMore), R.string.song_remove_most_played);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(FavouriteDatabase.getInstance(host.main).getMostPlayed().isEmpty());
    }

    private static TrackDetails song(String id, String thumbnail) {
        TrackDetails song = new TrackDetails();
        song.setItemId(id);
        song.setUrl("/music/" + id + ".mp3");
        song.setThumbnail(thumbnail);
        return song;
    }

    @Test
    public void removingAFavouriteOrAMostPlayedKeepsTheRowOnlyWhileItIsStillUsed() {
        FavouriteDatabase db = FavouriteDatabase.getInstance(host.main);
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
        assertFalse(db.find(played.getPath()).isFavourite());
        assertNull(db.find(unplayed.getPath()));
        assertTrue(db.find(recent.getPath()).isFavourite());
        assertEquals(Arrays.asList("3"), Arrays.asList(db.getFavourites().get(0).getId()));
        assertTrue(db.getMostPlayed().isEmpty());
    }

    @Test
    public void deletingAFileKeepsTheQueueOnTheSameSongOrWrapsToTheStart() throws Exception {
        RecyclerView list = openPage(R.id.myMenuItemNewAdded, 3);
        row(list, 0).performClick(); // queue C, B, A playing C
        host.idle();
        PlaybackPrefs.setQueueIndex(host.main, 1);
        final List<Integer> removed = new java.util.ArrayList<>();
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
        assertTrue(store.addSong(id, song("1", "")));
        assertNull(store.getPlaylist(id).thumbnail);
        assertTrue(store.addSong(id, song("2", "/art/2.png")));
        assertTrue(store.addSong(id, song("3", "/art/3.png")));
        assertFalse(store.addSong(id, song("2", "/art/2.png")));
        assertEquals(3, store.getPlaylist(id).playbackCount);
        assertEquals("/art/2.png", store.getPlaylist(id).thumbnail);
        store.removeSong(id, "/music/2.mp3");
        assertEquals(2, store.getPlaylist(id).playbackCount);
        assertEquals("/art/3.png", store.getPlaylist(id).thumbnail);

        store.removePlaylist(id);
        assertNull(store.getPlaylist(id));
        assertTrue(store.getPlaylistSongs(id).isEmpty());
    }
}
