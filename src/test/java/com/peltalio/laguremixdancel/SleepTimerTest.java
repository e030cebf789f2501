/*
 * Starts playback from the first top cover, then drives the sleep timer dialog from the page's
 * action menu and watches the stored playing flag as the clock is advanced. Auto-scheduled alarms
 * are turned on before the app starts, so scheduled alarms fire while idling. A timer followed by
 * Off still plays after 70 s. A one-minute timer still plays at 50 s and has paused by 65 s, while
 * the service keeps running.
 */
package com.peltalio.laguremixdancel;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** Job 11: the sleep timer pauses playback when the chosen minutes are up; "Off" cancels it. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** The page's menu, "Sleep timer", then the dialog with the given minutes and button. */
    private void sleepTimer(int minutes, int button) {
        host.chooseFromPopupMenu(host.main.findViewById(R.id.myButtonAction), R.string.action_sleep_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.sleepTimerSeekBar)).setProgress(minutes - 1);
        dialog.findViewById(button).performClick();
        host.idle();
    }

    @Test
    public void playbackPausesWhenTheMinutesAreUp() throws Exception {
        // Must be set before AppHost.start so that alarms the app schedules fire as the clock
        // moves.
        ShadowAlarmManager.setAutoSchedule(true);
        host = AppHost.start();
        final ViewPager covers = (ViewPager) host.main.findViewById(R.id.myViewPageCover);
        host.waitFor(() -> covers.getAdapter() != null && covers.getChildCount() > 0);
        covers.getChildAt(0).performClick();
        host.idleFor(1000);
        assertTrue(PlaybackPrefs.isPlaying(host.main));

        sleepTimer(1, R.id.sleepTimerStart);
        sleepTimer(1, R.id.sleepTimerOff);
        host.idleFor(70000);
        assertTrue(PlaybackPrefs.isPlaying(host.main));

        sleepTimer(1, R.id.sleepTimerStart);
        host.idleFor(50000);
        assertTrue(PlaybackPrefs.isPlaying(host.main));
        host.idleFor(15000);
        assertFalse(PlaybackPrefs.isPlaying(host.main));
        assertNotNull(host.service());
    }
}
