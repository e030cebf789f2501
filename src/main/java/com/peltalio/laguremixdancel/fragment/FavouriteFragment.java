/*
 * Shows one list of tracks picked by the "TYPE" argument: favourites or most played from
 * FavouriteDatabase, or, for any other type, songs from MediaQueries. onCreate picks the type and
 * the adapter mode. onCreateView then builds the views and schedules a load 300 ms later on the
 * main Handler. The load runs on the AsyncTask thread pool, and its result is copied into the
 * songs list held by the SongAdapter, after which adapterHandler refreshes the adapter. The
 * shuffle row copies that same list into PlaybackNotifier's shared playlist and opens the player
 * through MainActivity.
 */
package com.peltalio.laguremixdancel.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.componentui.GridSpacingItemDecoration;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.service.MediaQueries;

import garrolix.ads.util.RandomUtils;

import java.util.ArrayList;
import java.util.List;

public class FavouriteFragment extends Fragment implements OnClickListener {

    /**
     * Set in onCreate by casting getActivity(), so the host must be a MainActivity or that cast
     * throws.
     */
    MainActivity activity;
    FavouriteDatabase musicRepository;
    /**
     * setupViews creates this list once and hands it to the SongAdapter. Later loads clear and
     * refill it in place instead of assigning a new list.
     */
    List<TrackDetails> songs;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    public SongAdapter adapter;
    private LoadingLayout loadingLayout;
    private AsyncTask<Void, Void, List<TrackDetails>> loadTask;

    /**
     * Read from the "TYPE" argument. It picks the data source in loadInBackground, the title in
     * updateTitle and the adapter mode in onCreate, all with the same mapping: 0, 1, anything
     * else.
     */
    int type = 0;

    /**
     * Reads "TYPE" from the arguments, so the fragment must be created with an arguments bundle;
     * without one, getArguments() returns null and this throws. adapterMode is chosen here because
     * setupViews passes it to the adapter later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        musicRepository = FavouriteDatabase.getInstance(activity);
        type = getArguments().getInt("TYPE");
        // Type 0 gives adapterMode 1 (favourites), type 1 gives 3 (most played), and any other
        // type gives 0 (songs).
        if (type == 0) adapterMode = 1;
        else if (type == 1) adapterMode = 3;
        else adapterMode = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourite, container, false);
        setupViews(rootView);
        return rootView;
    }

    private RelativeLayout shuffleLayout;
    private View subLine;
    private TextView playAllText;

    /**
     * The default of 1 is always overwritten in onCreate, which runs before onCreateView calls
     * setupViews and reads it.
     */
    private int adapterMode = 1;

