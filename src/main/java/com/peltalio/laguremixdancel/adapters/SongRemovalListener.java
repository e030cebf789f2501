package com.peltalio.laguremixdancel.adapters;

/**
 * Told which row went away after a song was removed (its file deleted, or taken off a list).
 */
public interface SongRemovalListener {
    /**
     * The row's index in the adapter's list before it was removed.
     */
    void onSongRemoved(int position);
}
