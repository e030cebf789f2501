package com.peltalio.laguremixdancel.util;

import android.content.Context;

import com.google.gson.Gson;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.network.ResponseParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The server's response envelope, the stored defaults the app starts from, and the hidden values. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    private static String envelope(String json) throws Exception {
        // Builds a body the way the server sends it: one string field "data" holding the URL-safe
        // Base64 of the JSON payload.
        return "{\"data\":\"" + UrlSafeBase64.encode(json) + "\"}";
    }

    @Test
    public void envelopeCarriesUrlSafeBase64OfThePayload() throws Exception {
        // Characters whose Base64 holds '+', '/' and padding, as the server sends them.
        String payload = "{\"service_status\":1,\"list_items\":[{\"title\":\"Ünïcødé ?>~\",\"view_id\":\"7\"}],"
                + "\"view_now\":\"http://h/v/{VIEWID}\"}";
        String body = envelope(payload);
        // URL-safe Base64 replaces '+' and '/', so neither may appear in the body.
        assertFalse(body.contains("+") || body.contains("/"));
        // The screens turn the Retrofit body back into JSON with Gson, which escapes '=' as \u003d.
        String viaGson = new Gson().toJson(new Gson().fromJson(body, Object.class));
        // extractData must still return the exact payload, non-ASCII text included, after Gson has
        // re-escaped the body.
        assertEquals(payload, UrlSafeBase64.decode(AppUtils.extractData(viaGson)));
        List<TrackDetails> tracks = ResponseParser.parseTracks(viaGson);
        assertEquals(1, tracks.size());
        assertEquals("Ünïcødé ?>~", tracks.get(0).getTitle());
        assertEquals("http://h/v/7", tracks.get(0).getUrl());

        // extractData throws JSONException on a non-object, on an object without "data" and on
        // text that is not JSON, while parseTracks answers each of them with an empty list instead
        // of throwing.
        for (String bad : new String[]{"[]", "{\"other\":1}", "not json"}) {
            try {
                AppUtils.extractData(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
            assertEquals(0, ResponseParser.parseTracks(bad).size());
        }
    }

    @Test
    public void firstRunDefaults() {
        Context c = RuntimeEnvironment.getApplication();
        // MainActivity's first-run checks and MusicPlayerActivity's theme fallback
        assertEquals(-1, PlaybackPrefs.getSavedPage(c));
        assertEquals(0, PlaybackPrefs.getTimerMinutes(c));
        assertEquals(-1, PlaybackPrefs.getAccentIndex(c));
        assertEquals(-1, PlaybackPrefs.getTheme(c));
        // the service: nothing playing, queue at 0, no shuffle or repeat, online search closed
        assertFalse(PlaybackPrefs.isPlaying(c));
        assertEquals(0, PlaybackPrefs.getQueueIndex(c));
        assertFalse(PlaybackPrefs.isShuffle(c));
        assertEquals(0, PlaybackPrefs.getRepeatMode(c));
        assertEquals(0, PlaybackPrefs.getServiceStatus(c));
        assertFalse(PlaybackPrefs.isRated(c));
    }

    @Test
    public void applicationStartsWithEmptyHiddenValues() {
        // AppApplication.onCreate ran on the empty raw/sound and fu_* resources
        for (String value : new String[]{AppConstants.soundData, AppConstants.fu1, AppConstants.fu5,
                AppConstants.requestKey, AppConstants.configPath}) {
            assertEquals("", value);
        }
        Map<String, String> headers = AppConstants.headers;
        // The User-Agent header is present even though every hidden value above is empty.
        assertEquals(true, headers.containsKey("User-Agent"));
    }
}
