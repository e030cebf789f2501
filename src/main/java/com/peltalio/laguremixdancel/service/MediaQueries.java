/*
 * Holds static helpers over the MediaStore content provider. Every track list goes through
 * queryTracks, which maps TRACK_COLUMNS onto TrackDetails and attaches album art from a map that
 * getAlbumArt builds once per query. Album, artist, genre and composer lists are MediaItem records
 * built by mediaItem. Search merges track results and queryGroups results into sections through
 * addSection. Each query returns an empty list when the resolver gives a null cursor, and track
 * and composer queries keep only rows MediaStore marks as music.
 */
package com.peltalio.laguremixdancel.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.model.MediaItem;
import com.peltalio.laguremixdancel.model.TrackDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's music from MediaStore. Local tracks are played from their file path in url,
 * carry the album id (the album-art id the player uses), the album-art path in thumbnail and the
 * duration in ms. Media groups carry the detail screen's type (1 album, 3 artist, 4 genre,
 * 6 composer, 0 folder) and their name as both title and name.
 * Search results are sorted into sections, each after a header (sort order 4): songs (0), albums
 * (1), artists (2) and genres (3); the id of an album or artist is in timestamp.
 */
public class MediaQueries {

    /**
     * The order sets the cursor indexes queryTracks reads: 0 id, 1 title, 2 artist, 3 album id, 4
     * file path, 5 duration.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION};
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";

    public static boolean isRemoteSupported() {
        // Both checks compare only the running platform version.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportsBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** All songs by title, or the newly added first. */
    public static List<TrackDetails> getSongs(Context context, boolean newlyAdded) {
        // DATE_ADDED DESC puts the newest first; COLLATE NOCASE sorts titles without regard to
        // case, so "abba" and "ABBA" sit together.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC, null,
                newlyAdded ? MediaStore.Audio.Media.DATE_ADDED + " DESC" : MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
    }

    public static List<TrackDetails> getAlbumSongs(Context context, long albumId) {
        // An album's songs are ordered by track number, then title.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE);
    }

