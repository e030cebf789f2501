/*
 * Gson fills images from the JSON "image" array of ImageItem entries.
 */
package com.peltalio.laguremixdancel.lastfmapi.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageList {
    @SerializedName("image")
    public List<ImageItem> images;
}
