package com.peltalio.laguremixdancel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's stored settings and state (SharedPreferences). Several names stand for one stored
 * value; they are kept where callers use them.
 */
public class PlaybackPrefs {

    /**
     * All keys below share this one private file.
     */
    private static final String PREFS = "playback_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    private static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background, but a read in the same process sees the new
        // value at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // Index of the current song in the play queue (PlaybackNotifier.playlist).
    public static int getQueueIndex(Context context) {
        return getInt(context, "queue_index", 0);
    }

    public static void setQueueIndex(Context context, int index) {
        putInt(context, "queue_index", index);
    }

    public static boolean isPlaying(Context context) {
        return getBoolean(context, "playing", false);
    }

    public static void setPlaying(Context context, boolean playing) {
        putBoolean(context, "playing", playing);
    }

    public static boolean isShuffle(Context context) {
        return getBoolean(context, "shuffle", false);
    }

    public static void setShuffle(Context context, boolean shuffle) {
        putBoolean(context, "shuffle", shuffle);
    }

    // Set by a list's shuffle and play-all buttons before the queue starts; "Play all" keeps the shuffle setting.
    public static void setPlayRequested(Context context, boolean requested) {
        putBoolean(context, "play_requested", requested);
    }

    public static void setPlayingOnline(Context context, boolean online) {
        putBoolean(context, "playing_online", online);
    }

    // 0 off, 1 repeat all, 2 repeat one.
    public static int getRepeatMode(Context context) {
        return getInt(context, "repeat_mode", 0);
    }

    public static void setRepeatMode(Context context, int mode) {
        putInt(context, "repeat_mode", mode);
    }

    // Theme index 0..9, -1 when none is stored yet.
    public static int getTheme(Context context) {
        return getInt(context, "theme", -1);
    }

    public static void setTheme(Context context, int theme) {
        putInt(context, "theme", theme);
    }

    /**
     * -1 when none is stored yet.
     */
    public static int getAccentIndex(Context context) {
        return getInt(context, "accent_index", -1);
    }

    public static void setAccentIndex(Context context, int index) {
        putInt(context, "accent_index", index);
    }

    /**
     * -1 when none is stored yet.
     */
    public static int getSavedPage(Context context) {
        return getInt(context, "saved_page", -1);
    }

    public static void setSavedPage(Context context, int page) {
        putInt(context, "saved_page", page);
    }

    // Sleep timer minutes, 0 when none is stored yet.
    public static int getTimerMinutes(Context context) {
        return getInt(context, "timer_minutes", 0);
    }

    public static void setTimerMinutes(Context context, int minutes) {
        putInt(context, "timer_minutes", minutes);
    }

    public static void setAlarmHour(Context context, int hour) {
        putInt(context, "alarm_hour", hour);
    }

    public static void setAlarmMinute(Context context, int minute) {
        putInt(context, "alarm_minute", minute);
    }

    public static boolean isAlarmEnabled(Context context) {
        return getBoolean(context, "alarm_enabled", false);
    }

    public static void setAlarmEnabled(Context context, boolean enabled) {
        putBoolean(context, "alarm_enabled", enabled);
    }

    // Type of the local music list: 0 album, 1 artist, 2 songs, 3 genres, 4 composer.
    public static int getMusicType(Context context) {
        // Defaults to 2, the songs list.
        return getInt(context, "music_type", 2);
    }

    public static void setMusicType(Context context, int type) {
        putInt(context, "music_type", type);
    }

    // Size of the recently played list.
    public static int getRecentQuantity(Context context) {
        // Defaults to 20.
        return getInt(context, "recent_quantity", 20);
    }

    public static void setRecentQuantity(Context context, int quantity) {
        putInt(context, "recent_quantity", quantity);
    }

    // The server's service_status; online search runs only while it is 1.
    public static int getServiceStatus(Context context) {
        // The default 0 keeps online search off until the server reports 1.
        return getInt(context, "service_status", 0);
    }

    public static void setServiceStatus(Context context, int status) {
        putInt(context, "service_status", status);
    }

    public static long getLastBackTime(Context context) {
        // Stored as a long. Writing this key with putInt would make getLong throw
        // ClassCastException.
        return prefs(context).getLong("last_back_time", 0);
    }

    public static void setLastBackTime(Context context, long time) {
        prefs(context).edit().putLong("last_back_time", time).apply();
    }

    // Once the user has rated the app, the exit dialog comes back only every 12 hours.
    public static boolean isRated(Context context) {
        return getBoolean(context, "rated", false);
    }

    public static void setRated(Context context, boolean rated) {
        putBoolean(context, "rated", rated);
    }
}
