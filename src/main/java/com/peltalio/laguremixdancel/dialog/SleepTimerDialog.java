/*
 * Seek bar progress p stands for p + 1 minutes, so the bar's lowest position means 1 minute. Start
 * saves the minutes and the clock hour and minute when the timer ends in PlaybackPrefs, turns the
 * alarm setting on, and schedules pauseIntent for that many minutes from now. Off resets those
 * preferences and cancels the same PendingIntent. Both paths build their intent through
 * pauseIntent, which is what lets the cancel match the scheduled alarm.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import java.util.Calendar;

/**
 * Sleep timer: after the chosen minutes an alarm sends the service's pause broadcast with ALARM set,
 * which pauses playback while the alarm setting is on. "Off" clears the timer.
 */
public class SleepTimerDialog extends Dialog {

    private final Activity activity;
    private final SeekBar minutesBar;
    private final TextView minutesView;

    public SleepTimerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sleep_timer);
        minutesView = (TextView) findViewById(R.id.sleepTimerMinutes);
        minutesBar = (SeekBar) findViewById(R.id.sleepTimerSeekBar);
        minutesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showMinutes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.sleepTimerStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding 1 turns the progress into minutes.
                start(minutesBar.getProgress() + 1);
                dismiss();
            }
        });
        findViewById(R.id.sleepTimerOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackPrefs.setAlarmEnabled(getContext(), false);
                // An hour and minute of -1 mean that no end time is set.
                PlaybackPrefs.setAlarmHour(getContext(), -1);
                PlaybackPrefs.setAlarmMinute(getContext(), -1);
                // cancel finds the alarm by an equal PendingIntent: same action and request code,
                // with extras not taken into account.
                alarmManager().cancel(pauseIntent());
                MessageHelper.getInstance(getContext()).show(getContext().getString(R.string.sleep_timer_off));
                dismiss();
            }
        });
        reset();
    }

    /**
     * Shows the last chosen minutes again.
     */
    public void reset() {
        // Stored minutes below 1 are raised to 1; a stored 0 gives progress 0 (1 minute), and a
        // stored 30 gives progress 29.
        minutesBar.setProgress(Math.max(PlaybackPrefs.getTimerMinutes(getContext()), 1) - 1);
        showMinutes();
    }

    private void showMinutes() {
        // The label always shows progress + 1, matching the minutes that start would use.
        minutesView.setText(getContext().getString(R.string.sleep_timer_minutes, minutesBar.getProgress() + 1));
    }

    private void start(int minutes) {
        Calendar at = Calendar.getInstance();
        // Calendar rolls past midnight, so 23:50 plus 15 minutes stores hour 0 and minute 5.
        at.add(Calendar.MINUTE, minutes);
        PlaybackPrefs.setTimerMinutes(getContext(), minutes);
        PlaybackPrefs.setAlarmEnabled(getContext(), true);
        PlaybackPrefs.setAlarmHour(getContext(), at.get(Calendar.HOUR_OF_DAY));
        PlaybackPrefs.setAlarmMinute(getContext(), at.get(Calendar.MINUTE));
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // minutes * 60000L is computed as a long, so 45 minutes is 2,700,000 ms from now.
        alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60000L, pauseIntent());
        MessageHelper.getInstance(getContext()).show(getContext().getString(R.string.sleep_timer_set, minutes));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent pauseIntent() {
        Intent intent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PAUSE");
        intent.putExtra("ALARM", true);
        // Request code 1 together with the action identifies this alarm; FLAG_UPDATE_CURRENT
        // reuses an existing matching PendingIntent and replaces its extras.
        return PendingIntent.getBroadcast(activity.getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
