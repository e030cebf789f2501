/*
 * Builds JSON strings for list, search and action requests. All three share the playlist id, type,
 * user id, mac and dvid keys and differ only in their extra fields.
 */
package com.peltalio.laguremixdancel.network;

import com.peltalio.laguremixdancel.config.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestJson {
    public static String buildListRequest(String playlist_id, String type, String query_type, int page, int limit, String userId, String mac, String dvid) throws JSONException{
        JSONObject json = new JSONObject();
        json.put(AppConstants.KEY_PLAYLIST_ID, playlist_id);
        // Concatenating with an empty string turns a null type into the text null rather than
        // dropping the key.
        json.put("type", ""+type);
        json.put(AppConstants.KEY_QUERY_TYPE, query_type);
        // page and limit are sent as strings, so page 2 and limit 20 become "2" and "20".
        json.put("page", ""+page);
        json.put("limit", ""+limit);
        json.put(AppConstants.KEY_USER_ID, userId);
        json.put("mac", mac);
        json.put("dvid", dvid);

        return json.toString();
    }

    public static String buildSearchRequest(String playlist_id, String type, String value, int page, int limit, String userId, String mac, String dvid) throws JSONException{
        JSONObject json = new JSONObject();
        json.put(AppConstants.KEY_PLAYLIST_ID, playlist_id);
        json.put("type", ""+type);
        // The search text goes under AppConstants.KEY_SEARCH_VALUE, where list requests put the
        // query type.
        json.put(AppConstants.KEY_SEARCH_VALUE, value);
        json.put("page", ""+page);
        json.put("limit", ""+limit);
        json.put(AppConstants.KEY_USER_ID, userId);
        json.put("mac", mac);
        json.put("dvid", dvid);

        return json.toString();
    }

    /**
     * Action requests carry action_type and item_id instead of the paging fields.
     */
    public static String buildActionRequest(String playlist_id, String type, String action_type, String item_id, String userId, String mac, String dvid) throws JSONException{
        JSONObject json = new JSONObject();
        json.put(AppConstants.KEY_PLAYLIST_ID, playlist_id);
        json.put("type", ""+type);
        json.put("action_type", action_type);
        json.put("item_id", item_id);
        json.put(AppConstants.KEY_USER_ID, userId);
        json.put("mac", mac);
        json.put("dvid", dvid);
        return json.toString();
    }
}
