/*
 * Shows offline MediaItem entries as grid cards with a name, a song count and a cover loaded from
 * a local file. bindItem fills each card from the list and makes both the card and the cover call
 * openPlaylist. openPlaylist opens the activity's offline detail screen with the item's own type,
 * name, id and cover. Each bind marks its holder non-recyclable, so RecyclerView does not hand
 * that holder to another position.
 */
package com.peltalio.laguremixdancel.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.model.MediaItem;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class PlaylistColAdapter extends RecyclerView.Adapter<PlaylistColAdapter.PlaylistColHolder> {

    List<MediaItem> playlists;
    int selectedPosition = -1;

    private MainActivity activity;

    @Override
    public void onBindViewHolder(PlaylistColHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public PlaylistColHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PlaylistColAdapter(MainActivity activity , List<MediaItem> playlists) {
        this.activity = activity;
        this.playlists = playlists;
    }

    /**
     * The grid card layout is inflated for every view type; it is the same layout the album grid
     * uses.
     */
    public PlaylistColHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_col, parent, false);

        PlaylistColHolder vh = new PlaylistColHolder(v, viewType);
        return vh;
    }

    /**
     * A null entry leaves the holder as created, with empty views and no click handling.
     */
    public void bindItem(PlaylistColHolder holder, final int position) {
        final MediaItem item = playlists.get(position);
        if (item != null) {
            holder.titleView.setText(item.getName());
            // Exactly 1 song reads "1 song", anything else (including 0) takes the plural.
            if (item.getSongCount() == 1) holder.albumsView.setText(item.getSongCount() + " song");
            else holder.albumsView.setText(item.getSongCount() + " songs");
            // The cover is a local file path, so it is turned into a file URI; null or empty
            // falls back to the default album drawable.
            if (item.getCover() != null && !item.getCover().equals(""))
            Picasso.with(activity)
                    .load(Uri.parse("file://" + item.getCover()))
                    .resize(220, 220)
                    .noFade()
                    .centerCrop()
                    .error(R.drawable.ic_default_albulm)
                    .placeholder(R.drawable.ic_default_albulm)
                    .into(holder.coverView);
            else Picasso.with(activity)
                    .load(R.drawable.ic_default_albulm)
                    .resize(220, 220)
                    .noFade()
                    .centerCrop()
                    .error(R.drawable.ic_default_albulm)
                    .placeholder(R.drawable.ic_default_albulm)
                    .into(holder.coverView);
            // position is the index at bind time, so a tap opens whatever entry sits at that index
            // in the list when the tap happens.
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
            // Keeping the holder out of recycling stops the cover load and listeners set here from
            // being reused for another item.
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
        // A null list gives zero cards.
        return playlists != null ? playlists.size() : 0;
    }

    public static class PlaylistColHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        /**
         * Views are looked up by id in the inflated card; the "albums" text view carries the song
         * count in this adapter.
         */
        public PlaylistColHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            albumsView = (TextView) v.findViewById(R.id.albums);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    private void openPlaylist(int position) {
        // Type, name, id and cover of the item are passed in that order as the detail screen's
        // arguments.
        activity.openOfflineDetail(
                playlists.get(position).getType(),
                playlists.get(position).getName(),
                playlists.get(position).getId(),
                playlists.get(position).getCover());
    }
}
