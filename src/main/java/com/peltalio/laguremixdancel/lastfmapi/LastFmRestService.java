/*
 * Retrofit interface for artist and album info lookups: each fixed query string sets the method
 * and JSON format, the @Query values are appended to it, and results arrive asynchronously through
 * the Callback.
 */
package com.peltalio.laguremixdancel.lastfmapi;

import com.peltalio.laguremixdancel.lastfmapi.response.ArtistInfoResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public interface LastFmRestService {
    @GET("/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    @Headers("Cache-Control: public")
    void getArtistInfo(@Query("artist") String artist, Callback<ArtistInfoResponse> cb);


    /**
     * No response class is used here, so the album reply comes back as an untyped Object.
     */
    @GET("/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    @Headers("Cache-Control: public")
    void getAlbumInfo(@Query("artist") String artist, @Query("album") String album, Callback<Object> cb);
}