    public static List<TrackDetails> getArtistSongs(Context context, long artistId) {
        // An artist's songs are grouped by album name, then ordered by track number.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?",
                new String[]{String.valueOf(artistId)}, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK);
    }

    /** Songs of the folder whose bucket id is given. */
    public static List<TrackDetails> getFolderSongs(Context context, long folderId) {
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND " + MediaStore.Audio.Media.BUCKET_ID + " = ?",
                new String[]{String.valueOf(folderId)}, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
    }

    public static List<TrackDetails> getGenreSongs(Context context, String genre) {
        List<TrackDetails> songs = new ArrayList<>();
        // A genre name can match more than one genre id; the songs of each id are appended in
        // turn, so title order holds only within each id's part.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = ?", new String[]{genre}, null);
        if (c == null) return songs;
        while (c.moveToNext()) {
            songs.addAll(queryTracks(context, MediaStore.Audio.Genres.Members.getContentUri("external", c.getLong(0)),
                    MUSIC, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE"));
        }
        c.close();
        return songs;
    }

    public static List<TrackDetails> getComposerSongs(Context context, String composer) {
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND " + MediaStore.Audio.Media.COMPOSER + " = ?",
                new String[]{composer}, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
    }

    public static List<MediaItem> getAlbums(Context context) {
        List<MediaItem> items = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ALBUM_ART}, null, null, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE");
        if (c == null) return items;
        while (c.moveToNext()) {
            // Type 1 is album, with name, id, song count, no album count and the album-art path,
            // which can be null.
            items.add(mediaItem(1, c.getString(1), c.getLong(0), c.getInt(2), 0, c.getString(3)));
        }
        c.close();
        return items;
    }

    public static List<MediaItem> getArtists(Context context) {
        List<MediaItem> items = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS}, null, null, MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE");
        if (c == null) return items;
        while (c.moveToNext()) {
            // No cover yet: the row looks the artist's image up on Last.fm.
            items.add(mediaItem(3, c.getString(1), c.getLong(0), c.getInt(2), c.getInt(3), null));
        }
        c.close();
        return items;
    }

    public static List<MediaItem> getGenres(Context context) {
        List<MediaItem> items = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                MediaStore.Audio.Genres.NAME + " COLLATE NOCASE");
        if (c == null) return items;
        while (c.moveToNext()) {
            // Each genre's songs are counted by running a full track query, which also builds the
            // album-art map when the genre has songs; genres with no music are left out.
            int count = queryTracks(context, MediaStore.Audio.Genres.Members.getContentUri("external", c.getLong(0)), MUSIC, null, null).size();
            // Genres get an empty cover string rather than null.
            if (count > 0) items.add(mediaItem(4, c.getString(1), c.getLong(0), count, 0, ""));
        }
        c.close();
        return items;
    }

    public static List<MediaItem> getComposers(Context context) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Only the composer column is read; NULL composers drop out as well, since NULL != '' is
        // not true in SQL.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.COMPOSER}, MUSIC + " AND " + MediaStore.Audio.Media.COMPOSER + " != ''", null,
                MediaStore.Audio.Media.COMPOSER + " COLLATE NOCASE");
        List<MediaItem> items = new ArrayList<>();
        if (c == null) return items;
        while (c.moveToNext()) {
            // Counts rows per exact composer string; rows "Bach", "Bach", "Handel" give Bach 2 and
            // Handel 1, and the LinkedHashMap keeps the sorted order. Names that differ only in
            // case sort together but are counted apart.
            Integer n = counts.get(c.getString(0));
            counts.put(c.getString(0), n == null ? 1 : n + 1);
        }
        c.close();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // Composers have no MediaStore id, so -1 is passed.
            items.add(mediaItem(6, e.getKey(), -1, e.getValue(), 0, ""));
        }
        return items;
    }

    /** Songs, albums, artists and genres whose name contains the key, each section under a header. */
    public static List<TrackDetails> searchTracks(Context context, String key) {
        List<TrackDetails> results = new ArrayList<>();
        // The % on both sides makes LIKE match the key anywhere in the name; % or _ inside the key
        // act as wildcards, and SQLite's LIKE ignores ASCII case.
        String[] args = {"%" + key + "%"};
        addSection(context, results, R.string.songs, queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC + " AND " + MediaStore.Audio.Media.TITLE + " LIKE ?", args, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE"));
        // Albums get sort order 1 and read the artist and art columns; artists (2) and genres (3)
        // read only id and name.
        addSection(context, results, R.string.album, queryGroups(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 1,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART}, args));
        addSection(context, results, R.string.artist, queryGroups(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 2,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST}, args));
        addSection(context, results, R.string.genres, queryGroups(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 3,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, args));
        return results;
    }

    /** Sum of the songs' durations in ms. */
    public static long getTotalDuration(List<TrackDetails> songs) {
        long total = 0;
        for (TrackDetails song : songs) {
            // Durations are in ms and summed into a long, so a long list cannot overflow an int.
            total += song.getDuration();
        }
        return total;
    }

    private static void addSection(Context context, List<TrackDetails> results, int title, List<TrackDetails> items) {
        // A section with no results gets no header.
        if (items.size() > 0) {
            TrackDetails header = new TrackDetails();
            header.setTitle(context.getString(title));
            // Sort order 4 marks a header row rather than a result.
            header.setSortOrder(4);
            results.add(header);
            results.addAll(items);
        }
    }

    // Columns: id, name, then optionally artist and cover.
    private static List<TrackDetails> queryGroups(Context context, Uri uri, int sortOrder, String[] columns, String[] args) {
        List<TrackDetails> items = new ArrayList<>();
        // columns[1] is the name column, used both to filter and to order.
        Cursor c = context.getContentResolver().query(uri, columns, columns[1] + " LIKE ?", args, columns[1] + " COLLATE NOCASE");
        if (c == null) return items;
        while (c.moveToNext()) {
            TrackDetails item = new TrackDetails();
            item.setSortOrder(sortOrder);
            // The group's id travels in the timestamp field.
            item.setTimestamp(c.getLong(0));
            item.setTitle(c.getString(1));
            if (columns.length > 2) item.setArtist(c.getString(2));
            // A missing cover leaves the thumbnail unset.
            if (columns.length > 3 && c.getString(3) != null) item.setThumbnail(c.getString(3));
            items.add(item);
        }
        c.close();
        return items;
    }

    private static List<TrackDetails> queryTracks(Context context, Uri uri, String selection, String[] args, String sortOrder) {
        List<TrackDetails> songs = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, TRACK_COLUMNS, selection, args, sortOrder);
        if (c == null) return songs;
        // The album-art map is built on the first row only, so a query with no rows skips the
        // albums query and each call builds it at most once.
        Map<Long, String> art = null;
        while (c.moveToNext()) {
            if (art == null) art = getAlbumArt(resolver);
            TrackDetails song = new TrackDetails();
            song.setItemId(c.getString(0));
            song.setTitle(c.getString(1));
            song.setArtist(c.getString(2));
            song.setAlbumId(c.getLong(3));
            song.setUrl(c.getString(4));
            song.setDuration(c.getLong(5));
            // Songs whose album has no art path keep no thumbnail.
            String cover = art.get(c.getLong(3));
            if (cover != null) song.setThumbnail(cover);
            song.setLocal(true);
            song.setPlayable(true);
            songs.add(song);
        }
        c.close();
        return songs;
    }

    private static Map<Long, String> getAlbumArt(ContentResolver resolver) {
        Map<Long, String> art = new HashMap<>();
        Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
        if (c == null) return art;
        while (c.moveToNext()) {
            // Only albums with an art path go in the map, so lookups for the others return null.
            if (c.getString(1) != null) art.put(c.getLong(0), c.getString(1));
        }
        c.close();
        return art;
    }

    private static MediaItem mediaItem(int type, String name, long id, int songs, int albums, String cover) {
        MediaItem item = new MediaItem();
        item.setType(type);
        item.setTitle(name);
        // The same string is used as both title and name.
        item.setName(name);
        item.setId(id);
        item.setSongCount(songs);
        item.setAlbumCount(albums);
        item.setCover(cover);
        return item;
    }
}
