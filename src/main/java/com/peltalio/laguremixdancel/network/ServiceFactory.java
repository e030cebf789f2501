/*
 * Lazily builds and caches one Retrofit proxy each for RemoteServices and CommentRemoteServices,
 * each with its own OkHttp client and an endpoint from AppConstants. The first call to each getter
 * fixes that service's timeouts; later calls return the cached proxy and ignore longTimeout.
 */
package com.peltalio.laguremixdancel.network;

import com.peltalio.laguremixdancel.config.AppConstants;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ServiceFactory {

    private static RemoteServices remoteServices;
    private static CommentRemoteServices commentServices;
    /**
     * Copied from AppConstants.BASE_URL when this class initializes; the comment service uses a
     * separate endpoint.
     */
    private static final String baseUrl = AppConstants.BASE_URL;

    public static RemoteServices getRemoteServices(boolean longTimeout) {

        // A non-null cache skips everything below, including the timeout choice.
        if (remoteServices != null) {
            return remoteServices;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        // Long mode allows 15 s to connect and 15 s to read; normal mode allows 10 s for each.
        if (longTimeout) {
            okHttpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        } else {
            okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        }

        // Logging is turned off, so requests and responses are not written to the log.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(baseUrl)
                .build();

        remoteServices  = restAdapter.create(RemoteServices.class);

        return remoteServices;
    }

    public static CommentRemoteServices getCommentServices(boolean longTimeout) {

        // This proxy is cached apart from remoteServices, so each service fixes its own timeouts
        // on its own first call.
        if (commentServices != null) {
            return commentServices;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        if (longTimeout) {
            okHttpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        } else {
            okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(AppConstants.COMMENT_BASE_URL)
                .build();

        commentServices  = restAdapter.create(CommentRemoteServices.class);

        return commentServices;
    }
}
