package com.peltalio.laguremixdancel.lastfmapi;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Builds one shared Last.fm service lazily; the first caller's timeout choice applies to every
 * later call.
 */
public class LastFmClient {

    private static LastFmRestService service;

    /**
     * longTimeout only matters on the first call, since later calls return the cached
     * instance.
     */
    public static LastFmRestService getService(boolean longTimeout) {

        // This check-then-assign is unsynchronised, so concurrent first calls may each build a
        // separate adapter.
        if (service != null) {
            return service;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        if (longTimeout) {
            // The long timeout allows 10 s to connect and 10 s to read, double the default 5 s.
            okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        } else {
            okHttpClient.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(5000, TimeUnit.MILLISECONDS);
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(System.getProperty("app.lastfm", "http://ws.audioscrobbler.com/2.0"))
                .build();

        service  = restAdapter.create(LastFmRestService.class);

        return service;
    }
}
