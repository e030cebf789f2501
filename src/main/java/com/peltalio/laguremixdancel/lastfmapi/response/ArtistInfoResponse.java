/*
 * Gson maps the reply's artist object onto an ImageList of images.
 */
package com.peltalio.laguremixdancel.lastfmapi.response;

import com.google.gson.annotations.SerializedName;

public class ArtistInfoResponse {
    @SerializedName("artist")
    public ImageList artist;
}
