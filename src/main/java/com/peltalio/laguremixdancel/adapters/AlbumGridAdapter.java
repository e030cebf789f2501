/*
 * Shows a grid of online albums held as Song objects, each card showing the name, a formatted
 * playback count and a cover image. RecyclerView calls onCreateViewHolder and onBindViewHolder,
 * which hand off to createHolder and bindItem. bindItem fills the holder's views from the list
 * entry and wires the card click to openAlbum, which passes the entry's fields to the
 * MainActivity. The list is kept by reference, so changes to it appear once the adapter is
 * notified.
 */
package com.peltalio.laguremixdancel.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.AlbumGridHolder> {

    List<Song> albums;
    int selectedPosition = -1;
    private int colors[] = { 0x37474F };

    private MainActivity activity;

    @Override
    public void onBindViewHolder(AlbumGridHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public AlbumGridHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    public AlbumGridAdapter(MainActivity activity, List<Song> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    /**
     * The same card layout is inflated for every view type, so the types from getItemViewType only
     * keep RecyclerView's pools of recycled holders apart.
     */
    public AlbumGridHolder createHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist_col, parent, false);

        AlbumGridHolder vh = new AlbumGridHolder(v, viewType);
        return vh;
    }

    /**
     * This adapter lets holders be recycled, so a null entry leaves whatever the holder showed for
     * an earlier position.
     */
    public void bindItem(AlbumGridHolder holder, final int position) {
        final Song item = albums.get(position);
        if (item != null) {
            holder.titleView.setText(item.name);
            holder.albumsView.setText(AppUtils.formatCount(item.playbackCount));
            if (!albums.get(position).thumbnail.isEmpty()) {
                Picasso.with(activity)
                        .load(albums.get(position).thumbnail)
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .resize(200, 200)
                        .into(holder.coverView);
                // The tint is cleared because a recycled holder may still carry the accent filter
                // set by the empty-thumbnail branch below.
                holder.coverView.clearColorFilter();
            } else {
                holder.coverView.setImageResource(R.drawable.ic_default_albulm);
                // SRC_IN keeps the drawable's shape from its alpha and paints all of it in the
                // activity's accent color.
                holder.coverView.setColorFilter(activity.accentColor, PorterDuff.Mode.SRC_IN);
            }
            // The listener captures the position at bind time, so it opens whatever entry is at
            // that index when the card is tapped.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlbum(position);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // First item gets type 0, the others a random type from 1 to 3
        return position == 0 ? 0 : new Random().nextInt(3) + 1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return albums != null ? albums.size() : 0;
    }

    public List<Song> getAlbums() {
        return albums;
    }

    public static class AlbumGridHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        public AlbumGridHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            albumsView = (TextView) v.findViewById(R.id.albums);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    /**
     * Name, artist, playlistId and thumbnail of the entry go to the activity's online detail
     * screen in that order.
     */
    private void openAlbum(int position) {
        activity.openOnlineDetail(
                albums.get(position).name,
                albums.get(position).artist,
                albums.get(position).playlistId,
                albums.get(position).thumbnail);
    }
}
