/*
 * Keeps one SQLite table of songs in favourites.db, one row per URL. save overwrites a whole row
 * and stamps it with the current time, so saving a song again moves it to the front of getAll and
 * getFavourites. Every list query goes through query, which hands its cursor to readSongs.
 * toValues, readSongs, COLUMNS and SONG_COLUMNS are package-level and shared with PlayStatsStore,
 * whose playlist rows use the same columns. One instance is kept per application context.
 */
package com.peltalio.laguremixdancel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltalio.laguremixdancel.model.TrackDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs the app remembers, one row per song URL: the play history (newest first), the
 * favourites (checked) and the most played (a recent count above 0, by play count).
 */
public class FavouriteDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "songs";
    /**
     * The order here fixes the cursor indexes readSongs uses, from url at 0 to timestamp at 13, so
     * the two must change together.
     */
    static final String[] COLUMNS = {"url", "item_id", "title", "artist", "thumbnail", "cover_url",
            "album_id", "duration", "local", "download_state", "favourite", "play_count", "recent", "timestamp"};
    private static FavouriteDatabase instance;
    private final Context appContext;

    /**
     * The song column definitions without url; PlayStatsStore builds its playlist_songs table from
     * them too, so a change here alters both schemas. onUpgrade does nothing and the version stays
     * 1, so installed databases keep the columns they were created with.
     */
    static final String SONG_COLUMNS = "item_id TEXT, title TEXT, artist TEXT, thumbnail TEXT, cover_url TEXT,"
            + " album_id INTEGER, duration INTEGER, local INTEGER, download_state INTEGER, favourite INTEGER,"
            + " play_count INTEGER, recent INTEGER, timestamp INTEGER";

    private FavouriteDatabase(Context context) {
        super(context, "favourites.db", null, 1);
        appContext = context;
    }

    public static synchronized FavouriteDatabase getInstance(Context context) {
        // The application contexts are compared by reference; passing a context from another
        // application context replaces the shared instance with a new helper.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new FavouriteDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url as primary key is what makes save replace the row of an already stored song instead
        // of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, " + SONG_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public TrackDetails find(String url) {
        List<TrackDetails> found = query("url = ?", new String[]{url}, null);
        // url is the primary key, so there is at most one match; null when the song is not stored.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Inserts or replaces the song's row, stamped with the time of saving. */
    public void save(TrackDetails song) {
        // CONFLICT_REPLACE drops the old row and writes a new one, so every column comes from the
        // passed song: saving a copy whose favourite flag is false unchecks it, and its play
        // counts overwrite the stored ones.
        getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String url) {
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    public List<TrackDetails> getAll() {
        return query(null, null, "timestamp DESC");
    }

    public List<TrackDetails> getFavourites() {
        return query("favourite = 1", null, "timestamp DESC");
    }

    public List<TrackDetails> getMostPlayed() {
        // Only songs with a recent count above 0 are listed. The highest play_count comes first
        // and ties go to the newest save, so counts 5, 3, 3 list as the 5, then the newer of the
        // two 3s.
        return query("recent > 0", null, "play_count DESC, timestamp DESC");
    }

    private List<TrackDetails> query(String selection, String[] args, String order) {
        // A null selection returns every row and a null order leaves the order to SQLite.
        return readSongs(getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, order));
    }

    static ContentValues toValues(TrackDetails song) {
        ContentValues values = new ContentValues();
        values.put("url", song.getUrl());
        values.put("item_id", song.getItemId());
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("thumbnail", song.getThumbnail());
        values.put("cover_url", song.getCoverUrl());
        values.put("album_id", song.getAlbumId());
        values.put("duration", song.getDuration());
        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        values.put("local", song.isLocal() ? 1 : 0);
        values.put("download_state", song.getDownloadState());
        values.put("favourite", song.isFavourite() ? 1 : 0);
        values.put("play_count", song.getPlaybackCount());
        values.put("recent", song.getRecentCount());
        // The stored timestamp is always the time of saving, never the timestamp the song object
        // carries, which is what orders the lists newest first.
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }

    /** Reads (and closes) a cursor over COLUMNS. */
    static List<TrackDetails> readSongs(Cursor c) {
        List<TrackDetails> songs = new ArrayList<>();
        while (c.moveToNext()) {
            TrackDetails song = new TrackDetails();
            song.setUrl(c.getString(0));
            song.setItemId(c.getString(1));
            song.setTitle(c.getString(2));
            song.setArtist(c.getString(3));
            song.setThumbnail(c.getString(4));
            song.setCoverUrl(c.getString(5));
            song.setAlbumId(c.getLong(6));
            song.setDuration(c.getLong(7));
            song.setLocal(c.getInt(8) == 1);
            song.setDownloadState(c.getInt(9));
            song.setFavourite(c.getInt(10) == 1);
            song.setPlaybackCount(c.getInt(11));
            song.setRecentCount(c.getInt(12));
            song.setTimestamp(c.getLong(13));
            // Every song read back is marked playable; that flag is not stored.
            song.setPlayable(true);
            songs.add(song);
        }
        // The cursor is closed here, so callers pass a fresh cursor and must not use it
        // afterwards.
        c.close();
        return songs;
    }
}
