/*
 * Offers a "new playlist" row followed by each stored playlist with its song count. Tapping a
 * playlist adds the songs given by setSong or setSongs and reports how many were accepted. Tapping
 * the first row hands the songs to a PlaylistDialog, which creates the playlist and adds them. The
 * playlists are read in show and kept, so a tapped row can be mapped back to its record.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltalio.laguremixdancel.MusicPlayerActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds the given songs to a chosen playlist; the first row makes a new playlist with them.
 */
public class AddToPlaylistDialog extends Dialog implements AdapterView.OnItemClickListener {

    private MusicPlayerActivity activity;
    private List<TrackDetails> songs = new ArrayList<>();
    private List<Song> playlists = new ArrayList<>();
    private ArrayAdapter<String> namesAdapter;

    public AddToPlaylistDialog(Context context, MusicPlayerActivity activity) {
        super(context);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_to_playlist);
        namesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.myListViewPlaylists);
        listView.setAdapter(namesAdapter);
        listView.setOnItemClickListener(this);
    }

    public void setSong(TrackDetails song) {
        // A one-element list that cannot be changed.
        songs = Collections.singletonList(song);
    }

    public void setSongs(List<TrackDetails> songs) {
        // Copied, so later changes to the caller's list do not alter what gets added.
        this.songs = new ArrayList<>(songs);
    }

    @Override
    public void show() {
        // Reloaded on every show, so names and counts reflect playlists created or changed since
        // the last time.
        playlists = PlayStatsStore.getInstance(activity).getPlaylists();
        namesAdapter.clear();
        namesAdapter.add(activity.getString(R.string.new_playlist));
        for (Song playlist : playlists) {
            // playbackCount holds the number of songs, so a name shows as, say, "Road (1 song)" or
            // "Road (3 songs)".
            namesAdapter.add(playlist.name + " (" + playlist.playbackCount + (playlist.playbackCount == 1 ? " song)" : " songs)"));
        }
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // Row 0 is the new-playlist entry, so playlist rows are shifted by one against the
        // playlists list.
        if (position == 0) {
            PlaylistDialog dialog = new PlaylistDialog(activity);
            dialog.setTracks(songs);
            dialog.show();
        } else {
            Song playlist = playlists.get(position - 1);
            int added = 0;
            for (TrackDetails song : songs) {
                // addSong returns false for a song already in the playlist, which is then not
                // counted; adding 3 songs where 1 is already there reports 2.
                if (PlayStatsStore.getInstance(activity).addSong(playlist.id, song)) {
                    added++;
                }
            }
            MessageHelper.getInstance(activity).show(added + (added == 1 ? " song has" : " songs have") + " added to " + playlist.name);
        }
    }
}
