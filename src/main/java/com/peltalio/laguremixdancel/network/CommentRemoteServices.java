/*
 * Retrofit interface that posts a form-encoded comment (subject, email, type, content, package
 * name) to a path the caller chooses; the reply arrives asynchronously in the Callback.
 */
package com.peltalio.laguremixdancel.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface CommentRemoteServices {

    @FormUrlEncoded
    @POST("/{path}")
    void comment(@Path(value = "path", encode =false) String path, @Field(value = "subject") String subject, @Field(value = "email") String email,
                 @Field(value = "type") String type, @Field(value = "content") String content, @Field(value = "package_name") String packageName, Callback<Object> callback);
}
