/*
 * Robolectric tests drive the music player through its views, broadcasts and a media-button
 * intent, then check three things: the queue position stored in PlaybackPrefs, the MediaPlayer
 * read by reflection from MediaPlayService, and the text shown in the player and in its foreground
 * notification. setUp clears the static PlaybackNotifier.playlist and starts a fresh AppHost. It
 * also copies everything printed to System.out into a buffer, so tests can search it for the lines
 * the app prints when the server counts a favourite or a play. Helpers either tap a view and
 * advance the clock, or fill the queue and call updatePlayback directly.
 */
package com.peltalio.laguremixdancel;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.reciever.NotificationBroadcast;
import com.peltalio.laguremixdancel.service.MediaPlayService;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the player, and the queue rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AppHost host;
    /**
     * Receives a copy of every byte written to System.out during a test. Assertions search it for
     * count lines that name a track id.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The real System.out. The wrapper still forwards to it, and tearDown puts it back; without
     * that, later test classes would keep writing into this buffer.
     */
    private final PrintStream out = System.out;

    @Before
    public void setUp() throws Exception {
        // The queue is static, so a queue left by an earlier test would otherwise carry into this
        // one.
        PlaybackNotifier.playlist = null;
        // Each write goes to the real stream first and then into log, so output still reaches the
        // console while it is being captured.
        System.setOut(new PrintStream(out) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                log.write(b, off, len);
            }
        });
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        System.setOut(out);
        host.stop();
    }

    /**
     * Advancing the clock by 1000 ms lets the click's broadcasts and service work run before the
     * caller asserts.
     */
    private void click(int id) {
        host.main.findViewById(id).performClick();
        host.idleFor(1000);
    }

    /**
     * Reads the stored position rather than asking the service, so it still answers after the
     * service has stopped.
     */
    private int index() {
        return PlaybackPrefs.getQueueIndex(host.main);
    }

    /**
     * The service keeps its player in a private field named "player"; renaming that field makes
     * this throw NoSuchFieldException. It also needs host.service() to be non-null, that is, the
     * service must be running.
     */
    private MediaPlayer player() throws Exception {
        Field f = MediaPlayService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(host.service());
    }

    /** The panel slides while the window is drawn: draw it until the slide is over. */
    private void settle() {
        // Twenty rounds of 100 ms give the slide two seconds of drawn frames.
        for (int i = 0; i < 20; i++) {
            AppHost.drawWindow(host.main);
            host.idleFor(100);
        }
    }

    /**
     * Looks the id up only inside the myMusicPlayer layout, so a view with the same id elsewhere
     * on the screen is not read.
     */
    private String shown(int id) {
        return AppHost.text(host.main.findViewById(R.id.myMusicPlayer), id);
    }

    @Test
    public void topCoverPlaysQueueWithNotificationHeartAndCounts() throws Exception {
        final ViewPager covers = (ViewPager) host.main.findViewById(R.id.myViewPageCover);
        // getChildAt(0) below is null until the pager has both adapter items and an attached page
        // view.
        host.waitFor(() -> covers.getAdapter() != null && covers.getAdapter().getCount() > 0 && covers.getChildCount() > 0);
        covers.getChildAt(0).performClick();
        host.idleFor(1000);
        // Later checks count from this start: next must give first + 1, and the end of that track
        // first + 2. The queue therefore needs at least three songs from here on.
        int first = index();
        TrackDetails track = PlaybackNotifier.playlist.get(first);
        assertTrue(player().isPlaying());
        assertEquals(track.getTitle(), shown(R.id.myTextViewTitle));
        settle();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, host.main.slidingPanel.getPanelState());
        Notification n = shadowOf(host.service()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a real view so its song name can be read
        // like any other text.
        View note = n.contentView.apply(host.main, null);
        assertEquals(track.getTitle(), AppHost.text(note, R.id.textSongName));

        // the heart, then next within 2 s: after 2 s the server counts the hearted song
        click(R.id.myImageViewFavourite);
        click(R.id.myImageButtonNext);
        assertEquals(first + 1, index());
        assertTrue(player().isPlaying());
        TrackDetails second = PlaybackNotifier.playlist.get(first + 1);
        assertEquals(second.getTitle(), shown(R.id.myTextViewTitle));
        // The heart click and the next click each idle 1000 ms. With these 500 ms, 2.5 s have
        // passed since the heart, which is past the 2 s delay.
        host.idleFor(500);
        host.waitFor(() -> log.toString().contains("favoritings_count on track " + track.getItemId()));
        // Only the hearted song may be counted; the song that is now playing was never hearted.
        assertFalse(log.toString().contains("favoritings_count on track " + second.getItemId()));

        // the seek bar and times follow playback
        host.idleFor(3000);
        // The bar must have moved at least as far as the 3000 ms just idled.
        assertTrue(((android.widget.SeekBar) host.main.findViewById(R.id.mySeekBar)).getProgress() >= 3000);

        // the end of the track plays the one after it, and the server counts the play
        endOfTrack();
        host.waitFor(() -> log.toString().contains("playback_count on track " + second.getItemId()));
        assertEquals(first + 2, index());
        assertTrue(player().isPlaying());

        // pause from the player's button
        click(R.id.myTogglePlaying);
        // Both the player and the stored flag must report the pause, because other screens read
        // the flag.
        assertFalse(player().isPlaying());
        assertFalse(PlaybackPrefs.isPlaying(host.main));
    }

    /** A queue of n songs, started at the given index the way the song lists start it. */
    private void play(int n, int index) {
        // Titles "Song 0", "Song 1" and so on, with ids built from "90" plus the index, let tests
        // name a song by its position.
        for (int i = 0; i < n; i++) {
            TrackDetails t = new TrackDetails();
            t.setTitle("Song " + i);
            t.setArtist("Artist");
            t.setUrl("http://127.0.0.1:1/stream/" + i);
            t.setItemId("90" + i);
            PlaybackNotifier.playlist.add(t);
        }
        // The index is stored before updatePlayback, which starts playing from the stored
        // position.
        PlaybackPrefs.setQueueIndex(host.main, index);
        host.main.updatePlayback();
        host.idleFor(1000);
    }

    private void endOfTrack() {
        // Seeks 1500 ms before AppHost.TRACK_MILLIS and then idles 3000 ms, so playback runs past
        // the end with 1500 ms to spare.
        PlaybackNotifier.sendSeekBroadcast(host.main, AppHost.TRACK_MILLIS - 1500);
        host.idleFor(3000);
    }

    @Test
    public void nextAndPreviousWrapOrShuffle() throws Exception {
        // Starting on the last of three songs: next wraps 2 to 0, and previous from 0 wraps back
        // to 2.
        play(3, 2);
        click(R.id.myImageButtonNext);
        assertEquals(0, index());
        click(R.id.myImageButtonPrev);
        assertEquals(2, index());
        assertEquals("Song 2", shown(R.id.myTextViewTitle));
        // the notification's and the media buttons' next/previous go through the service
        PlaybackNotifier.sendNextBroadcast(host.main);
        host.idleFor(1000);
        assertEquals(0, index());
        // A KEYCODE_MEDIA_PREVIOUS down event sent straight to NotificationBroadcast must step
        // back from 0 to 2, just as the on-screen button does.
        host.main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(host.main, NotificationBroadcast.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        host.idleFor(1000);
        assertEquals(2, index());
        assertTrue(player().isPlaying());
        click(R.id.myToggleShuffle);
        assertTrue(PlaybackPrefs.isShuffle(host.main));
        // With shuffle on, four alternating next and previous presses must each land on a
        // different index that is still in range 0 to 2, even though the queue holds only three
        // songs.
        for (int i = 0; i < 4; i++) {
            int before = index();
            click(i % 2 == 0 ? R.id.myImageButtonNext : R.id.myImageButtonPrev);
            assertNotEquals(before, index());
            assertTrue(index() >= 0 && index() < 3);
        }
    }

    @Test
    public void repeatModesAtTheEndOfATrackAndOfTheQueue() throws Exception {
        // In the default repeat mode, track 1 ends and track 2 plays. When track 2, the last,
        // ends, the index stays on 2 and playback stops.
        play(3, 1);
        endOfTrack();
        assertEquals(2, index());
        endOfTrack();
        assertEquals(2, index());
        assertFalse(player().isPlaying());
        assertFalse(PlaybackPrefs.isPlaying(host.main));

        // One press stores mode 1, in which the queue wraps. updatePlayback restarts the stopped
        // player, and then the end of the last track goes to index 0.
        click(R.id.myRepeatButton);
        assertEquals(1, PlaybackPrefs.getRepeatMode(host.main));
        host.main.updatePlayback();
        host.idleFor(1000);
        endOfTrack();
        assertEquals(0, index());
        assertTrue(player().isPlaying());

        // Mode 2 replays the same track: the index stays 0, and the position restarts below 5000
        // ms instead of carrying on.
        click(R.id.myRepeatButton);
        assertEquals(2, PlaybackPrefs.getRepeatMode(host.main));
        endOfTrack();
        assertEquals(0, index());
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 5000);
    }

    @Test
    public void removingASongBeforeAtAndAfterTheCurrentOne() throws Exception {
        // Queue Song 0 to Song 4 at index 2. Removing Song 0 shifts the index to 1 on the same
        // song. Removing Song 4, which comes after the current song, leaves index 1 and three
        // songs. Removing the current song puts Song 3 at index 1 and plays it. Removing Song 3
        // from [Song 1, Song 3] leaves index 0. q must be the very list that removeSong changes.
        play(5, 2);
        List<TrackDetails> q = PlaybackNotifier.playlist;
        TrackDetails current = q.get(2);
        host.main.removeSong(q.get(0));
        assertEquals(1, index());
        assertSame(current, q.get(index()));
        host.main.removeSong(q.get(3));
        assertEquals(1, index());
        assertEquals(3, q.size());
        TrackDetails follower = q.get(2);
        host.main.removeSong(current);
        host.idleFor(1000);
        assertEquals(1, index());
        assertSame(follower, q.get(1));
        assertEquals("Song 3", shown(R.id.myTextViewTitle));
        assertTrue(player().isPlaying());
        host.main.removeSong(follower);
        assertEquals(0, index());
        assertEquals(1, q.size());
    }

    @Test
    public void outOfRangeIndexStopsTheServiceAndSeekWorksOnlyWhilePlaying() throws Exception {
        play(3, 0);
        // While the player is playing, a seek broadcast to 60000 ms moves it; once paused, a seek
        // to 150000 ms must leave the position where it was.
        PlaybackNotifier.sendSeekBroadcast(host.main, 60000);
        host.idleFor(500);
        assertTrue(player().getCurrentPosition() >= 60000);
        click(R.id.myTogglePlaying);
        int paused = player().getCurrentPosition();
        PlaybackNotifier.sendSeekBroadcast(host.main, 150000);
        host.idleFor(500);
        assertEquals(paused, player().getCurrentPosition());

        // Index 3 in a queue of three songs is one past the end. The play broadcast must stop the
        // service, hide the player panel and drop the phone-state listener.
        PlaybackPrefs.setQueueIndex(host.main, 3);
        PlaybackNotifier.sendPlayBroadcast(host.main);
        host.idleFor(1000);
        assertNull(host.service());
        assertNotEquals(View.VISIBLE, host.main.findViewById(R.id.dragView).getVisibility());
        // the stopped service no longer listens to calls
        TelephonyManager phone = (TelephonyManager) host.main.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }
}
