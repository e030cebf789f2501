/*
 * Binds TrackDetails rows and routes taps and menu choices to MusicPlayerActivity. Playback state
 * is shared through the static PlaybackNotifier.playlist and the queue index in PlaybackPrefs. A
 * row tap copies this list into the queue (except in mode 4, where the list is the queue), saves
 * the index, redraws so the playing marker moves, and then calls the listener. The popup menu is
 * rebuilt on each tap from the mode and whether the song is local, and the remove choices end in
 * onSongRemoved.
 */
package com.peltalio.laguremixdancel.adapters;

import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.MusicPlayerActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Song rows with a menu of the song actions. Modes: 0 songs, 1 favourites, 2 the songs of the open
 * playlist, 3 most played, 4 the play queue itself, 5 online search results. A tap plays the list
 * from that row (in the queue it only moves the queue index) and then tells the listener.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> implements SongRemovalListener {

    /**
     * Typed as MusicPlayerActivity because the menu actions call its song methods; in mode 2 it
     * must also be a MainActivity.
     */
    private MusicPlayerActivity activity;
    private List<TrackDetails> songs;
    /**
     * Drives isCurrent, play, showMenu and onSongRemoved, and indexes removeTitles, so it must be
     * 0 to 5.
     */
    private int mode;
    private OnPositionListener listener;

    public SongAdapter(MusicPlayerActivity activity, List<TrackDetails> songs, int mode, OnPositionListener listener) {
        this.activity = activity;
        this.songs = songs;
        this.mode = mode;
        this.listener = listener;
    }

    public List<TrackDetails> getSongs() {
        return songs;
    }

    /** The name the online search uses for getSongs(). */
    public List<TrackDetails> getItems() {
        return songs;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        TrackDetails song = songs.get(position);
        holder.titleView.setText(song.getTitle());
        holder.descriptionView.setText(song.getDescription());
        String art = song.getArtwork();
        if (art == null || art.equals("")) {
            holder.iconView.setImageResource(R.drawable.ic_default_song);
        } else {
            // Artwork containing "http" loads as a URL and anything else as a local file path; the
            // default icon shows while loading and on error.
            Picasso.with(activity).load(art.contains("http") ? Uri.parse(art) : Uri.parse("file://" + art))
                    .error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(holder.iconView);
        }
        // Rebinding is what moves the playing marker, which is why play calls
        // notifyDataSetChanged.
        holder.playingView.setVisibility(isCurrent(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, so rows shifted by removals still
                // act on the right song; it is -1 for a row that is gone, and play and showMenu
                // ignore that.
                play(holder.getAdapterPosition());
            }
        });
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    private boolean isCurrent(int position) {
        int index = PlaybackPrefs.getQueueIndex(activity);
        // There is no current song when the queue is missing or the saved index lies outside it.
        if (PlaybackNotifier.playlist == null || index < 0 || index >= PlaybackNotifier.playlist.size()) {
            return false;
        }
        // In the queue the row position is the queue index; other lists match the current song by
        // file path, so the same song is marked in every list that holds it.
        if (mode == 4) {
            return position == index;
        }
        String path = PlaybackNotifier.playlist.get(index).getPath();
        return path != null && path.equals(songs.get(position).getPath());
    }

    private void play(int position) {
        if (position < 0) {
            return;
        }
        if (mode != 4) {
            // Copied first because clear would also empty songs if it were the same list object as
            // the queue.
            List<TrackDetails> queue = new ArrayList<>(songs);
            PlaybackNotifier.playlist.clear();
            PlaybackNotifier.playlist.addAll(queue);
        }
        // The position is a valid queue index because the queue now holds this list in the same
        // order.
        PlaybackPrefs.setQueueIndex(activity, position);
        notifyDataSetChanged();
        listener.onPosition(position);
    }

    /** The menu items carry their title's string id as their item id. */
    private void showMenu(View anchor, final int position) {
        if (position < 0) {
            return;
        }
        final TrackDetails song = songs.get(position);
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        if (mode != 4) {
            // Adding to the queue is left out when the list already is the queue.
            menu.add(0, R.string.song_add_to_queue, 0, R.string.song_add_to_queue);
        }
        menu.add(0, R.string.action_song_add_to_playlist, 1, R.string.action_song_add_to_playlist);
        // Local songs can be made a ringtone or deleted; online songs offer a download instead.
        if (song.isLocal()) {
            menu.add(0, R.string.action_song_set_ringtone, 2, R.string.action_song_set_ringtone);
            if (mode != 4) {
                menu.add(0, R.string.song_delete, 3, R.string.song_delete);
            }
        } else {
            menu.add(0, R.string.song_download, 2, R.string.song_download);
        }
        // Indexed by mode: modes 0 and 5 have no remove entry, and mode 3, for example, gets the
        // most-played title.
        int[] removeTitles = {0, R.string.song_remove_favourite, R.string.song_remove_playlist,
                R.string.song_remove_most_played, R.string.song_remove_queue, 0};
        if (removeTitles[mode] != 0) {
            menu.add(0, removeTitles[mode], 4, removeTitles[mode]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.string.song_add_to_queue:
                        activity.enqueueSong(song);
                        break;
                    case R.string.action_song_add_to_playlist:
                        activity.showAddToPlaylist(song);
                        break;
                    case R.string.action_song_set_ringtone:
                        activity.setAsRingtone(song);
                        break;
                    case R.string.song_delete:
                        // The adapter is passed as the removal listener, so the row is dropped
                        // through onSongRemoved rather than here.
                        activity.deleteSong(SongAdapter.this, song, position);
                        break;
                    case R.string.song_download:
                        try {
                            activity.downloadSong(song);
                        } catch (Exception e) {
                            // A download that cannot start is reported to the user instead of
                            // escaping the click handler.
                            MessageHelper.getInstance(activity).show(activity.getString(R.string.file_download_is_not_available));
                        }
                        break;
                    case R.string.song_remove_favourite:
                        activity.removeFavourite(song, position);
                        onSongRemoved(position);
                        break;
                    case R.string.song_remove_most_played:
                        activity.resetSongState(song);
                        onSongRemoved(position);
                        break;
                    case R.string.song_remove_playlist:
                        // For a playlist, onSongRemoved also takes the song out of the stored
                        // playlist.
                        onSongRemoved(position);
                        break;
                    case R.string.song_remove_queue:
                        // The row is not dropped here; removal from the queue is left to the
                        // activity.
                        activity.removeSong(song);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    /** Drops the row; in a playlist the song also leaves the playlist that is open. */
    @Override
    public void onSongRemoved(int position) {
        // The removed song is kept because its path is needed to update the stored playlist.
        TrackDetails song = songs.remove(position);
        if (mode == 2) {
            PlayStatsStore.getInstance(activity).removeSong(((MainActivity) activity).selectedId, song.getPath());
        }
        notifyDataSetChanged();
    }

    public static class SongHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView descriptionView;
        ImageView playingView;
        View moreView;

        public SongHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.mySongIcon);
            titleView = (TextView) v.findViewById(R.id.mySongTitle);
            descriptionView = (TextView) v.findViewById(R.id.mySongDescription);
            playingView = (ImageView) v.findViewById(R.id.mySongPlaying);
            moreView = v.findViewById(R.id.mySongMore);
        }
    }
}
