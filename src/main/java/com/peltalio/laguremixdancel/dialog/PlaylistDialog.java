/*
 * Shows a name form. OK trims the name, does nothing for an empty name and leaves the dialog open;
 * otherwise it calls save and then dismisses. Cancel only dismisses. save creates the playlist and
 * adds the tracks given by setTrack or setTracks. EditPlaylistDialog overrides save and reuses the
 * rest.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.model.TrackDetails;

import java.util.Collections;
import java.util.List;

/**
 * Asks for a name and creates a playlist, with the given songs in it (none after setTrack(null)).
 */
public class PlaylistDialog extends Dialog implements View.OnClickListener {

    /**
     * Protected so the editing subclass can prefill the field.
     */
    protected EditText nameView;
    private List<TrackDetails> tracks;

    public PlaylistDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playlist);
        ((TextView) findViewById(R.id.myTextViewDialogTitle)).setText(R.string.new_playlist);
        nameView = (EditText) findViewById(R.id.myEditTextName);
        findViewById(R.id.myButtonOk).setOnClickListener(this);
        findViewById(R.id.myButtonCancel).setOnClickListener(this);
    }

    public void setTrack(TrackDetails track) {
        setTracks(track == null ? null : Collections.singletonList(track));
    }

    void setTracks(List<TrackDetails> tracks) {
        this.tracks = tracks;
        // The field is cleared each time tracks are set, so a reused dialog starts empty.
        nameView.setText("");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.myButtonOk) {
            String name = nameView.getText().toString().trim();
            // A name of only spaces, such as "   ", trims to "" and returns before dismiss, so the
            // dialog stays open.
            if (name.equals("")) {
                return;
            }
            save(name);
        }
        dismiss();
    }

    protected void save(String name) {
        PlayStatsStore store = PlayStatsStore.getInstance(getContext());
        long id = store.createPlaylist(name);
        if (tracks != null) {
            for (TrackDetails track : tracks) {
                // The result of addSong is not checked; a track that is already in the playlist is
                // simply skipped by the store.
                store.addSong(id, track);
            }
        }
    }
}
