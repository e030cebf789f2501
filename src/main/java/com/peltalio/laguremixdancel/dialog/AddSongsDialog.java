/*
 * Shows every song of the library as a checkable row. show reloads the songs from MediaQueries
 * each time and clears the old checks. OK adds each checked song to the playlist given by
 * setPlaylist and then tells the clear listener; cancel only closes the dialog. setPlaylist must
 * be called before OK is tapped, since onClick reads playlist.id.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.listeners.OnClearListener;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.service.MediaQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks songs of the library to add to a playlist; the clear listener is told once they are added.
 */
public class AddSongsDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private OnClearListener clearListener;
    private Song playlist;
    /**
     * The adapter was built on this very list, so it is changed in place rather than replaced, or
     * the adapter would keep showing the old songs.
     */
    private List<TrackDetails> songs = new ArrayList<>();
    private ListView listView;
    private ArrayAdapter<TrackDetails> songsAdapter;

    public AddSongsDialog(Activity activity, OnClearListener clearListener) {
        super(activity);
        this.activity = activity;
        this.clearListener = clearListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_songs);
        listView = (ListView) findViewById(R.id.myListViewSongs);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        songsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, songs);
        listView.setAdapter(songsAdapter);
        findViewById(R.id.myButtonOk).setOnClickListener(this);
        findViewById(R.id.myButtonCancel).setOnClickListener(this);
    }

    public void setPlaylist(Song playlist) {
        this.playlist = playlist;
    }

    @Override
    public void show() {
        songs.clear();
        // false asks for the whole library sorted by title.
        songs.addAll(MediaQueries.getSongs(activity, false));
        // Checks are kept by row index, so old checks would otherwise land on whatever songs now
        // sit at those rows.
        listView.clearChoices();
        songsAdapter.notifyDataSetChanged();
        super.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed for both buttons before anything is added.
        dismiss();
        if (v.getId() == R.id.myButtonOk) {
            for (int i = 0; i < songs.size(); i++) {
                // Check positions are adapter rows, which match indexes into songs one to one.
                if (listView.isItemChecked(i)) {
                    PlayStatsStore.getInstance(activity).addSong(playlist.id, songs.get(i));
                }
            }
            // The listener is told even when no song was checked.
            clearListener.onClear();
        }
    }
}
