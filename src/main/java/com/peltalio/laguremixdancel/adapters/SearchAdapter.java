/*
 * Shows search results as TrackDetails rows mixed with section headers and highlights the typed
 * query inside each title. Each result's sort order drives its handling: 4 marks a header with its
 * own layout and view type, 0 a song, and other values result kinds opened through openResult.
 * setQuery stores the text that bindItem passes to findMatch; it does not notify the adapter, so
 * the highlight appears on the next bind. Tapping a song replaces the PlaybackNotifier queue with
 * that one track and tells the OnPositionListener. Tapping any other result opens the activity's
 * offline detail screen.
 */
package com.peltalio.laguremixdancel.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {

    protected List<TrackDetails> results;
    protected MainActivity activity;
    String query;
    String highlightColor;
    OnPositionListener listener;

    @Override
    public void onBindViewHolder(SearchHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    public SearchAdapter(MainActivity activity, List<TrackDetails> results, OnPositionListener listener) {
        this.activity = activity;
        this.results = results;
        // Masking with 0xFFFFFF keeps the low 24 bits, and %06X prints them as six upper-case hex
        // digits, so the field holds "#FD7C08", ready for a font color attribute.
        this.highlightColor = String.format("#%06X", 0xFFFFFF & 0xFD7C08);
        this.listener = listener;
    }

    /**
     * getItemViewType returns 0 only for headers, so header rows get the header layout and all
     * others get the search row layout.
     */
    public SearchHolder createHolder(ViewGroup parent, final int viewType) {
        View v = null;
        if (viewType == 0) v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_header, parent, false);
        else v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_row, parent, false);

        SearchHolder holder = new SearchHolder(v, viewType);
        return holder;
    }

    public void bindItem(final SearchHolder holder, final int position) {
        final TrackDetails item = results.get(position);
        if (item != null) {
            // Sort order 4 marks a section header
            if (item.getSortOrder() == 4) {
                // Header rows set only their title; artist, thumbnail and click handling are
                // skipped.
                holder.titleView.setText(item.getTitle());
            } else {
                if (query == null || query.equals(""))
                    holder.titleView.setText(item.getTitle());
                else {
                    // Highlight the part of the title that matches the query
                    String title = item.getTitle();
                    // findMatch returns the title's own text for the match: title "Dance Mix" and
                    // query "mix" give "Mix".
                    String match = (findMatch(title, query));
                    if (match == null || match.equals(""))
                        holder.titleView.setText(title);
                    else {
                        String withColor;
                        // Both strings are HTML-escaped before the replace, so characters such as
                        // & or < show as text after Html.fromHtml, and the escaped match still
                        // lines up with the escaped title. For "Rock & Roll" and query "& r", the
                        // match "& R" becomes "&amp; R", which is found inside "Rock &amp; Roll".
                        title = TextUtils.htmlEncode(title);
                        match = TextUtils.htmlEncode(match);
                        // String.replace wraps every occurrence of the exact matched text. Other
                        // casings stay plain: "Mix mix" with query "mix" gives the match "Mix", so
                        // only "Mix" is colored.
                        if (highlightColor != null)
                            withColor = title.replace(match, "<font color='"+highlightColor+"'>"+match+"</font>");
                        else withColor = title.replace(match, "<font color='red'>"+match+"</font>");
                        holder.titleView.setText(Html.fromHtml(withColor));
                    }
                }

                // Visibility is set in both branches so the description line follows the current
                // item whether or not it has an artist.
                if (item.getArtist() == null || item.getArtist().equals("")) {
                    holder.descriptionView.setVisibility(View.GONE);
                } else {
                    holder.descriptionView.setText(item.getArtist());
                    holder.descriptionView.setVisibility(View.VISIBLE);
                }

                // thumbView is null when the inflated layout has no thumb1 view.
                if (holder.thumbView != null) {
                    // Songs (sort order 0) fall back to the default song drawable and other kinds
                    // to the default album drawable. The branches for a null or empty thumbnail
                    // build the file URI the same way, and only the fallback drawable changes with
                    // sort order.
                    if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {
                        if (item.getSortOrder() == 0) {
                            Picasso.with(activity)
                                    .load(Uri.parse("file://" + item.getThumbnail()))
                                    .resize(220, 220)
                                    .noFade()
                                    .centerCrop()
                                    .error(R.drawable.ic_default_song)
                                    .placeholder(R.drawable.ic_default_song)
                                    .into(holder.thumbView);
                        }
                        else Picasso.with(activity)
                                .load(Uri.parse("file://" + item.getThumbnail()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_albulm)
                                .placeholder(R.drawable.ic_default_albulm)
                                .into(holder.thumbView);
                    }
                    else if (item.getSortOrder() == 0) {
                        Picasso.with(activity)
                                .load(Uri.parse("file://" + item.getThumbnail()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .into(holder.thumbView);
                    } else {
                        Picasso.with(activity)
                                .load(Uri.parse("file://" + item.getThumbnail()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_albulm)
                                .placeholder(R.drawable.ic_default_albulm)
                           .into(holder.thumbView);
                    }
                }

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A song is played right away as a one-item queue
                        if (item.getSortOrder() == 0) {
                            // Playback starts at index 0 with shuffle on, using a queue that holds
                            // only this track.
                            PlaybackPrefs.setQueueIndex(activity, 0);
                            PlaybackPrefs.setShuffle(activity, true);
                            List<TrackDetails> playlist = new ArrayList<>();
                            playlist.add(item);
                            // The shared static queue is cleared and refilled rather than
                            // replaced, so code holding PlaybackNotifier.playlist sees the
                            // one-track queue.
                            PlaybackNotifier.playlist.clear();
                            PlaybackNotifier.playlist.addAll(playlist);
                            // Position, duration and buffered percent are reset to 0 before the
                            // listener is told, so the new track starts with no carried-over
                            // progress.
                            PlaybackNotifier.currentPosition = 0;
                            PlaybackNotifier.duration = 0;
                            PlaybackNotifier.bufferedPercent = 0;
                            // The listener receives the adapter position, not the queue index,
                            // which is 0.
                            listener.onPosition(position);
                        }
                        else openResult(position);
                    }
                });
            }
        }
        // This line sits outside the item checks, so it also applies to header rows and null
        // entries.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // results is read without a null check, so it must be set before the adapter is used.
        return results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with createHolder: sort order 4 maps to type 0, which gets the header
        // layout.
        return results.get(position).getSortOrder() == 4 ? 0 : 1;
    }

    public static class SearchHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public View cardView;
        public ImageView thumbView;

        public SearchHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            descriptionView = (TextView) v.findViewById(R.id.description);
            cardView = v.findViewById(R.id.cardView);
            thumbView = (ImageView) v.findViewById(R.id.thumb1);
        }
    }

    // Returns the part of string that matches toSearch ignoring case, or null
    private String findMatch(String string, String toSearch) {
        // The match is found in the title itself, ignoring case, and the original-case text is
        // returned so the title's own casing is kept.
        int indexPosition = -1;
        if (toSearch != null && !toSearch.equals("")) {
            if (string != null && !string.equals("")) {
                // The loop stops at the first index where a case-insensitive region match
                // succeeds. The bound i + length <= title length keeps the compared region inside
                // the title. For example, "Hello" and "LL" stop at i = 2 and return "ll".
                for (int i = 0; indexPosition == -1 && i + toSearch.length() <= string.length(); i++)
                    if (string.regionMatches(true, i, toSearch, 0, toSearch.length())) indexPosition = i;
            }
        }
        // null comes back when the query or title is null or empty, or when nothing matches.
        if (indexPosition == (-1)) return null;
        return string.substring(indexPosition, indexPosition + toSearch.length());
    }

    public void setQuery(String query) {
        this.query = query;
    }

    private void openResult(final int position) {
        int detailType = 0;
        // Maps sort order to detail type: 1 stays 1, 2 (artist) becomes 3, 3 becomes 4, and any
        // other value becomes 0.
        if (results.get(position).getSortOrder() == 2) detailType = 3; else {
            if (results.get(position).getSortOrder() == 1) detailType = 1;
            else if (results.get(position).getSortOrder() == 3) detailType = 4;
        }
        // The result's timestamp is passed in the argument slot where the playlist adapters pass
        // an id.
        activity.openOfflineDetail(detailType,
                                    results.get(position).getTitle(),
                                    results.get(position).getTimestamp(),
                                    results.get(position).getThumbnail());
    }
}
