package com.peltalio.laguremixdancel.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.peltalio.laguremixdancel.EditSoundActivity;
import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.network.RequestJson;
import com.peltalio.laguremixdancel.network.ServiceFactory;
import com.peltalio.laguremixdancel.service.MediaPlayService;
import com.peltalio.laguremixdancel.service.MediaQueries;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;

import garrolix.ads.util.DeviceInfo;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Utility class for the media service broadcasts and notification.
 * The notification has previous, next, play, pause and delete buttons.
 */

public class PlaybackNotifier {

    public static String lyric = "";

    public static int currentPosition = 0;

    public static List<TrackDetails> playlist;

    public static int duration = 0;

    public static int bufferedPercent = 0;

    public static void sendPlayBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PLAY"));
    }

    // Function to broadcast the intent pause.
    public static void sendPauseBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PAUSE"));
    }

    //  Function to send the event next broadcast.
    public static void sendNextBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.NOTIFY_NEXT"));
    }

    // Function to send the play previous broadcast.
    public static void sendPreviousBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PREVIOUS"));
    }

    // Function to broadcast the delete event.
    public static void sendDeleteBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.NOTIFY_DELETE"));
    }

    // Broadcast the seekbar position
    public static void sendSeekBroadcast(Context context, int audioPosition) {
        Intent intent = new Intent("com.peltalio.laguremixdancel.service.BROADCAST_SEEKBAR");
        intent.putExtra("AUDIO_SEEK_POS", audioPosition);
        context.sendBroadcast(intent);
    }

    public static void sendPlayStateBroadcast(Context context, boolean state) {
        if (state) {
            sendPlayBroadcast(context);
        } else {
            sendPauseBroadcast(context);
        }
    }

    public static void sendBufferingBroadcast(Context context, int state) {
        Intent intent = new Intent("com.peltalio.laguremixdancel.service.BROADCAST_BUFFER");
        intent.putExtra("buffering", state);
        context.sendBroadcast(intent);
    }

    public static void sendActionBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.peltalio.laguremixdancel.service.BROADCAST_ACTION"));
    }

    public static void sendLyricBroadcast(Context context, boolean newLyric,String lyricString){
        Intent intent = new Intent("com.peltalio.laguremixdancel.service.UPDATE_UI");
        Bundle bundle = new Bundle();
        if (lyricString != null){
            lyric = lyricString;
            bundle.putString("LYRIC", lyricString);
        }
        bundle.putBoolean("NEW_LYRIC", newLyric);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public static  void recordPlayback(Context context, TrackDetails trackDetails){
        if(trackDetails!=null && !trackDetails.isLocal()){
            if(trackDetails!=null && !trackDetails.isLocal()) {
                try {
                    String requestJSON = RequestJson.buildActionRequest(AppConstants.fu2, AppConstants.requestKey, "playback_count",
                            trackDetails.getItemId(), context.getPackageName(), DeviceInfo.getDeviceId(context), DeviceInfo.getCountryCode(context));

                    final String encodedData = UrlSafeBase64.encode(requestJSON);
                    ServiceFactory.getRemoteServices(true).getData("", encodedData, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                        }
                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This function is invoked when the user marks the file as favourite.
     * It sends the favoriting count request for the track to the remote server.
     * @param context This is the context of the application
     * @param trackDetails This is the current track that is being played.
     */
    public static void recordFavoriting(Context context, TrackDetails trackDetails) {
        if(trackDetails!=null && !trackDetails.isLocal()){
            //Prepare favoriting request json and post to remote server using proxy call through service factory
            try {
                String requestJSON = RequestJson.buildActionRequest(AppConstants.fu2, AppConstants.requestKey, "favoritings_count",
                        trackDetails.getItemId(), context.getPackageName(), DeviceInfo.getDeviceId(context), DeviceInfo.getCountryCode(context));

                final String encodedData = UrlSafeBase64.encode(requestJSON);

                ServiceFactory.getRemoteServices(true).getData("", encodedData, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static void noOp(Context context,String message){
    }

    // Shows the foreground playback notification for the current song
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showNotification(Context context, Bitmap bitmap) {

        int songIndex = PlaybackPrefs.getQueueIndex(context);
        String songTitle = playlist.get(songIndex).getTitle();
        String songArtist = playlist.get(songIndex).getArtist();

        Intent intent = new Intent(context, MainActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("NEW", false);
        intent.putExtras(b);

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), (int) (Math.random()*100), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViewSmallNotification = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.custom_notification);
        RemoteViews remoteViewBigNotification = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.big_notification);

        Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.drawable.ic_google_play_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .build();

        bindNotificationButtons(context, remoteViewSmallNotification);

        bindNotificationButtons(context,remoteViewBigNotification);

        notification.contentView =  remoteViewSmallNotification ;

        if (MediaQueries.supportsBigNotification()) {
            notification.bigContentView = remoteViewBigNotification;
        }

        if (PlaybackPrefs.isPlaying(context)) {

            notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);

        } else {

            notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
        }

        if (MediaQueries.supportsBigNotification()) {
            if (PlaybackPrefs.isPlaying(context)) {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
            } else {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            }
        }

        try {
            if(bitmap!=null) {
                notification.contentView.setImageViewBitmap(R.id.imageViewAlbumArt,
                        bitmap);
                if (MediaQueries.supportsBigNotification()) {
                    notification.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt,
                            bitmap);
                }
            }
            else{
                notification.contentView.setImageViewResource(R.id.imageViewAlbumArt,
                        R.drawable.ic_default_albulm);
                if (MediaQueries.supportsBigNotification()) {
                    notification.bigContentView.setImageViewResource(R.id.imageViewAlbumArt,
                            R.drawable.ic_default_albulm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        notification.contentView.setTextViewText(R.id.textSongName, songTitle);
        notification.contentView.setTextViewText(R.id.textAlbumName, songArtist);

        if (MediaQueries.supportsBigNotification()) {
            notification.bigContentView.setTextViewText(R.id.textSongName, songTitle);
            notification.bigContentView.setTextViewText(R.id.textAlbumName, songArtist);
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        ((MediaPlayService) context).startForeground(9911, notification);
    }

    public static void bindNotificationButtons(Context context, RemoteViews remoteViews){
        Intent deleteIntent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_DELETE");
        Intent previousIntent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PREVIOUS");
        Intent nextIntent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_NEXT");

        Intent playIntent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PLAY");
        Intent pauseIntent = new Intent("com.peltalio.laguremixdancel.service.NOTIFY_PAUSE");

        remoteViews.setOnClickPendingIntent(R.id.btnPrevious,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        previousIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnDelete,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnNext,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnPlay,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        playIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnPause,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

    // Pauses playback and opens the sound editor for the given track.
    public static void openEditor(Context context, boolean wasGetContentIntent, TrackDetails trackDetails){
        try {
            sendPauseBroadcast(context);
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(trackDetails.getUrl()));
            intent.putExtra("FILETITLE", trackDetails.getTitle());

            intent.putExtra("was_get_content_intent", wasGetContentIntent);
            intent.setClass(context, EditSoundActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
