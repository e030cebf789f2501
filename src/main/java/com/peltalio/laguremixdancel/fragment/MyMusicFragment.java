/*
 * Browses the device library in one of five modes kept through PlaybackPrefs.getMusicType: albums
 * 0, artists 1, songs 2, genres 3 and composers 4. The title dropdown stores a new mode and calls
 * reload, which cancels any pending load. reload then starts MediaLoadTask for the grouped modes,
 * or loadSongs for the song mode. Each finished load swaps both the RecyclerView's layout manager
 * and its adapter: a grid with PlaylistColAdapter for albums, and a linear list with
 * PlaylistRowAdapter for artists, genres and composers or with SongAdapter for songs. The shuffle
 * row is shown only after a non-empty song load. It copies the songs list into PlaybackNotifier's
 * shared playlist before opening the player.
 */
package com.peltalio.laguremixdancel.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.adapters.PlaylistColAdapter;
import com.peltalio.laguremixdancel.adapters.PlaylistRowAdapter;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.MediaItem;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.service.MediaQueries;

import garrolix.ads.util.RandomUtils;

import java.util.ArrayList;
import java.util.List;

public class MyMusicFragment extends Fragment implements OnClickListener {

    private PlaylistRowAdapter listAdapter;
    private SongAdapter songAdapter;

    /**
     * Replaced with a new instance on every non-empty album load.
     */
    public PlaylistColAdapter mediaAdapter;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MainActivity activity;
    /**
     * Kept so that reload can cancel a grouped load that is still pending before it starts
     * another.
     */
    private MediaLoadTask typeLoadTask;


    private LoadingLayout loadingLayout;