    /**
     * Needs onCreate to have run first, because it reads type through updateTitle and adapterMode
     * for the adapter. It wires the title bar buttons, hides the shuffle row, builds the adapter
     * over the still-empty songs list and schedules the first load.
     */
    protected void setupViews(View view) {

        view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);
        view.findViewById(R.id.myButtonAction).setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.myTextViewTitle);

        subLine = view.findViewById(R.id.myViewSubLine);
        playAllText = (TextView) view.findViewById(R.id.myTextViewPlayAll);
        // This placeholder stays until showResult writes the real count.
        playAllText.setText("Play all (0)");

        shuffleLayout = (RelativeLayout) view.findViewById(R.id.myLayoutShufle);
        // The shuffle row and its sub line stay hidden and disabled until showResult finds at
        // least one song.
        shuffleLayout.setVisibility(View.GONE);
        subLine.setVisibility(View.GONE);
        shuffleLayout.setEnabled(false);
        shuffleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no loaded songs the tap does nothing, so the shared playlist is never
                // replaced by an empty one.
                if (songs != null && songs.size() > 0) {
                    // Start shuffled playback of the whole list from a random position
                    int pos = 0;
                    // With a single song the start index is 0, and RandomUtils is not called.
                    if (songs.size() == 1) {
                        pos = 0;
                    } else {
                        pos = RandomUtils.randomInt(0, songs.size());
                    }
                    // The chosen start index and the shuffle flag are stored before the queue is
                    // rebuilt, so the player sees both.
                    PlaybackPrefs.setQueueIndex(activity, pos);
                    PlaybackPrefs.setShuffle(activity, true);

                    // Shared progress values in PlaybackNotifier are set to zero before the new
                    // queue is published.
                    PlaybackNotifier.currentPosition = 0;
                    PlaybackNotifier.duration = 0;
                    PlaybackNotifier.bufferedPercent = 0;
                    // The shared playlist is cleared and then filled from a copy, so it ends up
                    // with the same tracks in the same order as songs.
                    List<TrackDetails> saveSongs = new ArrayList<>();
                    saveSongs.addAll(songs);
                    PlaybackNotifier.playlist.clear();
                    PlaybackNotifier.playlist.addAll(saveSongs);
                    // Only after the queue is in place does the broadcast go out, followed by the
                    // activity's playback update and opening the player.
                    PlaybackNotifier.sendActionBroadcast(activity);
                    activity.updatePlayback();
                    activity.openPlayer();
                }
            }
        });

        songs = new ArrayList<>();
        // The listener ignores the tapped position. It refreshes the whole list, then updates
        // playback and opens the player.
        adapter = new SongAdapter(activity, songs, adapterMode, new OnPositionListener() {
            @Override
            public void onPosition(int position) {
                adapter.notifyDataSetChanged();
                activity.updatePlayback();
                activity.openPlayer();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // The column count is the screen width in dp divided by 320, using integer division. A 720
        // dp screen gives 2 columns, and any width below 320 dp gives 1.
        layoutManager = new GridLayoutManager(activity, Math.max(1, activity.screenWidthDp / 320));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, AppUtils.dpToPx(activity, 1), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // titleText was found earlier in this method, so this call must stay after that lookup.
        updateTitle();

        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        loadingLayout.setOnclick(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // loadSongs never shows a spinner for this fragment. The loading layout only reappears
        // through showEmpty.
        hideLoading();

        // The first load runs 300 ms after the views are built, on the thread this handler belongs
        // to.
        handler.postDelayed(loadRunnable, 300);
    }

    /**
     * Created during field initialisation, so it uses the Looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler();
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadSongs();
            // Removing this runnable also drops any other pending post of it, so a
            // double-scheduled load runs once.
            handler.removeCallbacks(this);
        }
    };

    private TextView titleText;

    /**
     * Uses the same type mapping as loadInBackground, so the title matches the list that gets
     * loaded.
     */
    private void updateTitle() {
        if (type == 0) {
            titleText.setText(getString(R.string.favourites));
        } else if (type == 1) {
            titleText.setText(getString(R.string.most_played));
        } else {
            titleText.setText(getString(R.string.newly_added));
        }
    }

    /**
     * Each call builds and starts a new task. The background part picks the source by type, and
     * onPostExecute applies the result on the main thread.
     */
    public void loadSongs() {

        loadTask = new AsyncTask<Void, Void, List<TrackDetails>>() {
            @Override
            protected void onPostExecute(List<TrackDetails> result) {
                showResult(result);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected List<TrackDetails> doInBackground(Void... params) {
                return loadInBackground(params);
            }

            // Runs on a pool thread. Type 0 reads favourites, type 1 reads most played, and any
            // other type passes true to MediaQueries.getSongs, which matches the newly_added
            // title.
            protected List<TrackDetails> loadInBackground(Void... params) {
                List<TrackDetails> data;
                if (type == 0) {
                    data = musicRepository.getFavourites();
                } else if (type == 1) {
                    data = musicRepository.getMostPlayed();
                } else {
                    data = MediaQueries.getSongs(activity, true);
                }
                return data;
            }

            protected void showResult(List<TrackDetails> items) {
                hideLoading();
                // A null result and an empty one both take the empty branch. That clears songs and
                // shows the empty message.
                if (items != null && items.size() > 0) {
                    songs.clear();
                    songs.addAll(items);

                    subLine.setVisibility(View.VISIBLE);
                    shuffleLayout.setVisibility(View.VISIBLE);
                    shuffleLayout.setEnabled(true);
                    // For 1 song this gives "Play all (1 song)"; for 12 songs it gives "Play all
                    // (12 songs)".
                    playAllText.setText("Play all (" + songs.size() + (songs.size() == 1 ? " song)" : " songs)"));
                } else {
                    songs.clear();
                    showEmpty();
                    subLine.setVisibility(View.GONE);
                    shuffleLayout.setVisibility(View.GONE);
                    shuffleLayout.setEnabled(false);
                    playAllText.setText("Play all (0)");
                }
                // The adapter refresh goes through adapterHandler as a message, so it runs on a
                // later pass of the Looper, after these view changes.
                adapterHandler.sendEmptyMessage(0);
            }
        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Any message, whatever its what value, refreshes the whole adapter. showResult sends 0.
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The null check covers calls made before setupViews has created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Shows the empty-list text with the spinner off. This is the only path that makes the loading
     * layout visible here.
     */
    protected void showEmpty() {
        loadingLayout.showMessage(activity.getString(R.string.empty_list), false);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(false);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Handles only the two title bar buttons. The shuffle row has its own listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.myButtonAction) {
            activity.showPopupMenu(view, 0);
        } else if (view.getId() == R.id.title_bar_left_menu) {
            activity.toggleDrawer();
        }
    }
}
