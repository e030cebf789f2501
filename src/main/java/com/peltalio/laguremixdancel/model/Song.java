/*
 * Public-field song record that ResponseParser.parseSongs fills; thumbnail starts empty, not null.
 */
package com.peltalio.laguremixdancel.model;

public class Song {
    public String name, artist, dataUrl;
    public String thumbnail = "";
    public int downloadFlag = 0;
    public String playlistId;
    public int playbackCount;
    public long id, timestamp;
}
