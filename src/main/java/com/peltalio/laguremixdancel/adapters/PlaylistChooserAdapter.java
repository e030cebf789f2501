/*
 * Lists the user's offline playlists as rows with a title, a song count and a cover, for choosing
 * one to open. The constructor gets the PlayStatsStore singleton and builds an EditPlaylistDialog.
 * The dialog's dismiss listener reloads the playlists from the store into the same list object and
 * refreshes the whole adapter. bindItem fills each row, and a tap on the card or the cover calls
 * openPlaylist, which opens the activity's offline detail screen for that entry.
 */
package com.peltalio.laguremixdancel.adapters;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.dialog.EditPlaylistDialog;
import com.peltalio.laguremixdancel.model.Song;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class PlaylistChooserAdapter extends RecyclerView.Adapter<PlaylistChooserAdapter.PlaylistChooserHolder> {

    private PlayStatsStore playlistManager;
    List<Song> playlists;
    int selectedPosition = -1;

    private MainActivity activity;
    EditPlaylistDialog playlistDialog;

    @Override
    public void onBindViewHolder(PlaylistChooserHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public PlaylistChooserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PlaylistChooserAdapter(MainActivity activity, List<Song> playlists) {
        this.activity = activity;
        this.playlists = playlists;
        playlistManager = PlayStatsStore.getInstance(activity);
        playlistDialog = new EditPlaylistDialog(activity);
        // Reload the playlists once the dialog closes
        playlistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing and refilling in place keeps this adapter and any caller holding the
                // same list on one list object; assigning a new list to the field would not reach
                // the caller.
                PlaylistChooserAdapter.this.playlists.clear();
                PlaylistChooserAdapter.this.playlists.addAll(playlistManager.getPlaylists());
                // The whole data set is refreshed because the list was replaced wholesale, with no
                // per-item change notifications.
                notifyDataSetChanged();
            }
        });
    }

    public PlaylistChooserHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist_row, parent, false);

        PlaylistChooserHolder vh = new PlaylistChooserHolder(v, viewType);
        return vh;
    }

    /**
     * Nothing is bound for a null entry.
     */
    public void bindItem(PlaylistChooserHolder holder, final int position) {
        final Song item = playlists.get(position);
        if (item != null) {
            holder.titleView.setText(item.name);
            // playbackCount is used as the song count here: 1 gives "1 song", while 0 or 12 give
            // "0 songs" or "12 songs".
            if (item.playbackCount == 1) holder.songsView.setText(item.playbackCount + " song");
            else holder.songsView.setText(item.playbackCount + " songs");

            // The row layout has an album-count view, which playlist rows hide.
            holder.albumsView.setVisibility(View.GONE);
            if (holder.coverView != null) {
                if (item.thumbnail != null && !item.thumbnail.equals("")) {
                    if (item.thumbnail.contains("http"))
                        Picasso.with(activity)
                                .load(item.thumbnail)
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_albulm)
                                .placeholder(R.drawable.ic_default_albulm)
                                .into(holder.coverView);
                    else Picasso.with(activity)
                            .load(Uri.parse("file://" + item.thumbnail))
                            .resize(220, 220)
                            .noFade()
                            .centerCrop()
                            .error(R.drawable.ic_default_albulm)
                            .placeholder(R.drawable.ic_default_albulm)
                            .into(holder.coverView);
                }
                else Picasso.with(activity)
                        .load(R.drawable.ic_default_albulm)
                        .resize(220, 220)
                        .noFade()
                        .centerCrop()
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .into(holder.coverView);
            }
            // The card and the cover both open the playlist at the position captured at bind time.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist(position);
                }
            });
            holder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist(position);
                }
            });
            // A non-recyclable holder is not reused by RecyclerView for another position, so its
            // Picasso load and listeners stay tied to this entry.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // First item gets type 0, the others a random type from 1 to 3
        return position == 0 ? 0 : new Random().nextInt(3) + 1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return playlists != null ? playlists.size() : 0;
    }

    public static class PlaylistChooserHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView songsView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        public PlaylistChooserHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            songsView = (TextView) v.findViewById(R.id.songs);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            albumsView = (TextView) v.findViewById(R.id.albums);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    /**
     * Every entry is opened with the fixed detail type 5, where the other adapters pass each
     * item's own type; the name, id and thumbnail follow.
     */
    private void openPlaylist(int position) {
        activity.openOfflineDetail(
                5,
                playlists.get(position).name,
                playlists.get(position).id,
                playlists.get(position).thumbnail);
    }
}
