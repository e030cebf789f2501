/*
 * Gson fills url from each image entry's "#text" key.
 */
package com.peltalio.laguremixdancel.lastfmapi.response;

import com.google.gson.annotations.SerializedName;

public class ImageItem {
    @SerializedName("#text")
    public String url;
}
