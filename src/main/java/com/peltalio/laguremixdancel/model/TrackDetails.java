/*
 * Holds one track's display, playback and bookkeeping data behind getters and setters. A few alias
 * getters read through the primary getters, so callers can use either name. ResponseParser builds
 * these from server JSON and marks each one playable. A static helper counts calendar days between
 * a timestamp and now in the device's time zone.
 */
package com.peltalio.laguremixdancel.model;

public class TrackDetails {

    /**
     * These strings all start null except thumbnail, which the constructor sets to an empty
     * string, so code reading title, url or the others must allow for null.
     */
    private String coverUrl, title, artist, url, thumbnail, itemId;
    private int trackNumber, downloadState, playbackCount, likesCount, recentCount;
    private long duration, timestamp, albumId;
    /**
     * This field is public, unlike its neighbours, so it can be written directly as well as
     * through setPlayable; both routes change the same field.
     */
    public boolean playable;
    private boolean local;
    private boolean favourite;
    private boolean visible;
    private String genre;
    private int sortOrder;


    /**
     * Only the thumbnail assignment changes a default, because the booleans and sortOrder would
     * already be false and 0.
     */
    public TrackDetails() {
        favourite = false;
        visible = false;
        thumbnail = "";
        sortOrder = 0;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    /**
     * Returns the title alone, which stays null until setTitle runs.
     */
    @Override
    public String toString() {
        return this.title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(int playbackCount) {
        this.playbackCount = playbackCount;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getRecentCount() {
        return recentCount;
    }

    public void setRecentCount(int recentCount) {
        this.recentCount = recentCount;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * These aliases call the getters rather than reading fields, so a subclass that overrides
     * getUrl, getThumbnail, getItemId or getArtist changes both names at once.
     */
    public String getPath() { return getUrl(); }
    public String getArtwork() { return getThumbnail(); }
    /**
     * getId returns the String item id, not a numeric id like albumId.
     */
    public String getId() { return getItemId(); }
    public String getDescription() { return getArtist(); }

    /** Whole days between the day of the given time (ms) and today, in local time; 0 for today. */
    public static long dayDifference(long time) {
        long now = System.currentTimeMillis();
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        long day = 24L * 60 * 60 * 1000;
        // Each instant is shifted by its own offset, so a daylight-saving change between the two
        // is handled. With a UTC+2 zone, now at 00:30 UTC on day 10 and time at 23:00 UTC on day 9
        // both land on local day 10, giving 0. A time in the future gives a negative count.
        return (now + zone.getOffset(now)) / day - (time + zone.getOffset(time)) / day;
    }
}
