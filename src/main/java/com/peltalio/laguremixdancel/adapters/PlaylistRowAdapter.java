/*
 * Shows offline MediaItem entries as list rows with a name, a song count, an optional album count
 * and a cover. When an item's cover is null, bindItem starts a Last.fm artist lookup through
 * LastFmClient. The callback stores the image URL it finds, or an empty string, into the same list
 * entry and calls notifyDataSetChanged, so the next bind draws that cover. After that the cover is
 * no longer null, so later binds skip the network while it stays set. Taps on the card or the
 * cover call openPlaylist, which opens the activity's offline detail screen with the item's type,
 * name, id and cover.
 */
package com.peltalio.laguremixdancel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.lastfmapi.LastFmClient;
import com.peltalio.laguremixdancel.lastfmapi.response.ArtistInfoResponse;
import com.peltalio.laguremixdancel.model.MediaItem;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaylistRowAdapter extends RecyclerView.Adapter<PlaylistRowAdapter.PlaylistRowHolder> {

    List<MediaItem> playlists;
    int selectedPosition = -1;

    private MainActivity activity;
    /**
     * Only mode 0 shows the album count, and only for types other than 0, 3 and 4.
     */
    private int displayMode;

    @Override
    public void onBindViewHolder(PlaylistRowHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public PlaylistRowHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * displayMode is fixed at construction; only 0 lets the album count appear.
     */
    public PlaylistRowAdapter(MainActivity activity, List<MediaItem> playlists, int displayMode) {
        this.activity = activity;
        this.playlists = playlists;
        this.displayMode = displayMode;
    }

    public PlaylistRowHolder createHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_row, parent, false);

        PlaylistRowHolder vh = new PlaylistRowHolder(v, viewType);
        return vh;
    }

    public void bindItem(final PlaylistRowHolder holder, final int position) {
        final MediaItem item = playlists.get(position);
        if (item != null) {
            holder.titleView.setText(item.getName());
            // The song count takes the singular only for 1: 1 gives "1 song", and 3 gives "3
            // songs".
            if (item.getSongCount() == 1) holder.songsView.setText(item.getSongCount() + " song");
            else holder.songsView.setText(item.getSongCount() + " songs");

            // Types 0, 3, 4 and 6 never show the album count, whatever the display mode.
            if (item.getType() == 3 || item.getType() == 4 || item.getType() == 6 || item.getType() == 0) holder.albumsView.setVisibility(View.GONE);
            else if (displayMode == 0) {
                holder.albumsView.setVisibility(View.VISIBLE);
                // For example, 1 gives "1 album", while 0 or 5 give "0 albums" or "5 albums".
                if (item.getAlbumCount() == 1) holder.albumsView.setText(item.getAlbumCount() + " album");
                else holder.albumsView.setText(item.getAlbumCount() + " albums");
            }
            else holder.albumsView.setVisibility(View.GONE);
            // The item's title is the artist name sent to Last.fm. While the request runs, this
            // bind loads nothing into coverView, so the row keeps its current image until the
            // refresh.
            if (item.getCover() == null) {
                // No image known yet: look it up, an empty string marks "none found"
                LastFmClient.getService(false).getArtistInfo(item.getTitle(), new Callback<ArtistInfoResponse>() {
                    @Override
                    public void success(ArtistInfoResponse rsp, Response response) {
                        applyArtistInfo(rsp, response);
                    }

                    public void applyArtistInfo(ArtistInfoResponse rsp, Response response) {
                        // A response is used only if it has more than three images, and then only
                        // the third (index 2). A list of four images uses images.get(2); three or
                        // fewer store "".
                        if (rsp != null && rsp.artist != null && rsp.artist.images != null && rsp.artist.images.size() > 3) {
                            if (rsp.artist.images.get(2).url != null && !rsp.artist.images.get(2).url.equals(""))
                                playlists.get(position).setCover(rsp.artist.images.get(2).url);
                            else playlists.get(position).setCover("");
                        }
                        else {
                            playlists.get(position).setCover("");
                        }
                        // Refreshing the adapter rebinds this row, which now takes the "" or URL
                        // branch below instead of starting another lookup.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failed request also stores "", so the row shows the default artist
                        // drawable instead of retrying on every bind.
                        playlists.get(position).setCover("");
                        notifyDataSetChanged();
                    }
                });
            } else if (item.getCover().equals("")) Picasso.with(activity)
                    .load(R.drawable.ic_default_artist)
                    .resize(220, 220)
                    .noFade()
                    .centerCrop()
                    .error(R.drawable.ic_default_artist)
                    .placeholder(R.drawable.ic_default_artist)
                    .into(holder.coverView);
            else Picasso.with(activity)
                    .load(item.getCover())
                    .error(R.drawable.ic_default_song)
                    .placeholder(R.drawable.ic_default_song)
                    .into(holder.coverView);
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
            // The holder is kept out of recycling so the asynchronous lookup and the cover load
            // cannot land on a holder reused for another item.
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

    public static class PlaylistRowHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView albumsView;
        public TextView songsView;
        public ImageView coverView;
        public View cardView;

        public PlaylistRowHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            albumsView = (TextView) v.findViewById(R.id.albums);
            songsView = (TextView) v.findViewById(R.id.songs);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    private void openPlaylist(int position) {
        activity.openOfflineDetail(
                playlists.get(position).getType(),
                playlists.get(position).getName(),
                playlists.get(position).getId(),
                playlists.get(position).getCover());
    }
}
