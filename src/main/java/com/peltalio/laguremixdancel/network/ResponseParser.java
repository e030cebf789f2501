/*
 * Turns server replies into lists of TrackDetails or Song. parseTracks and parseSongs first unwrap
 * the reply with AppUtils.extractData and decode the URL-safe Base64 payload;
 * parseTracksFromObject starts from an already parsed object, and parseCollection parses plain
 * JSON. Every method catches any exception, prints its stack trace and returns the list built so
 * far, so callers get an empty or partial list instead of an error. A missing artist becomes
 * Various Artists, and every track is marked playable.
 */
package com.peltalio.laguremixdancel.network;

import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.UrlSafeBase64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
    /**
     * The result is the server's envelope around URL-safe Base64; its data is taken first, then
     * decoded.
     */
    public static List<TrackDetails> parseTracks(String result) throws JSONException{

        List<TrackDetails> tracks = new ArrayList<>();

        // Any failure here, such as a bad envelope, bad Base64 or malformed JSON, is caught below;
        // tracks added before the failure stay in the returned list.
        try {
            String encodedData, decoded;
            encodedData = AppUtils.extractData(result);
            decoded = UrlSafeBase64.decode(encodedData);
            JSONObject root = new JSONObject(decoded);
            JSONArray jsonArray = null;

            // view_now is one URL template shared by all items; optString gives an empty string
            // when it is absent, which leaves every track URL empty.
            String url = root.optString("view_now");
            jsonArray = root.optJSONArray("list_items");

            // optJSONArray gives null when list_items is missing or is not an array; length() then
            // throws, the catch handles it, and the list comes back empty.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++){
                    TrackDetails track = new TrackDetails();
                    track.setTitle(jsonArray.getJSONObject(i).optString("title"));
                    String artist = (jsonArray.getJSONObject(i).optString("artist"));
                    // An artist that is absent or empty becomes Various Artists.
                    if (artist == null || artist.equals("")){
                        artist = "Various Artists";
                    }
                    track.setArtist(artist);
                    track.setThumbnail(jsonArray.getJSONObject(i).optString("thumb"));
                    // optInt gives 0 for a count that is missing or not numeric.
                    track.setPlaybackCount(jsonArray.getJSONObject(i).optInt("playback_count"));
                    track.setLikesCount(jsonArray.getJSONObject(i).optInt("favoritings_count"));
                    // Each item's view_id fills the {VIEWID} slot: template a/{VIEWID}/b with
                    // view_id 42 gives a/42/b.
                    track.setUrl(url.replace("{VIEWID}", jsonArray.getJSONObject(i).optString("view_id")));
                    track.setItemId(jsonArray.getJSONObject(i).optString("item_id"));
                    // is_download is stored unchanged as the download-state integer.
                    track.setDownloadState(jsonArray.getJSONObject(i).optInt("is_download"));
                    track.setPlayable(true);
                    tracks.add(track);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Same mapping as parseTracks, but it starts from a parsed root, so no envelope extraction or
     * Base64 decoding happens here.
     */
    public static List<TrackDetails> parseTracksFromObject(JSONObject root) throws JSONException{

        List<TrackDetails> tracks = new ArrayList<>();

        try {
            JSONArray jsonArray = null;

            String url = root.optString("view_now");
            jsonArray = root.optJSONArray("list_items");

            // The null check lets a missing list_items return an empty list without going through
            // the catch.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++){
                    TrackDetails track = new TrackDetails();
                    track.setTitle(jsonArray.getJSONObject(i).optString("title"));

                    String artist = (jsonArray.getJSONObject(i).optString("artist"));
                    if (artist== null || artist.equals("")){
                        artist = "Various Artists";
                    }

                    track.setArtist(artist);
                    track.setThumbnail(jsonArray.getJSONObject(i).optString("thumb"));
                    track.setPlaybackCount(jsonArray.getJSONObject(i).optInt("playback_count"));
                    track.setLikesCount(jsonArray.getJSONObject(i).optInt("favoritings_count"));
                    track.setUrl(url.replace("{VIEWID}", jsonArray.getJSONObject(i).optString("view_id")));
                    track.setItemId(jsonArray.getJSONObject(i).optString("item_id"));
                    track.setDownloadState(jsonArray.getJSONObject(i).optInt("is_download"));
                    track.setPlayable(true);
                    tracks.add(track);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Decodes the reply the same way as parseTracks but builds Song objects, which carry a data
     * URL and playlist id for each item instead of a templated view URL.
     */
    public static List<Song> parseSongs(String result) throws JSONException{

        List<Song> songs = new ArrayList<>();

        try {
            String encodedData = AppUtils.extractData(result);
            String decoded = UrlSafeBase64.decode(encodedData);
            JSONObject root = new JSONObject(decoded);
            JSONArray jsonArray = null;

            jsonArray = root.optJSONArray("list_items");

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++){
                    Song song = new Song();
                    song.dataUrl = (jsonArray.getJSONObject(i).optString("get_data"));
                    // Artist is fixed to Various Artists for every song; the reply's artist field
                    // is not read.
                    song.artist = "Various Artists";
                    song.name = (jsonArray.getJSONObject(i).optString("name"));
                    song.thumbnail = (jsonArray.getJSONObject(i).optString("thumb"));
                    song.downloadFlag = (jsonArray.getJSONObject(i).optInt("is_download"));
                    song.playlistId = jsonArray.getJSONObject(i).optString("play_list_id");
                    song.playbackCount = jsonArray.getJSONObject(i).optInt("playback_count");
                    songs.add(song);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return songs;
    }

    /**
     * Parses result directly as JSON, with no envelope or Base64 step, and reads its collection
     * array.
     */
    public static List<TrackDetails> parseCollection(String result) throws JSONException{

        List<TrackDetails> tracks = new ArrayList<>();

        try {

            JSONObject root = new JSONObject(result);
            JSONArray jsonArray = root.optJSONArray("collection");

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++){
                    // getJSONObject throws when an entry is not an object, which ends the loop
                    // through the catch with the tracks gathered so far.
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item != null) {
                        TrackDetails track = new TrackDetails();
                        track.setTitle(item.optString("title"));
                        String artist = (item.optString("artist"));
                        if (artist == null || artist.equals("")){
                            artist = "Various Artists";
                        }
                        track.setArtist(artist);
                        // The play URL comes from the AppConstants template with {TRACK_ID}
                        // replaced by the item id, so id 123 fills that slot with 123. A null
                        // template or an empty id leaves the URL empty.
                        String streamUrl = AppConstants.urlSearchPlay;
                        String streamId = item.optString("id");
                        if (streamUrl == null || streamId.equals("")){
                            streamUrl = "";
                        }else {
                            streamUrl = streamUrl.replace("{TRACK_ID}", streamId);
                        }
                        track.setUrl(streamUrl);
                        // Every collection track gets the shared default icon, since the reply's
                        // artwork is not read.
                        track.setThumbnail(AppConstants.defaultIcon);
                        track.setPlaybackCount(item.optInt("playback_count"));
                        track.setLikesCount(item.optInt("likes_count"));
                        track.setItemId(item.optString("item_id"));
                        // downloadable true or false becomes 1 or 0, the same integer form the
                        // other parsers take from is_download.
                        track.setDownloadState(item.optBoolean("downloadable") ? 1 : 0);
                        track.setPlayable(true);
                        tracks.add(track);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tracks;
    }
}
