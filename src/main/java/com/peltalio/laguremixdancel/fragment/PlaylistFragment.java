/*
 * Lists the saved playlists from PlayStatsStore and opens a PlaylistDialog to add one. A load runs
 * 300 ms after the view is created, and again every time the dialog is dismissed, so the list is
 * re-read after each use of the dialog. Each load empties the shared playlists list, fetches on
 * the AsyncTask thread pool, and then refills that same list, which the PlaylistChooserAdapter
 * holds.
 */
package com.peltalio.laguremixdancel.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.adapters.PlaylistChooserAdapter;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.dialog.PlaylistDialog;
import com.peltalio.laguremixdancel.model.Song;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements View.OnClickListener {

    MainActivity activity;
    private PlayStatsStore playlistRepository;
    RecyclerView recyclerView;
    public PlaylistChooserAdapter playlistAdapter;
    private List<Song> playlists;
    private LinearLayoutManager layoutManager;
    private AsyncTask<Void, Void, List<Song>> loadTask;
    /**
     * Built once in onCreate and reused for every add tap. Its dismiss listener reloads the list.
     */
    private PlaylistDialog playlistDialog;
    private LoadingLayout loadingLayout;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        playlistRepository = PlayStatsStore.getInstance(activity);

        playlistDialog = new PlaylistDialog(activity);
        playlistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Reloads on every dismissal, whatever happened in the dialog.
                loadPlaylists();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        setupViews(rootView);
        // Any earlier pending post is removed first, so only one delayed load is queued when the
        // view is recreated.
        handler.removeCallbacks(loadRunnable);
        handler.postDelayed(loadRunnable, 300);
        return rootView;
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadPlaylists();
            // Also drops any other pending post of this runnable, so one load results.
            handler.removeCallbacks(this);
        }
    };

    protected void setupViews(View view) {

        view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);
        view.findViewById(R.id.myButtonAction).setOnClickListener(this);
        view.findViewById(R.id.myButtonAddPlaylist).setOnClickListener(this);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        hideLoading();

        // Created here and handed to the adapter. loadPlaylists only clears and refills it and
        // never assigns a new list.
        playlists = new ArrayList<>();
        playlistAdapter = new PlaylistChooserAdapter(activity, playlists);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(playlistAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list is cleared at once, and the adapter told, before the background fetch finishes.
     * Results are then applied on the main thread, followed by a full adapter refresh.
     */
    public void loadPlaylists() {
        playlists.clear();
        playlistAdapter.notifyDataSetChanged();
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected void onPostExecute(List<Song> result) {
                showResult(result);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<Song> doInBackground(Void... params) {
                return loadInBackground(params);
            }

            protected List<Song> loadInBackground(Void... params) {
                // Runs on a pool thread and uses the store obtained in onCreate.
                return playlistRepository.getPlaylists();
            }

            protected void showResult(List<Song> items) {
                hideLoading();
                playlists.clear();
                hideLoading();
                // A null result and an empty one both show the empty message. The adapter is still
                // notified either way, so the cleared list is displayed.
                if (items != null && items.size() > 0) {
                    playlists.addAll(items);
                } else {
                    showEmpty();
                }
                playlistAdapter.notifyDataSetChanged();
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.myButtonAction) {
            activity.showPopupMenu(v, 0);
        } else if (v.getId() == R.id.title_bar_left_menu) {
            activity.toggleDrawer();
        } else if (v.getId() == R.id.myButtonAddPlaylist) {
            // When this dialog is dismissed, the listener set in onCreate reloads the list.
            playlistDialog.show();
            playlistDialog.setTrack(null);
        }
    }

    /**
     * Shows the empty-list text with the spinner off. A later non-empty load leaves this layout in
     * place unless hideLoading runs first, which showResult does.
     */
    protected void showEmpty() {
        loadingLayout.showMessage(activity.getString(R.string.empty_list), false);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(false);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }
}
