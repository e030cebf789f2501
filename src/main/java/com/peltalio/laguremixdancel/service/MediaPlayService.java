/*
 * Plays audio in the background for a queue shared through the static PlaybackNotifier.playlist,
 * with the current index stored through PlaybackPrefs. A start command registers the control
 * receivers, the phone listener and the one-second progress ticker, and an intent with NEW set to
 * true calls playCurrentTrack. playCurrentTrack records the track in the FavouriteDatabase history
 * and passes its URL to playUrl, which prepares the player asynchronously and fetches cover art.
 * MediaPlayer callbacks drive the rest: onPrepared starts the sound, and onCompletion counts the
 * play and lets advanceTrack pick the next index from the repeat and shuffle settings. Position,
 * duration and buffering are kept in static PlaybackNotifier fields that updateProgress writes and
 * that onCompletion and the skip receivers reset. When MediaQueries reports support, a
 * RemoteControlClient mirrors the play state, metadata and artwork.
 */
package com.peltalio.laguremixdancel.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.reciever.NotificationBroadcast;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import garrolix.ads.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as the listener for audio focus and for each MediaPlayer event it
 * implements; initPlayer registers this same object with the player for all of them.
 */
public class MediaPlayService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Set true in onPrepared, and set false when playUrl loads a new source or onError handles an
     * error. resume reads it to choose between starting the loaded source and reloading the track
     * through playCurrentTrack. Because it is static, its value outlives a single service
     * instance.
     */
    public static boolean prepared = false;

    /**
     * Obtained in onCreate and used for media button registration, the remote control client and
     * audio focus requests.
     */
    AudioManager audioManager;

    /**
     * Holds the most recent cover download started by playUrl for a streamed track; each new track
     * replaces the reference.
     */
    CoverDownloadTask coverTask;

    /**
     * Delay in milliseconds between progress ticks, so currentPosition, duration and the action
     * broadcast refresh once per second while playing.
     */
    private static final int SEEKBAR_UPDATE_INTERVAL_MS = 1000;

    /**
     * Returns the display scale factor, which CoverDownloadTask uses to turn 100 density units
     * into pixels. For example, a density of 2.0 gives a 200 by 200 pixel cover.
     */
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * History store used by playCurrentTrack: find and save by track URL, getAll for the capped
     * list, and delete to evict an entry.
     */
    FavouriteDatabase songDao;
    PlayStatsStore repository;

    // headset state: 0 = unplugged, 1 = plugged
    private int headsetState = 1;
    /**
     * Used only by clearNotifications, which cancels the playback notification when a start
     * command arrives or the service is destroyed.
     */
    private NotificationManager notificationManager;

    /**
     * Bitmap passed to each showNotification call. playUrl shows the notification once with the
     * previous track's art and then clears this field, so it stays null until Glide or
     * CoverDownloadTask delivers the new cover.
     */
    private Bitmap albumArt;

    /**
     * Created once in initPlayer and reused for every track through stop and reset. It becomes
     * null only in onDestroy after release, and the null checks in pause, resume and onCompletion
     * fall back to stopPlayback.
     */
    private MediaPlayer player;

    /**
     * Static flag set in onCreate. Every remote control call checks it together with a non-null
     * remoteControl.
     */
    private static boolean remoteSupported = false;
    
    /**
     * Component name of the NotificationBroadcast receiver class, registered with the audio
     * manager for hardware media button events.
     */
    private ComponentName mediaButtonReceiver;
    /**
     * Created once by registerMediaButton. It stays null when remote controls are unsupported or
     * registration threw, which is why each use checks it first.
     */
    private RemoteControlClient remoteControl;

    @Override
    public void onCreate() {
        // These fields must be ready before onStartCommand, which resets the player, registers
        // receivers and clears notifications.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        songDao = FavouriteDatabase.getInstance(this);
        repository = PlayStatsStore.getInstance(this);
        // The player has to exist before any start command, because onStartCommand calls
        // player.reset unconditionally.
        initPlayer();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Evaluated once per service creation; registerMediaButton and each remote state update
        // depend on it.
        remoteSupported = MediaQueries.isRemoteSupported();
        super.onCreate();
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plays the current queue item and records it in the recent list.
     */
    public void playCurrentTrack() {
        // A missing playlist or an index outside 0 to size minus 1 stops the service. For example,
        // index 5 in a five-item list stops it.
        int currentIndex = PlaybackPrefs.getQueueIndex(MediaPlayService.this);
        if (PlaybackNotifier.playlist == null || currentIndex < 0 ||
                currentIndex >= PlaybackNotifier.playlist.size()) {
            stopPlayback();
            return;
        }
        TrackDetails track = PlaybackNotifier.playlist.get(currentIndex);
        // The track must exist and have a URL; an empty URL leads to stopPlayback in the final
        // else branch.
        if (track != null && !track.getUrl().equals("")) {
            // A recent count of 1 marks the track as the newly played entry; the evicted history
            // entry below is given 0.
            track.setRecentCount(1);
            // History lookup is keyed by the track URL, so playing the same URL again updates one
            // record instead of adding another.
            TrackDetails recentSong = songDao.find(track.getUrl());
            if (recentSong != null) {
                // A track already in history keeps its count, incremented by one, for example 4
                // becomes 5, and its favourite mark.
                track.setPlaybackCount(recentSong.getPlaybackCount() + 1);
                track.setFavourite(recentSong.isFavourite());
                songDao.save(track);
            } else {
                List<TrackDetails> history = songDao.getAll();
                // The history is capped by PlaybackPrefs.getRecentQuantity. When full, only the last
                // entry of the list is considered for eviction.
                if (history != null && history.size() >= PlaybackPrefs.getRecentQuantity(this)) {
                    // The last entry is deleted only if it was recorded today and is not a favourite,
                    // and in that branch the new track itself is not saved. Otherwise the last
                    // entry's recent count is cleared and the new track is saved.
                    if (TrackDetails.dayDifference(history.get(history.size() - 1).getTimestamp()) == 0
                            && !history.get(history.size() - 1).isFavourite()) {
                            songDao.delete(history.get(history.size() - 1).getUrl());
                    } else {
                        // The count is cleared only on the in-memory list item; no save follows
                        // for that evicted entry here.
                        history.get(history.size() - 1).setRecentCount(0);
                        songDao.save(track);
                    }
                } else {
                    // Below the cap the new track is saved with recent count 1 and whatever
                    // playback count it already carries.
                    songDao.save(track);
                }
            }

            // A local track plays from its URL as is and needs no network check. A streamed
            // track has spaces encoded as %20 and requires a connection.
            if (track.isLocal()) {
                // A local file is announced with buffering value 1 and then played straight from
                // its path, without any connectivity check.
                PlaybackNotifier.sendBufferingBroadcast(this, 1);
                playUrl(track.getUrl());
                PlaybackNotifier.sendLyricBroadcast(this, true,getString(R.string.empty_lyric));

            } else if (NetworkUtil.getInstance(this).isConnected()) {

                PlaybackNotifier.sendBufferingBroadcast(this, 0);
                // Only spaces are rewritten before streaming. For example, "a b.mp3" becomes
                // "a%20b.mp3", and every other character passes through unchanged.
                playUrl(track.getUrl().replaceAll(" ","%20"));
                // The cover URL decides the lyric text: a non-empty one shows the loading string,
                // and a missing or empty one shows the empty-lyric string.
                String coverUrl = track.getCoverUrl();
                if (coverUrl != null && !coverUrl.equals("")) {
                    PlaybackNotifier.sendLyricBroadcast(this, true,getString(R.string.loading));
                    loadCover(coverUrl);
                } else PlaybackNotifier.sendLyricBroadcast(this, true,getString(R.string.empty_lyric));

            } else {
                // Offline streaming: buffering value 2 is broadcast, a message is shown, the
                // playing flag is cleared and the service stops.
                PlaybackNotifier.sendBufferingBroadcast(this, 2);
                MessageHelper.getInstance(this).show(getString(R.string.network_not_available));
                PlaybackPrefs.setPlaying(this, false);
                PlaybackNotifier.sendLyricBroadcast(this, true,getString(R.string.empty_lyric));
                stopPlayback();
            }
        } else {
            // Reached for a null track or an empty URL; neither is written to history.
            stopPlayback();
        }
    }

    /**
     * Stops playing and removes notification.
     */
    private void stopPlayback() {
        // The playing flag is cleared first, so the action broadcast that follows goes out with
        // the flag already false.
        PlaybackPrefs.setPlaying(this, false);
        PlaybackNotifier.sendActionBroadcast(this);
        // Removing the ticker keeps updateProgress from running again and sending action
        // broadcasts after playback has stopped.
        progressHandler.removeCallbacks(progressRunnable);
        // The service stops itself, which makes the system run onDestroy to release the player and
        // unregister the receivers.
        stopService(new Intent(this, MediaPlayService.class));
        if (remoteSupported && remoteControl != null)
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    /**
     * Prepares the given source and loads its cover art.
     */
    private void playUrl(String url) {

        // Until updateProgress reads the new track's duration, onCompletion takes its early-return
        // branch instead of advancing the queue.
        PlaybackNotifier.duration = 0;
        // The playing flag is set before preparation begins; each catch below sets it back to
        // false.
        PlaybackPrefs.setPlaying(MediaPlayService.this, true);
        // The player is reused: stop and reset return it to the idle state that setDataSource
        // requires.
        this.player.stop();
        this.player.reset();
        try {
            // The request carries the headers from AppConstants, for both streamed URLs and local
            // paths.
            player.setDataSource(this, Uri.parse(url),AppConstants.headers);
            // prepareAsync returns at once. Playback actually begins later in onPrepared, and load
            // failures arrive through onError.
            this.player.prepareAsync();
            this.player.setOnPreparedListener(this);
            // Until onPrepared runs, resume sees false here and reloads the track through
            // playCurrentTrack instead of starting an unprepared player.
            prepared = false;
            // The notification is shown with the previous track's art before albumArt is cleared,
            // so the art disappears only from later notifications until a new bitmap arrives.
            PlaybackNotifier.showNotification(this, albumArt);
            albumArt = null;
            // Art is fetched only when the current queue item, looked up again by the stored
            // index, has a non-empty thumbnail.
            if (PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(this)).getThumbnail() != null
                    && !PlaybackNotifier.playlist.get(
                    PlaybackPrefs.getQueueIndex(this)).getThumbnail().equals("")) {

                if (PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(this)).isLocal()) {
                    try {
                        // For local tracks, the album id goes into the media store album art URI.
                        Uri imageUri = ContentUris.withAppendedId(
                                Uri.parse("content://media/external/audio/albumart"),
                                PlaybackNotifier.playlist.get(
                                        PlaybackPrefs.getQueueIndex(MediaPlayService.this)).getAlbumId());
                        // Opening the descriptor checks that album art exists; it throws when the
                        // album has none, and the catches below turn that into loadDefaultCover.
                        ParcelFileDescriptor fileArt = getContentResolver().openFileDescriptor(
                                imageUri, "r");
                        if (fileArt != null) {
                            // The descriptor is closed right away because only its existence
                            // matters; Glide opens the image itself from the same URI.
                            fileArt.close();
                            Glide.with(getApplicationContext())
                                    .load(imageUri)
                                    .asBitmap()
                                    .override(100,100)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // A null or recycled bitmap is ignored, and albumArt
                                            // stays null.
                                            if (bitmap!=null && !bitmap.isRecycled()) {
                                                albumArt = bitmap;
                                                PlaybackNotifier.showNotification(MediaPlayService.this, albumArt);
                                            }
                                        }
                                    });
                        } else {
                            // loadDefaultCover only feeds the remote control artwork, and only
                            // when metadataEditor is set; albumArt stays null on this path.
                            loadDefaultCover();
                        }
                    } catch (Error e) {
                        loadDefaultCover();
                    } catch (Exception e) {
                        loadDefaultCover();
                    }
                } else {
                    // Streamed covers download on the shared pool executor, so downloads for
                    // quickly skipped tracks can run at the same time, and each result overwrites
                    // albumArt when it finishes.
                    coverTask = new CoverDownloadTask(this);
                    coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        } catch (IllegalArgumentException e) {
            // A rejected URI leaves the player unloaded. Unlike the two catches below, this one
            // sends no buffering broadcast.
            PlaybackPrefs.setPlaying(MediaPlayService.this, false);
            PlaybackNotifier.sendActionBroadcast(MediaPlayService.this);
            progressHandler.removeCallbacks(progressRunnable);
            MessageHelper.getInstance(this).show(getString(R.string.could_not_bePlayed));
        } catch (IllegalStateException e) {
            // An IllegalStateException comes from calling the player in a state that does not
            // allow the call; the same recovery as for I/O failures follows.
            PlaybackNotifier.sendBufferingBroadcast(this, 1);
            MessageHelper.getInstance(this).show(getString(R.string.could_not_bePlayed));
            PlaybackPrefs.setPlaying(MediaPlayService.this, false);
            PlaybackNotifier.sendActionBroadcast(MediaPlayService.this);
            progressHandler.removeCallbacks(progressRunnable);
        } catch (IOException e) {
            // An IOException comes from setDataSource failing to open the source.
            PlaybackNotifier.sendBufferingBroadcast(this, 1);
            MessageHelper.getInstance(this).show(getString(R.string.could_not_bePlayed));
            PlaybackPrefs.setPlaying(MediaPlayService.this, false);
            PlaybackNotifier.sendActionBroadcast(MediaPlayService.this);
            progressHandler.removeCallbacks(progressRunnable);

        }
    }


    /**
     * When completed, remove notification or play next track if there is any.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a player there is nothing to advance, so the service stops.
        if (player == null) {
            stopPlayback();
            return;
        }
        if (PlaybackNotifier.playlist == null || PlaybackNotifier.playlist.size() == 0) {
            stopPlayback();
            return;
        }
        // A completion with no recorded position or duration, for example a stream that failed
        // before the first progress tick, is treated as a failed play. Playback is marked paused
        // and the queue does not advance.
        if (PlaybackNotifier.currentPosition <= 0 || PlaybackNotifier.duration <= 0) {
            PlaybackPrefs.setPlaying(this, false);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
            if (remoteSupported && remoteControl != null) {
                refreshMetadata();
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            return;
        }
        // These three fields are reset before advancing so the next onCompletion cannot see stale
        // progress from the finished track.
        PlaybackNotifier.currentPosition = 0;
        PlaybackNotifier.duration = 0;
        PlaybackNotifier.bufferedPercent = 0;
        // The finished play is counted for the track that just finished, before the queue index is
        // moved by advanceTrack.
        PlaybackNotifier.recordPlayback(MediaPlayService.this,
                PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(this)));
        // advanceTrack reads the queue index that recordPlayback was given, so the play is counted
        // before the index moves.
        advanceTrack();
    }

    /**
     * Branch order sets precedence: mode 2 wins over shuffle, shuffle wins over sequential order,
     * and mode 1 matters only at the last index. For example, at index 4 of 5 with mode 0 and no
     * shuffle, playback pauses; with mode 1 it restarts at index 0.
     */
    private void advanceTrack() {
        int repeatMode = PlaybackPrefs.getRepeatMode(this);
        boolean shuffleEnabled = PlaybackPrefs.isShuffle(this);
        int currentIndex = PlaybackPrefs.getQueueIndex(this);
        int listSize = PlaybackNotifier.playlist.size();
        if (repeatMode == 2) {
            // Seeking the finished player to 0 fires onSeekComplete, and because the player is not
            // playing, that callback calls resume to start the same track again.
            player.seekTo(0);
            PlaybackNotifier.sendActionBroadcast(this);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
        } else if (shuffleEnabled) {
            // The next index comes from AppUtils.nextShuffleIndex, given the current index and the
            // list size.
            PlaybackPrefs.setQueueIndex(this, AppUtils.nextShuffleIndex(currentIndex, listSize));
            playCurrentTrack();
            PlaybackNotifier.sendActionBroadcast(this);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
        } else if (currentIndex < listSize - 1) {
            PlaybackPrefs.setQueueIndex(this, currentIndex + 1);
            playCurrentTrack();
            PlaybackNotifier.sendActionBroadcast(this);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
        } else if (repeatMode == 1) {
            PlaybackPrefs.setQueueIndex(this, 0);
            playCurrentTrack();
            PlaybackNotifier.sendActionBroadcast(this);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
        } else {
            // End of the queue without repeat: the player pauses, listeners get pause and action
            // broadcasts, and the notification keeps the current art.
            pause();
            PlaybackPrefs.setPlaying(this, false);
            PlaybackNotifier.sendPauseBroadcast(this);
            PlaybackNotifier.sendActionBroadcast(this);
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
            PlaybackNotifier.showNotification(this, albumArt);
            if (remoteSupported && remoteControl != null) {
                refreshMetadata();
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    }

    /**
     * Reports playback errors and marks the player as stopped.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
        // Only MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_SERVER_DIED are handled, both the same way;
        // connectivity at the moment of the error picks the message shown.
        switch (error) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                PlaybackNotifier.sendBufferingBroadcast(this, 2);
                if (NetworkUtil.getInstance(this).isConnected())
                    MessageHelper.getInstance(this).show(getString(R.string.error_file));
                else MessageHelper.getInstance(this).show(getString(R.string.network_not_available));
                prepared = false;
                PlaybackPrefs.setPlaying(MediaPlayService.this, false);
                PlaybackNotifier.sendLyricBroadcast(this, false, null);
                PlaybackNotifier.sendPauseBroadcast(this);
                PlaybackNotifier.showNotification(this, albumArt);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                PlaybackNotifier.sendBufferingBroadcast(this, 2);
                if (NetworkUtil.getInstance(this).isConnected())
                    MessageHelper.getInstance(this).show(getString(R.string.error_file));
                else MessageHelper.getInstance(this).show(getString(R.string.network_not_available));
                prepared = false;
                PlaybackPrefs.setPlaying(MediaPlayService.this, false);
                PlaybackNotifier.sendLyricBroadcast(this, false, null);
                PlaybackNotifier.sendPauseBroadcast(this);
                PlaybackNotifier.showNotification(this, albumArt);
                break;
        }
        // Returning false makes MediaPlayer call onCompletion next. Because playUrl zeroed the
        // duration, a failure before any progress tick ends in onCompletion's early-return branch.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int info, int extra) {
        // While the player buffers it is paused, and it is started again when buffering ends.
        switch (info) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (player.isPlaying()) {
                    player.pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                player.start();
                break;
        }
        // Returning true reports each info event as handled.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Starts playback once the source is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The field is set from the callback argument, which is the player that was prepared.
        player = mediaPlayer;
        player.start();
        // The remote control metadata refresh is delayed 500 ms by refreshMetadata, while the play
        // state changes at once.
        if (remoteSupported && remoteControl != null) {
            refreshMetadata();
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        // Buffering value 1 is broadcast once playback has started, and the notification is
        // refreshed with whatever art is loaded.
        PlaybackNotifier.sendBufferingBroadcast(this, 1);
        PlaybackNotifier.showNotification(this, albumArt);
    }

    /**
     * Registers listeners and starts playback when the intent asks for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean isNew = false;

        // Receivers are registered on every start command, and onDestroy unregisters each of them
        // once; the phone listener replaces the one before it.
        if (remoteSupported)
            registerMediaButton();

        registerPhoneListener();
        // Registering for ACTION_HEADSET_PLUG delivers the last sticky headset broadcast straight
        // away, so headsetReceiver runs as soon as it is registered.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceivers();
        // Seek requests arrive as broadcasts with this action and carry the target position in
        // AUDIO_SEEK_POS.
        registerReceiver(seekReceiver, new IntentFilter(
                "com.peltalio.laguremixdancel.service.BROADCAST_SEEKBAR"));
        // Each start command resets the player to idle and drops any loaded source before the
        // optional NEW request below loads a new one.
        player.reset();
        // The progress ticker is restarted, and startProgressUpdates first removes any tick
        // already pending.
        startProgressUpdates();
        // Clears the notification and leaves the foreground state until the next showNotification.
        clearNotifications();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            // The NEW extra defaults to false, so a start command without it only sets up
            // listeners and does not play.
            if (extras != null) isNew = extras.getBoolean("NEW");
        }
        if (isNew) {
            playCurrentTrack();
        }
        // START_STICKY lets the system recreate the service after it is killed, delivering a null
        // intent, which the null check above handles.
        return Service.START_STICKY;
    }

    private void clearNotifications() {
        // Cancels one specific notification id and then all of this app's notifications.
        notificationManager.cancel(9911);
        notificationManager.cancelAll();
        // Passing true also removes the notification tied to the foreground state.
        stopForeground(true);
    }

    /**
     * When destroy the player, remove notification,unregister receivers and
     * free player resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Buffering value 2 is broadcast as the service goes away.
        PlaybackNotifier.sendBufferingBroadcast(this, 2);
        if (player != null) {
            // The player is stopped only if it is playing; release frees its resources, and the
            // null assignment sends later calls into their null branches.
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        clearNotifications();
        // Each receiver registered in onStartCommand is unregistered once here.
        unregisterReceivers();
        unregisterReceiver(seekReceiver);
        progressHandler.removeCallbacks(progressRunnable);
        unregisterReceiver(headsetReceiver);
        // LISTEN_NONE detaches the phone listener so call state changes stop reaching this
        // service.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (remoteControl != null && audioManager != null) {
            // The remote control client is unregistered only on API level 14 and later, where the
            // registration API exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                audioManager.unregisterRemoteControlClient(remoteControl);
        }
    }

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneListener;

    /**
     * Set only when a call pauses active playback, so the idle state after a call resumes only
     * playback the call interrupted.
     */
    private boolean pausedByCall = false;

    private void registerPhoneListener() {
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // The previous listener is detached first, so repeated start commands leave exactly one
        // call state listener attached.
        if (phoneListener != null)
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // A ringing or answered call pauses only when the flag says playing and
                        // the player really is playing.
                        if (PlaybackPrefs.isPlaying(MediaPlayService.this)
                                && player != null
                                && player.isPlaying()) {
                            pause();
                            PlaybackPrefs.setPlaying(MediaPlayService.this, false);
                            pausedByCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // When the call ends, playback resumes only if a call paused it, and the
                        // flag is cleared first.
                        if (player != null && pausedByCall) {
                            pausedByCall = false;
                            PlaybackPrefs.setPlaying(MediaPlayService.this, true);
                            resume();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Only call state changes are requested from the telephony service.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void resume() {
        // If the player is already playing, nothing happens. A prepared source continues from its
        // current position; otherwise playCurrentTrack reloads the current queue item from the
        // start.
        if (player != null) {
            if (!player.isPlaying()) {
                PlaybackPrefs.setPlaying(MediaPlayService.this, true);
                if (prepared) {
                    player.start();
                    if (remoteSupported && remoteControl != null) {
                        refreshMetadata();
                        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                    PlaybackNotifier.showNotification(this, albumArt);
                } else playCurrentTrack();
            }
        } else stopPlayback();
    }

    /**
     * Instantiate new player and set it's properties.
     */
    private void initPlayer() {
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off, which
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Output goes to the music stream, the same stream named in the audio focus request.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service is registered for every player event it implements; playUrl sets the
        // prepared listener again after each reset.
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void pause() {
        // With no player, the call stops the service instead.
        if (player != null) {
            player.pause();
            if (remoteSupported && remoteControl != null) {
                refreshMetadata();
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            PlaybackPrefs.setPlaying(this, false);
            PlaybackNotifier.showNotification(this, albumArt);
            // The ticker is removed so no progress or action broadcasts go out while paused; a
            // seek, a play press or a start command restarts it.
            progressHandler.removeCallbacks(progressRunnable);
        } else stopPlayback();
    }

    private BroadcastReceiver prevReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The check covers a missing playlist and an index at or past the size; either one
            // stops the service.
            int currentIndex = PlaybackPrefs.getQueueIndex(context);
            if (PlaybackNotifier.playlist == null ||
                    PlaybackNotifier.playlist.size() <= currentIndex) {
                stopPlayback();
                return;
            }
            int length = PlaybackNotifier.playlist.size();

            // Shuffle uses the same index function for previous as for next.
            if (PlaybackPrefs.isShuffle(context))
                currentIndex = AppUtils.nextShuffleIndex(currentIndex, length);
            else {
                // Sequential order wraps backwards. For example, index 0 of 5 moves to 4, and
                // index 3 moves to 2.
                if (currentIndex > 0)
                    currentIndex--;
                else currentIndex = length - 1;
            }
            PlaybackPrefs.setQueueIndex(context, currentIndex);
            // Progress fields are zeroed at once so a completion event during the delay cannot
            // advance from the old track's values.
            PlaybackNotifier.currentPosition = 0;
            PlaybackNotifier.duration = 0;
            PlaybackNotifier.bufferedPercent = 0;
            PlaybackNotifier.sendLyricBroadcast(MediaPlayService.this, true,
                    getString(R.string.loading));

            // Rapid presses replace the pending load, so only the last index chosen within 500 ms
            // is played.
            loadHandler.removeCallbacks(loadRunnable);
            loadHandler.postDelayed(loadRunnable, 500);
        }
    };

    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int currentIndex = PlaybackPrefs.getQueueIndex(context);
            if (PlaybackNotifier.playlist == null ||
                    PlaybackNotifier.playlist.size() <= currentIndex) {
                clearNotifications();
                stopPlayback();
                return;
            }

            int length = PlaybackNotifier.playlist.size();

            if (PlaybackPrefs.isShuffle(context))
                currentIndex = AppUtils.nextShuffleIndex(currentIndex, length);
            else {
                // Sequential order wraps forward. For example, index 4 of 5 moves to 0.
                if (currentIndex < length - 1)
                    currentIndex++;
                    // repeat play list
                else currentIndex = 0;
            }
            PlaybackPrefs.setQueueIndex(context, currentIndex);
            PlaybackNotifier.currentPosition = 0;
            PlaybackNotifier.duration = 0;
            PlaybackNotifier.bufferedPercent = 0;
            PlaybackNotifier.sendLyricBroadcast(MediaPlayService.this, true,
                    getString(R.string.loading));

            // With DELETE set, the item at POS (which defaults to 0) is removed after the new
            // index is stored. If it lay before that index, the index becomes POS. For example, in
            // a list of 5 at index 2, next stores 3; deleting POS 1 then sets the index to 1.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean deleteItem = extras.getBoolean("DELETE");
                int removePosition = extras.getInt("POS");

                if (deleteItem && removePosition >= 0 && removePosition < PlaybackNotifier.playlist.size()) {
                    PlaybackNotifier.playlist.remove(removePosition);
                    if (removePosition < PlaybackPrefs.getQueueIndex(context))
                        PlaybackPrefs.setQueueIndex(context, removePosition);
                }
            }
            // The load is debounced the same way as for previous, and the item is read only when
            // the delay ends.
            loadHandler.removeCallbacks(loadRunnable);
            loadHandler.postDelayed(loadRunnable, 500);
        }
    };

    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            // The track is loaded from the queue index stored when the delay ran out.
            playCurrentTrack();
            // Removing itself drops any duplicate posting still queued on loadHandler.
            loadHandler.removeCallbacks(this);
        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress fields are zeroed before stopping, so no stale position survives to the
            // next session.
            PlaybackPrefs.setPlaying(context, false);
            PlaybackNotifier.currentPosition = 0;
            PlaybackNotifier.duration = 0;
            PlaybackNotifier.bufferedPercent = 0;
            stopPlayback();
        }
    };

    /**
     * Restart the current track and refresh the notification.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Unlike the skip receivers, this check also rejects a negative index.
            int currentIndex = PlaybackPrefs.getQueueIndex(context);
            if (PlaybackNotifier.playlist == null ||
                    PlaybackNotifier.playlist.size() <= currentIndex || currentIndex < 0) {
                stopPlayback();
                return;
            }
            PlaybackPrefs.setPlaying(context, true);
            if (player != null) {
                // Both branches reload the current item through playCurrentTrack, so a play press
                // starts the track from its beginning whether or not it was playing.
                if (!player.isPlaying()) {
                    playCurrentTrack();
                } else {
                    playCurrentTrack();
                }

                // The ticker removed by pause is restarted here.
                startProgressUpdates();
                PlaybackNotifier.showNotification(MediaPlayService.this, albumArt);
                PlaybackNotifier.sendLyricBroadcast(context, false, null);
            } else
                stopPlayback();
        }
    };

    /**
     * Change player state to pause and display corresponding icon on
     * notification.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int currentIndex = PlaybackPrefs.getQueueIndex(context);
            if (PlaybackNotifier.playlist == null ||
                    PlaybackNotifier.playlist.size() <= currentIndex) {
                clearNotifications();
                PlaybackPrefs.setPlaying(context, false);
                stopPlayback();
                return;
            }

            // The ALARM extra marks a pause sent by the alarm feature, not by the user.
            Bundle extras = intent.getExtras();
            boolean alarm = false;
            if (extras != null) {
                alarm = extras.getBoolean("ALARM");
                // For an alarm pause, the stored hour and minute are set to -1 before anything
                // else, and playback pauses only while the alarm setting is enabled.
                if (alarm) {
                    PlaybackPrefs.setAlarmHour(context, -1);
                    PlaybackPrefs.setAlarmMinute(context, -1);
                }
            }
            if (alarm) {
                if (PlaybackPrefs.isAlarmEnabled(context)) {
                    PlaybackPrefs.setPlaying(context, false);
                    pause();
                    PlaybackNotifier.sendLyricBroadcast(context, false, null);
                }
            } else {
                // An ordinary pause always clears the flag, pauses and sends the lyric broadcast.
                PlaybackPrefs.setPlaying(context, false);
                pause();
                PlaybackNotifier.sendLyricBroadcast(context, false, null);
            }
        }
    };

    private void registerReceivers() {
        // The five notification actions each map to one receiver; this runs on every start
        // command, and onDestroy unregisters them.
        registerReceiver(prevReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.NOTIFY_PREVIOUS"));
        registerReceiver(nextReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.NOTIFY_NEXT"));
        registerReceiver(playReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.NOTIFY_PLAY"));
        registerReceiver(deleteReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.NOTIFY_DELETE"));
        registerReceiver(pauseReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.NOTIFY_PAUSE"));
    }

    /**
     * Unregister receivers.
     */
    private void unregisterReceivers() {
        // Each of the five receivers is unregistered once, in any order, matching
        // registerReceivers.
        unregisterReceiver(prevReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(deleteReceiver);
    }

    /**
     * Stores the buffered percentage.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferedPercent) {
        // The percentage is kept for other readers of PlaybackNotifier and is zeroed again on
        // completion and on skips.
        PlaybackNotifier.bufferedPercent = bufferedPercent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // After a seek on a stopped or paused player, playback resumes; this is how mode 2
        // restarts the track after its seekTo(0).
        if (!mediaPlayer.isPlaying())
            resume();
    }

    /**
     * Get seekProgress broadcast and seekTo player progress
     */
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seekFromIntent(intent);
        }
    };

    public void seekFromIntent(Intent intent) {
        // The target position is in milliseconds and defaults to 0 when the extra is missing.
        int seekPos = intent.getIntExtra("AUDIO_SEEK_POS", 0);
        // Seeks are applied only while playing; a seek request on a paused player is ignored.
        if (player.isPlaying()) {
            // The ticker is removed before seeking and restarted after it, so the next progress
            // tick comes a full interval later.
            progressHandler.removeCallbacks(progressRunnable);
            player.seekTo(seekPos);
            startProgressUpdates();
        }
    }

    /**
     * Update play progress.
     */
    private final Handler progressHandler = new Handler();

    /**
     * Each run posts itself again, so ticks continue every second until removeCallbacks is called.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, SEEKBAR_UPDATE_INTERVAL_MS);
        }
    };

    private void startProgressUpdates() {
        // Removing first keeps only one tick chain pending no matter how often this is called.
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, SEEKBAR_UPDATE_INTERVAL_MS);
    }

    private void updateProgress() {
        try {
            // Fields are written only while playing; when paused, they keep their last values.
            if (player != null) {
                if (player.isPlaying()) {
                    // onCompletion reads the position as "has any playback position been recorded".
                    PlaybackNotifier.currentPosition = player.getCurrentPosition();
                    // A duration of zero or less is treated as "nothing played yet" in onCompletion.
                    PlaybackNotifier.duration = player.getDuration();
                    // A non-positive duration from a playing player stops the service, and so does
                    // any exception raised while reading the player.
                    if (PlaybackNotifier.duration > 0) {
                        // The flag is set back to true if something cleared it while the player
                        // kept playing.
                        if (!PlaybackPrefs.isPlaying(this))
                            PlaybackPrefs.setPlaying(this, true);
                        PlaybackNotifier.sendActionBroadcast(this);
                    } else stopPlayback();
                }
            } else stopPlayback();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    private void pauseOnUnplug() {
        PlaybackPrefs.setPlaying(this, false);
        // The queue counts as empty when the stored index is past the last item. For example, size
        // 3 with index 3 gives 2 < 3 and stops the service.
        boolean empty = PlaybackNotifier.playlist == null ||
                PlaybackNotifier.playlist.size() - 1 < PlaybackPrefs.getQueueIndex(this);
        if (empty) stopPlayback();
        else {
            pause();
            PlaybackNotifier.sendLyricBroadcast(this, false, null);
            PlaybackNotifier.sendPauseBroadcast(this);
        }
    }

    /**
     * The plugged flag starts false, so the first unplug event only counts after a plug event has
     * been seen. headsetState, however, starts at 1.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        private boolean plugged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Only real transitions change the state; a repeated plugged or unplugged intent
                // leaves plugged and headsetState as they are.
                if (plugged && intent.getIntExtra("state", 0) == 0) {
                    plugged = false;
                    headsetState = 0;
                } else if (!plugged && intent.getIntExtra("state", 0) == 1) {
                    plugged = true;
                    headsetState = 1;
                }
            }
            // Every intent received while headsetState is 0, including the sticky broadcast
            // delivered on registration, pauses playback.
            switch (headsetState) {
                case 0:
                    pauseOnUnplug();
                    break;
            }
        }
    };

    private class CoverDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Context used to read the queue index and the display density on the worker thread.
         */
        Context context;
        public CoverDownloadTask(Context ctx) {
            super();
            context = ctx;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // A new client is built for each download, with connect and read timeouts of 5
                // seconds each.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(5, TimeUnit.SECONDS);
                client.setReadTimeout(5, TimeUnit.SECONDS);
                Request request = new Request.Builder()
                        .url(PlaybackNotifier.playlist.get(
                                PlaybackPrefs.getQueueIndex(context)).getThumbnail()).build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                InputStream is = response.body().byteStream();
                // decodeStream returns null for data it cannot decode; createScaledBitmap then
                // throws, the last catch takes it, and the task returns null.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                float density = MediaPlayService.getDensity(context);
                // The cover is scaled to a square of 100 times the density. For example, a density
                // of 1.5 gives 150 by 150 pixels, without keeping the aspect ratio.
                int size = (int) (100 * density);
                return Bitmap.createScaledBitmap(bitmap, size, size, true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null is returned after any failure, and onPostExecute still passes it on.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; a null result is assigned too, which clears albumArt before
            // the notification is refreshed.
            albumArt = bitmap;
            PlaybackNotifier.showNotification(MediaPlayService.this, albumArt);
        }
    }

    // ----- Remote control section

    @SuppressLint("NewApi")
    private void registerMediaButton() {
        
        // The component is rebuilt on each call, but the client is created only the first time;
        // later calls only set the transport flags again.
        mediaButtonReceiver = new ComponentName(getApplicationContext(), NotificationBroadcast.getReceiverClass());
        try {
            if (remoteControl == null) {
                // Media button events go to the NotificationBroadcast receiver, and the pending
                // intent wraps ACTION_MEDIA_BUTTON addressed to that same component.
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
                        mediaButtonIntent, 0);
                remoteControl = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControl);
            }
            // Declares which buttons the remote control shows: play, pause, next, previous,
            // play-pause and stop.
            remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                    | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        } catch (Exception e) {
            // remote controls are optional
        }
    }

    /**
     * Created by refreshMetadata, filled by metadataRunnable and the Glide callbacks, and checked
     * for null by loadDefaultCover.
     */
    RemoteControlClient.MetadataEditor metadataEditor;

    /**
     * Both handlers run on the main thread; metadataHandler delays metadata updates and
     * loadHandler debounces skip requests.
     */
    Handler metadataHandler = new Handler(), loadHandler = new Handler();

    /**
     * Fills the remote control metadata and artwork, then requests audio focus.
     */
    Runnable metadataRunnable = new Runnable() {
        @Override
        public void run() {
            // The track is read by the stored queue index when the runnable runs, 500 ms after
            // refreshMetadata.
            TrackDetails track = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(MediaPlayService.this));
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getArtist());
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist());
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle());
            if (track.isLocal()) {
                // An album id of -1 means no album art lookup is possible, so the default cover is
                // used.
                if (track.getAlbumId() != -1L) {
                    try {
                        Uri imageUri = ContentUris.withAppendedId(
                                Uri.parse("content://media/external/audio/albumart"),
                                track.getAlbumId());
                        ParcelFileDescriptor fileArt = getContentResolver().openFileDescriptor(imageUri, "r");
                        if (fileArt != null) {
                            fileArt.close();
                            // Remote control artwork is requested at 256 by 256 pixels, larger
                            // than the notification art.
                            Glide.with(getApplicationContext())
                                    .load(imageUri)
                                    .asBitmap()
                                    .override(256, 256)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                try {
                                                    metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                                                } catch (RuntimeException re) {
                                                    // artwork is optional
                                                }
                                                // The strings put above are committed by this apply
                                                // call, or by the one in loadDefaultCover, together
                                                // with the artwork.
                                                metadataEditor.apply();
                                            }
                                        }
                                    });
                        } else {
                            loadDefaultCover();
                        }
                    } catch (Error e) {
                        loadDefaultCover();
                    } catch (Exception e) {
                        loadDefaultCover();
                    }
                } else {
                    loadDefaultCover();
                }
            } else if (track.getThumbnail() != null && !track.getThumbnail().equals("")) {
                try {
                    // A streamed track's artwork is loaded by Glide straight from its thumbnail
                    // URL.
                    Glide.with(getApplicationContext())
                            .load(track.getThumbnail())
                            .asBitmap()
                            .override(256, 256)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        try {
                                            metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                                        } catch (RuntimeException re) {
                                            // artwork is optional
                                        }
                                        metadataEditor.apply();
                                    }
                                }
                            });
                } catch (Error e) {
                    loadDefaultCover();
                } catch (Exception e) {
                    loadDefaultCover();
                }
            } else {
                loadDefaultCover();
            }
            // Audio focus is requested with this service as the listener on each metadata refresh,
            // for the music stream.
            audioManager.requestAudioFocus(MediaPlayService.this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // Drops any duplicate posting still queued on metadataHandler.
            metadataHandler.removeCallbacks(this);
        }
    };

    @SuppressLint("NewApi")
    private void refreshMetadata() {
        if (remoteControl != null) {
            // Passing true starts the editor from empty metadata, so fields from the previous
            // track do not carry over.
            metadataEditor = remoteControl.editMetadata(true);

            // The 500 ms delay merges quick successive state changes into one metadata refresh.
            metadataHandler.removeCallbacks(metadataRunnable);
            metadataHandler.postDelayed(metadataRunnable, 500);
        }
    }

    private void loadDefaultCover() {
        Glide.with(getApplicationContext())
                .load(R.drawable.ic_default_atwork)
                .asBitmap()
                .override(256, 256)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The default art is dropped when no editor exists yet, for example when
                        // remote controls are unsupported.
                        if (bitmap != null && !bitmap.isRecycled() && metadataEditor != null) {
                            try {
                                metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                            } catch (RuntimeException re) {
                                // artwork is optional
                            }
                            metadataEditor.apply();
                        }
                    }
                });
    }

    private void loadCover(String link) {
    }
}
