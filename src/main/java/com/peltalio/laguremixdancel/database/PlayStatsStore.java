/*
 * Holds three tables in playlists.db: playlists, playlist_songs and play_stats. playlist_songs has
 * the song columns of FavouriteDatabase plus a playlist id and a position. Playlist reads run
 * PLAYLIST_QUERY through readPlaylists, which maps its five columns onto a Song record. Song rows
 * are written with FavouriteDatabase.toValues and read with FavouriteDatabase.readSongs, so they
 * round-trip the same way as favourites. play_stats keeps a play count and a summed duration per
 * song id. One instance is kept per application context.
 */
package com.peltalio.laguremixdancel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists with their songs, and the play counts of songs by id. A playlist is handed out as a
 * Song record: name, thumbnail (the cover of its first song that has one), playbackCount (the
 * number of songs), id and timestamp.
 */
public class PlayStatsStore extends SQLiteOpenHelper {

    /**
     * The column order id, name, timestamp, song count, thumbnail matches the indexes in
     * readPlaylists. Both subqueries run per playlist, and a playlist with no song thumbnail gets
     * a null thumbnail. The string ends with the FROM clause so that ORDER BY or WHERE can be
     * appended.
     */
    private static final String PLAYLIST_QUERY = "SELECT p.id, p.name, p.timestamp,"
            + " (SELECT COUNT(*) FROM playlist_songs s WHERE s.playlist_id = p.id),"
            + " (SELECT s.thumbnail FROM playlist_songs s WHERE s.playlist_id = p.id AND s.thumbnail IS NOT NULL"
            + " AND s.thumbnail != '' ORDER BY s.position LIMIT 1) FROM playlists p";
    private static PlayStatsStore instance;
    private final Context appContext;

    private PlayStatsStore(Context context) {
        super(context, "playlists.db", null, 1);
        appContext = context;
    }

    public static synchronized PlayStatsStore getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PlayStatsStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, timestamp INTEGER)");
        // position is AUTOINCREMENT, so each added song gets a larger position than any before and
        // the playlist keeps the order songs were added. UNIQUE (playlist_id, url) lets a URL
        // appear once per playlist but in any number of playlists.
        db.execSQL("CREATE TABLE playlist_songs (position INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " url TEXT, " + FavouriteDatabase.SONG_COLUMNS + ", UNIQUE (playlist_id, url))");
        // play_stats is keyed by the song id and has no link to the playlist tables.
        db.execSQL("CREATE TABLE play_stats (song_id TEXT PRIMARY KEY, play_count INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Song> getPlaylists() {
        // Playlist ids autoincrement, so ordering by id lists the playlists in order of creation.
        return readPlaylists(getReadableDatabase().rawQuery(PLAYLIST_QUERY + " ORDER BY p.id", null));
    }

    public Song getPlaylist(long id) {
        List<Song> found = readPlaylists(getReadableDatabase().rawQuery(PLAYLIST_QUERY + " WHERE p.id = ?",
                new String[]{String.valueOf(id)}));
        // null when no playlist has that id.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Creates an empty playlist and returns its id. */
    public long createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("timestamp", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert("playlists", null, values);
    }

    /** Saves the record's name and timestamp. */
    public void updatePlaylist(Song playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.name);
        values.put("timestamp", playlist.timestamp);
        // Only name and timestamp are stored; the song count and thumbnail of the record are
        // derived by PLAYLIST_QUERY and are not written.
        getWritableDatabase().update("playlists", values, "id = ?", new String[]{String.valueOf(playlist.id)});
    }

    public void removePlaylist(long id) {
        String[] args = {String.valueOf(id)};
        // The playlist's songs are deleted before the playlist row itself; no foreign key removes
        // them, so both deletes are needed.
        getWritableDatabase().delete("playlist_songs", "playlist_id = ?", args);
        getWritableDatabase().delete("playlists", "id = ?", args);
    }

    public List<TrackDetails> getPlaylistSongs(long id) {
        // Ordered by position, so the songs come back in the order they were added.
        return FavouriteDatabase.readSongs(getReadableDatabase().query("playlist_songs", FavouriteDatabase.COLUMNS,
                "playlist_id = ?", new String[]{String.valueOf(id)}, null, null, "position"));
    }

    /** Adds the song at the end of the playlist; false when it is there already. */
    public boolean addSong(long playlistId, TrackDetails song) {
        ContentValues values = FavouriteDatabase.toValues(song);
        // toValues also stamps the row with the current time; playlist_id is not in COLUMNS, so
        // readSongs never returns it.
        values.put("playlist_id", playlistId);
        // CONFLICT_IGNORE makes the insert return -1 when the URL is already in the playlist, so
        // adding the same song twice returns true then false, and the song keeps its first
        // position.
        return getWritableDatabase().insertWithOnConflict("playlist_songs", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void removeSong(long playlistId, String url) {
        getWritableDatabase().delete("playlist_songs", "playlist_id = ? AND url = ?",
                new String[]{String.valueOf(playlistId), url});
    }

    public int getPlayCount(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT play_count FROM play_stats WHERE song_id = ?", new String[]{id});
        // A song id with no row counts as 0 plays.
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /** Counts one more play of the song and adds its duration. */
    public void addPlayDuration(long duration, String id) {
        SQLiteDatabase db = getWritableDatabase();
        // The insert is skipped when the song already has a row, so the update below always finds
        // one. For example, a first call with duration 1000 leaves play_count 1 and duration 1000,
        // and a second call with 500 leaves 2 and 1500.
        db.execSQL("INSERT OR IGNORE INTO play_stats VALUES (?, 0, 0)", new Object[]{id});
        db.execSQL("UPDATE play_stats SET play_count = play_count + 1, duration = duration + ? WHERE song_id = ?",
                new Object[]{duration, id});
    }

    private List<Song> readPlaylists(Cursor c) {
        List<Song> playlists = new ArrayList<>();
        while (c.moveToNext()) {
            Song playlist = new Song();
            // Indexes follow the column order of PLAYLIST_QUERY; playbackCount holds the number of
            // songs, not plays.
            playlist.id = c.getLong(0);
            playlist.name = c.getString(1);
            playlist.timestamp = c.getLong(2);
            playlist.playbackCount = c.getInt(3);
            playlist.thumbnail = c.getString(4);
            playlists.add(playlist);
        }
        c.close();
        return playlists;
    }
}
