/*
 * Uses PlaylistDialog's layout and its OK and cancel handling, changing only the title and what
 * save does. save renames the record given by setPlaylist, writes it back to the store and passes
 * the new name on. setPlaylist must come before OK is tapped; it also fills the name field with
 * the current name.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.listeners.OnTextListener;
import com.peltalio.laguremixdancel.model.Song;

/**
 * Renames a playlist and hands the new name to the text listener; the same form as PlaylistDialog.
 */
public class EditPlaylistDialog extends PlaylistDialog {

    private Song playlist;
    private OnTextListener textListener;

    public EditPlaylistDialog(Activity activity) {
        super(activity);
        ((TextView) findViewById(R.id.myTextViewDialogTitle)).setText(R.string.action_edit_playlist);
    }

    public void setPlaylist(Song playlist) {
        this.playlist = playlist;
        nameView.setText(playlist.name);
    }

    public void setOnTextListener(OnTextListener textListener) {
        this.textListener = textListener;
    }

    @Override
    protected void save(String name) {
        // The record is changed in place, so callers holding it see the new name; updatePlaylist
        // also writes back its unchanged timestamp.
        playlist.name = name;
        PlayStatsStore.getInstance(getContext()).updatePlaylist(playlist);
        // The text listener is optional.
        if (textListener != null) {
            textListener.onText(name);
        }
    }
}