    /**
     * Kept for the same reason as typeLoadTask, for song loads.
     */
    private AsyncTask<Void, Void, List<TrackDetails>> songsLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again in onCreateView, so setupViews and the delayed load see the current host
        // activity.
        activity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_music, container, false);
        activity = (MainActivity)getActivity();
        setupViews(rootView);
        hideLoading();
        // The first reload runs 300 ms later. Until then the loading layout stays hidden, and the
        // task's onPreExecute shows it.
        handler.postDelayed(loadRunnable, 300);
        return rootView;
    }

    /**
     * Created at field initialisation, so it uses the Looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler();
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            reload();
            // Also drops any other pending post of this runnable, so only one reload comes from
            // it.
            handler.removeCallbacks(this);
        }
    };

    View rootView;
    private LinearLayout titleLayout;
    private ImageView dropDownIcon;

    /**
     * Handed to songAdapter in setupViews. loadSongs clears and refills it in place.
     */
    private List<TrackDetails> songs;


    private View subLine;
    private TextView playAllText;

    private RelativeLayout shuffleLayout;

    protected void setupViews(View view) {

        titleLayout = (LinearLayout) view.findViewById(R.id.myTitleLayout);
        titleLayout.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.myTextViewTitle);

        dropDownIcon = (ImageView)view.findViewById(R.id.myImageViewDropDown);

        subLine = view.findViewById(R.id.myViewSubLine);
        playAllText = (TextView) view.findViewById(R.id.myTextViewPlayAll);
        playAllText.setText("Play all (0)");

        shuffleLayout = (RelativeLayout) view.findViewById(R.id.myLayoutShufle);
        shuffleLayout.setVisibility(View.GONE);
        subLine.setVisibility(View.GONE);
        shuffleLayout.setEnabled(false);
        shuffleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (songs != null && songs.size() > 0) {
                    // Start shuffled playback of the whole list from a random position
                    int pos = 0;
                    if (songs.size() == 1) {
                        pos = 0;
                    } else {
                        pos = RandomUtils.randomInt(0, songs.size());
                    }
                    // This does the same queue hand-off as FavouriteFragment: store the start
                    // index and the shuffle flag, zero the progress values, replace the shared
                    // playlist with a copy of songs, broadcast, then update playback and open the
                    // player.
                    PlaybackPrefs.setQueueIndex(activity, pos);
                    PlaybackPrefs.setShuffle(activity, true);

                    PlaybackNotifier.currentPosition = 0;
                    PlaybackNotifier.duration = 0;
                    PlaybackNotifier.bufferedPercent = 0;
                    List<TrackDetails> saveSongs = new ArrayList<>();
                    saveSongs.addAll(songs);
                    PlaybackNotifier.playlist.clear();
                    PlaybackNotifier.playlist.addAll(saveSongs);
                    PlaybackNotifier.sendActionBroadcast(activity);
                    activity.updatePlayback();
                    activity.openPlayer();
                }
            }
        });

        searchButton = (ImageButton) view.findViewById(R.id.myButtonSearch);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every search opened from this screen passes true to openSearch.
                activity.openSearch(true);
            }
        });

        view.findViewById(R.id.myButtonAction).setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        hideLoading();
        loadingLayout.setOnclick(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);

        //need a list of songs
        songs = new ArrayList<>();
        // Mode 0 is the plain song list. On a tap the listener updates playback and refreshes the
        // activity's lists, but it does not open the player.
        songAdapter = new SongAdapter(activity, songs, 0, new OnPositionListener() {
            @Override
            public void onPosition(int position) {
                activity.updatePlayback();
                activity.refreshLists();
            }
        });

        // The title is set from the stored type at once, so it is correct before the first load
        // finishes.
        updateTitle();
    }

    private ImageButton searchButton;
    private TextView titleText;

    /**
     * Every call makes a new layout manager and item animator. This is what lets the adapter
     * switch between grid and list.
     */
    private void configureLayout(boolean isGrid) {
        if (isGrid) {
            // Grid span between 2 and 4 depending on screen width
            int spanCount = activity.screenWidthDp / 160;
            // Example: 360 dp gives 360/160 = 2; 480 dp gives 3; 720 dp gives 4 and is capped
            // there; 300 dp gives 1 and is raised to 2.
            if (spanCount >= 4) {
                spanCount = 4;
            } else {
                if (spanCount <= 1) {
                    spanCount = 2;
                }
            }
            layoutManager = new GridLayoutManager(activity, spanCount);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        } else {
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    @Override
    public void onClick(View view) {
        // The type menu opens only when activity.backStackDepth is 0. Otherwise a tap on the title
        // does nothing.
        if (view == titleLayout) {
            if (activity.backStackDepth == 0) {
                showTypeMenu(view);
            }
        } else if (view.getId() == R.id.myButtonAction) {
            activity.showPopupMenu(view, 0);
        } else if (view.getId() == R.id.title_bar_left_menu) {
            activity.toggleDrawer();
        }
    }

    /**
     * Loads tracks on the thread pool and shows the loading spinner until they arrive. newlyAdded
     * is passed through unchanged to MediaQueries.getSongs.
     */
    private void loadSongs(final boolean newlyAdded) {
        // Unlike FavouriteFragment, this task shows the spinner in onPreExecute and switches the
        // RecyclerView to the song adapter when it finishes.
        songsLoadTask = new AsyncTask<Void, Void, List<TrackDetails>>() {
            @Override
            protected void onPostExecute(List<TrackDetails> result) {
                showResult(result);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected List<TrackDetails> doInBackground(Void... params) {
                return loadInBackground(params);
            }

            protected List<TrackDetails> loadInBackground(Void... params) {
                return MediaQueries.getSongs(activity, newlyAdded);
            }

            protected void showResult(List<TrackDetails> items) {
                hideLoading();
                if (items != null && items.size() > 0) {
                    // The list layout is installed before the song adapter is attached, replacing
                    // any grid left by an album load.
                    configureLayout(false);
                    songs.clear();
                    songs.addAll(items);
                    songAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(songAdapter);

                    subLine.setVisibility(View.VISIBLE);
                    shuffleLayout.setVisibility(View.VISIBLE);
                    shuffleLayout.setEnabled(true);
                    // The label shows the total duration of songs, formatted by AppUtils, rather
                    // than a song count.
                    playAllText.setText("Play all (" + AppUtils.formatDuration(MediaQueries.getTotalDuration(songs)) + ")");
                } else {
                    // On an empty result, whatever adapter was showing is replaced by a
                    // PlaylistColAdapter over an empty list, and then the empty message is shown.
                    recyclerView.setAdapter(new PlaylistColAdapter(activity, new ArrayList<MediaItem>()));
                    showEmpty();
                    subLine.setVisibility(View.GONE);
                    shuffleLayout.setVisibility(View.GONE);
                    shuffleLayout.setEnabled(false);
                    playAllText.setText("Play all (0)");
                }
            }
        };
        songsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancel(false) does not interrupt a query that is already running. A cancelled AsyncTask
     * skips onPostExecute, so its late result does not replace the list of the newer load.
     */
    public void reload() {
        if (typeLoadTask != null) typeLoadTask.cancel(false);
        if (songsLoadTask != null) songsLoadTask.cancel(false);
        // Type 2 takes the song path. Every other value goes through MediaLoadTask with that same
        // type.
        if (PlaybackPrefs.getMusicType(activity) != 2) {
            // The shuffle row stays disabled during a load. Only a non-empty song result enables
            // it again.
            shuffleLayout.setEnabled(false);
            typeLoadTask = new MediaLoadTask(PlaybackPrefs.getMusicType(activity));
            typeLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            shuffleLayout.setEnabled(false);
            loadSongs(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the spinner. The onPreExecute of both load tasks calls this on the main thread.
     */
    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(true);
    }

    protected void showEmpty() {
        loadingLayout.showMessage(activity.getString(R.string.empty_list), false);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(false);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Refreshes only the song adapter. The album and row adapters are not touched here.
     */
    public void refreshAdapter() {
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
    }

    private void showTypeMenu(View popupAnchor) {
        // This is the dropdown menu type selector from album to artist, etc
        PopupMenu popup = new PopupMenu(activity, popupAnchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_action_music_type, popup.getMenu());
        popup.setOnMenuItemClickListener(new MusicTypeMenuListener());
        popup.show();
    }

    class MusicTypeMenuListener implements PopupMenu.OnMenuItemClickListener {  // This listens to the dropdown menu
        public MusicTypeMenuListener() {}

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each case stores the new type and reloads only if it differs from the stored one, so
            // choosing the current mode again does nothing. Known ids return true, and any other
            // id returns false.
            switch (item.getItemId()) {
                case R.id.action_album:
                    if (PlaybackPrefs.getMusicType(activity) != 0) {
                        PlaybackPrefs.setMusicType(activity, 0);
                        updateTitle();
                        reload();
                    }
                    return true;
                case R.id.action_artist:
                    if (PlaybackPrefs.getMusicType(activity) != 1) {
                        PlaybackPrefs.setMusicType(activity, 1);
                        updateTitle();
                        reload();
                    }
                    return true;
                case R.id.action_songs:
                    if (PlaybackPrefs.getMusicType(activity) != 2) {
                        PlaybackPrefs.setMusicType(activity, 2);
                        updateTitle();
                        reload();
                    }
                    return true;
                case R.id.action_genres:
                    if (PlaybackPrefs.getMusicType(activity) != 3) {
                        PlaybackPrefs.setMusicType(activity, 3);
                        updateTitle();
                        reload();
                    }
                    return true;
                case R.id.action_composer:
                    if (PlaybackPrefs.getMusicType(activity) != 4) {
                        PlaybackPrefs.setMusicType(activity, 4);
                        updateTitle();
                        reload();
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * A stored type outside 0 to 4 leaves the title text as it was.
     */
    private void updateTitle() {
        if (PlaybackPrefs.getMusicType(activity) == 0) {
            titleText.setText(getString(R.string.album));
        } else if (PlaybackPrefs.getMusicType(activity) == 1) {
            titleText.setText(getString(R.string.artist));
        } else if (PlaybackPrefs.getMusicType(activity) == 2) {
            titleText.setText(getString(R.string.songs));
        } else if (PlaybackPrefs.getMusicType(activity) == 3) {
            titleText.setText(getString(R.string.genres));
        } else if (PlaybackPrefs.getMusicType(activity) == 4) {
            titleText.setText(getString(R.string.composer));
        }
    }

    /**
     * A raw AsyncTask. The result travels as Object and is cast back to List<MediaItem> in
     * onPostExecute.
     */
    private class MediaLoadTask extends AsyncTask {
        /**
         * Fixed when the task is built, so a later change to the stored type does not affect a
         * task already running.
         */
        int type = 0;

        public MediaLoadTask(int type) {
            this.type = type;
        }

        /**
         * Types 0, 1 and 3 have their own queries, and every other value, 2 included, reaches
         * getComposers. reload builds this task only when the stored type is not 2.
         */
        protected List<MediaItem> loadMedia(Void... params) {
            List<MediaItem> data;
            if (type == 0) {
                data = MediaQueries.getAlbums(activity);
            } else if (type == 1) {
                data = MediaQueries.getArtists(activity);
            } else if (type == 3) {
                data = MediaQueries.getGenres(activity);
            } else {
                data = MediaQueries.getComposers(activity);
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // loadMedia gets no arguments, so its params array is empty.
            return loadMedia();
        }


        @Override
        protected void onPostExecute(Object o) {
            showResult((List<MediaItem>) o);
        }

        protected void showResult(List<MediaItem> items) {
            // The superclass onPostExecute is called here, because the overriding onPostExecute
            // only delegates to this method.
            super.onPostExecute(items);
            hideLoading();

            // The shuffle row is hidden for every grouped mode, because it plays the songs list.
            subLine.setVisibility(View.GONE);
            shuffleLayout.setVisibility(View.GONE);
            // Type 0 gets a grid of PlaylistColAdapter. Types 1, 3 and 4 get a vertical
            // PlaylistRowAdapter list, always with mode 0.
            if (items != null && items.size() > 0) {
                if (type == 0) {
                    configureLayout(true);
                    mediaAdapter = new PlaylistColAdapter(activity, items);
                    recyclerView.setAdapter(mediaAdapter);
                } else if (type == 1 || type == 3 || type == 4) {
                    configureLayout(false);
                    listAdapter = new PlaylistRowAdapter(activity, items, 0);
                    recyclerView.setAdapter(listAdapter);
                }
            } else {
                // On an empty result an empty PlaylistColAdapter replaces the previous adapter
                // before the empty message is shown.
                recyclerView.setAdapter(new PlaylistColAdapter(activity, new ArrayList<MediaItem>()));
                showEmpty();
            }
        }
    }
}
