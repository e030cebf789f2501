/*
 * Retrofit interface posting one form field, data, to an unencoded path the caller chooses; the
 * untyped reply arrives asynchronously through the Callback.
 */
package com.peltalio.laguremixdancel.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RemoteServices {

    @FormUrlEncoded
    @POST("/{path}")
    void getData(@Path(value = "path", encode =false) String path, @Field(value = "data") String data, Callback<Object> callback);
}
