/*
 * Builds the media tables on a fresh in-memory SQLite database on each onCreate, so every run
 * starts from the library file and nothing written is kept. Unlike the platform provider, it never
 * reads the volume segment of a uri, so internal and external uris reach the same tables.
 */
package stub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Stands in for the device's media database (android.provider.MediaStore, authority "media") in
 * runs and tests: audio media, albums, artists, genres and genre members over an in-memory SQLite
 * database, queried, inserted into, updated and deleted from with the caller's own selection,
 * arguments and sort order. Albums and artists are views over the songs, so their counts follow
 * deletes. Album art is served as files. Filled in onCreate from the JSON file named by the system
 * property media.library (default stubs/media/library.json): {"songs": [{title, artist, album,
 * genre, composer, duration, track, date_added, path, album_art}]}; relative paths are taken from
 * the file's folder.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, composer TEXT, _data TEXT, duration INTEGER, track INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_id INTEGER, mime_type TEXT, _size INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, count(*) AS numsongs,"
                + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                + " FROM audio WHERE is_music != 0 AND album_id IS NOT NULL GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(DISTINCT album_id) AS number_of_albums,"
                + " count(*) AS number_of_tracks FROM audio WHERE is_music != 0 AND artist_id IS NOT NULL GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio_id, genre_id FROM audio"
                + " JOIN audio_genres_map ON audio._id = audio_id");
        load(new File(System.getProperty("media.library", "stubs/media/library.json")));
        return true;
    }

    private void load(File file) {
        try {
            JSONArray songs = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("songs");
            File dir = file.getAbsoluteFile().getParentFile();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("title", s.getString("title"));
                v.put("artist", s.optString("artist", "<unknown>"));
                v.put("artist_id", idOf("artist", "artist_id", s.optString("artist", "<unknown>")));
                v.put("album", s.optString("album", "<unknown>"));
                long albumId = idOf("album", "album_id", s.optString("album", "<unknown>"));
                v.put("album_id", albumId);
                v.put("composer", s.optString("composer", ""));
                v.put("_data", resolve(dir, s.getString("path")));
                v.put("duration", s.optLong("duration"));
                v.put("track", s.optInt("track"));
                v.put("date_added", s.optLong("date_added", System.currentTimeMillis() / 1000));
                long id = insert(MediaStoreUris.AUDIO, v);
                if (s.has("album_art")) {
                    db.execSQL("INSERT OR REPLACE INTO album_art (album_id, _data) VALUES (?, ?)",
                            new Object[]{albumId, resolve(dir, s.getString("album_art"))});
                }
                if (s.has("genre")) {
                    db.execSQL("INSERT OR IGNORE INTO genres (name) VALUES (?)", new Object[]{s.getString("genre")});
                    db.execSQL("INSERT INTO audio_genres_map (audio_id, genre_id) SELECT ?, _id FROM genres WHERE name = ?",
                            new Object[]{id, s.getString("genre")});
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("media library " + file + ": " + e, e);
        }
    }

    private static String resolve(File dir, String path) {
        File f = new File(path);
        return (f.isAbsolute() ? f : new File(dir, path)).getAbsolutePath();
    }

    // The id the name already has in the songs, or the next free one.
    private long idOf(String nameColumn, String idColumn, String name) {
        Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + nameColumn + " = ?"
                + " UNION ALL SELECT ifnull(max(" + idColumn + "), 0) + 1 FROM audio", new String[]{name});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Table, extra selection and its argument for a media uri: content://media/{volume}/audio/... */
    private static final class MediaStoreUris {
        static final String AUDIO = "audio";
        final String table;
        String where;
        String arg;

        MediaStoreUris(Uri uri) {
            List<String> p = uri.getPathSegments();
            String kind = p.size() > 2 ? p.get(2) : "";
            if (kind.equals("genres") && p.size() > 4 && p.get(4).equals("members")) {
                table = "genre_members";
                where = "genre_id = ?";
                arg = p.get(3);
            } else {
                // Any other segment is used as the table name as it stands; the platform provider
                // rejects uris it does not know, while here an unknown name fails only when SQLite
                // finds no such table.
                table = kind.equals("media") ? AUDIO : kind;
                if (p.size() > 3) {
                    where = "_id = ?";
                    arg = p.get(3);
                }
            }
        }

        String selection(String selection) {
            if (where == null) return selection;
            return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] args) {
            if (where == null) return args;
            String[] all = new String[(args == null ? 0 : args.length) + 1];
            all[0] = arg;
            if (args != null) System.arraycopy(args, 0, all, 1, args.length);
            return all;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MediaStoreUris m = new MediaStoreUris(uri);
        return db.query(m.table, projection, m.selection(selection), m.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = insert(new MediaStoreUris(uri).table, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    private long insert(String table, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (v.containsKey("_data")) {
            File file = new File(v.getAsString("_data"));
            v.put("bucket_id", String.valueOf(file.getParent()).toLowerCase().hashCode());
            if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        }
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        return db.insert(table, null, v);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        MediaStoreUris m = new MediaStoreUris(uri);
        return db.update(m.table, values, m.selection(selection), m.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        MediaStoreUris m = new MediaStoreUris(uri);
        return db.delete(m.table, m.selection(selection), m.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every uri, where the platform provider answers with the MIME
        // type of the item or list.
        return null;
    }

    /** content://media/external/audio/albumart/{album id}: the album's cover file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", new String[]{uri.getLastPathSegment()});
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null || !new File(path).exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
