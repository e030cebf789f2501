/*
 * Turns media button intents into the playback service's broadcasts and ignores every other
 * intent. A key acts only on its ACTION_DOWN event, since each press delivers a down and an up
 * event and would otherwise act twice. The play/pause toggle and the headset hook read
 * PlaybackPrefs.isPlaying and ask for the opposite state. getReceiverClass gives the class used to
 * register the receiver.
 */
package com.peltalio.laguremixdancel.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

/**
 * Media button receiver registered by MediaPlayService: turns headset and remote control keys into
 * the service's own play, pause, next and previous broadcasts.
 */
public class NotificationBroadcast extends BroadcastReceiver {

    public static Class<?> getReceiverClass() {
        return NotificationBroadcast.class;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlaybackNotifier.sendPlayBroadcast(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                PlaybackNotifier.sendPauseBroadcast(context);
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The toggle sends the opposite of the saved state: when isPlaying is true it asks
                // for false, which pauses.
                PlaybackNotifier.sendPlayStateBroadcast(context, !PlaybackPrefs.isPlaying(context));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlaybackNotifier.sendNextBroadcast(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlaybackNotifier.sendPreviousBroadcast(context);
                // Any other key code is ignored.
                break;
        }
    }
}
