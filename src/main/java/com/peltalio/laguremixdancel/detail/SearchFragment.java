/*
 * Searches for tracks either in local media or through a remote paged search service, with the
 * mode fixed by the "OFFLINE" argument read in onCreate before initViews picks an adapter. In
 * offline mode each text change runs a background query through MediaQueries and refreshes
 * SearchAdapter through refreshHandler. In online mode a submit or a scroll near the list end
 * calls fetchPage, which starts SearchPageTask to download JSON with OkHttp. The task then parses
 * the JSON, marks favourites from FavouriteDatabase and fills the shared results list behind
 * SongAdapter. The fields requestInFlight, nextHref and totalResults carry paging state between
 * the scroll listener, fetchPage and parseResult.
 */
package com.peltalio.laguremixdancel.detail;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.adapters.SearchAdapter;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.network.ResponseParser;
import com.peltalio.laguremixdancel.service.MediaQueries;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Mode values passed to fetchPage and SearchPageTask: a new search builds the URL from the
     * query and replaces the list, while load-more follows nextHref and appends.
     */
    private final int modeNewSearch = 0;
    private final int modeLoadMore = 1;
    /**
     * Set in onCreate; every adapter callback and UI helper in this class reaches the host through
     * it.
     */
    private static MainActivity activity;
    /**
     * Overwritten by "total_results" from each parsed page; if that key is missing, optInt gives
     * 0, and the scroll listener's totalResults > 0 check then stops paging.
     */
    private int totalResults = 100;
    /**
     * Stays empty until a page with "next_href" is parsed; while it is empty, no load-more request
     * is made.
     */
    private String nextHref = "";
    /**
     * Set in fetchPage before the task starts and cleared only in parseResult, so scroll events
     * during a download cannot start a second request.
     */
    private boolean requestInFlight = false;
    int totalItemCount;
    int visibleItemCount;
    int firstVisibleItem;
    /**
     * Distance from the end of the list, counted in items, at which the next page is requested.
     */
    int scrollThreshold = 1;

    SongAdapter adapter;
    SearchPageTask pageTask;
    private String query = "";

    View rootView;

    //offline item
    public SearchAdapter offlineAdapter;

    /**
     * One list instance is handed to whichever adapter is created, so code here changes it in
     * place and then notifies the adapter.
     */
    public List<TrackDetails> results;

    public SearchView searchView;
    private FavouriteDatabase favoriteStore;

    /**
     * Stays false when no arguments are given, so the fragment defaults to online search.
     */
    private boolean offline;

    /**
     * Holds the latest offline query so the next keystroke can cancel it before starting another.
     */
    private AsyncTask<Void, Void, List<TrackDetails>> searchTask;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingLayout loadingLayout;
    private View contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();

        favoriteStore = FavouriteDatabase.getInstance(activity);

        //check which mode is used for search, online or offline
        Bundle bundle = getArguments();
        // Without arguments the fragment searches online.
        if (bundle != null) {
            offline = bundle.getBoolean("OFFLINE");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        initViews(rootView);
        return rootView;
    }

    protected void initViews(View view) {
        contentLayout = view.findViewById(R.id.myLayoutRootView);
        // Content stays hidden until the first online page arrives; parseResult or a load-more
        // makes it visible.
        contentLayout.setVisibility(View.GONE);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        hideLoading();
        // Tapping the loading or message area retries the current query, but only in online mode.
        loadingLayout.setOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offline) {
                    fetchPage(modeNewSearch);
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.myRecycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        view.findViewById(R.id.miImageButtonBack).setOnClickListener(this);

        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Online search runs only on submit. Returning false leaves SearchView's default
                // submit handling in place.
                if (!offline) {
                    query = s;
                    fetchPage(modeNewSearch);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Offline search runs on every change. Empty text clears the list instead of
                // querying all media.
                if (offline) {
                    if (s != null && !s.equals("")) {
                        search(s);
                    } else {
                        results.clear();
                        offlineAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });

        // Must exist before the setQuery call at the end, because that call fires
        // onQueryTextChange, which touches results and offlineAdapter.
        results = new ArrayList<>();
        if (offline) {
            offlineAdapter = new SearchAdapter(activity, results, new OnPositionListener() {
                @Override
                public void onPosition(int position) {
                    // Selecting a result refreshes the host views, updates playback, closes this
                    // detail screen and opens the player.
                    activity.refreshViews();
                    activity.updatePlayback();
                    activity.closeDetail();
                    activity.openPlayer();
                }
            });
            recyclerView.setAdapter(offlineAdapter);
        } else {
            adapter = new SongAdapter(activity, results, 5, new OnPositionListener() {
                @Override
                public void onPosition(int position) {
                    activity.refreshViews();
                    activity.updatePlayback();
                    activity.closeDetail();
                    activity.openPlayer();
                }
            });
            recyclerView.setAdapter(adapter);

            // Loads the next page when the list is scrolled near its end.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // Triggers when the remaining items fit within the threshold. For example,
                    // with 20 items, 6 of them visible and the first visible at position 13, the
                    // check is 20 - 6 = 14 <= 13 + 1, so it fires.
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + scrollThreshold) {
                        // Loads more only when no request is running, at least one page is shown,
                        // fewer items than the reported total are loaded, and a next link exists.
                        if ((!requestInFlight) && (totalResults > 0) &&
                                (adapter.getItems().size() > 0)
                                && (adapter.getItems().size() < totalResults)
                                && (nextHref != null)
                                && (!nextHref.equals(""))) {
                            fetchPage(modeLoadMore);
                        }
                    }
                }
            });
        }
        // Prefills the app name and submits it. Online this fetches the first page at once;
        // offline the text change runs a local search.
        searchView.setQuery(getString(R.string.app_name), true);
    }

    public void search(final String key) {

        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a stale
        // query cannot overwrite newer results.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new AsyncTask<Void, Void, List<TrackDetails>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<TrackDetails> doInBackground(Void... voids) {
                return searchPage(voids);
            }

            @Override
            protected void onPostExecute(List<TrackDetails> trackDetails) {
                showResults(trackDetails);
            }

            /**
             * Searches local music for the key.
             *
             * @param params Unused.
             * @return List of results.
             */
            protected List<TrackDetails> searchPage(Void... params) {
                // Uses the key captured when search was called, not the current SearchView text.
                return MediaQueries.searchTracks(activity, key);
            }

            /**
             * Display all the results from this search.
             *
             * @param trackDetails
             */
            protected void showResults(List<TrackDetails> trackDetails) {

                // Runs from onPostExecute on the UI thread. The list is cleared even when the
                // query returned null or nothing.
                results.clear();
                if (trackDetails != null) {
                    if (trackDetails.size() > 0) {
                        results.addAll(trackDetails);
                        offlineAdapter.setQuery(key);
                    }
                }
                // The adapter is notified through refreshHandler rather than directly. The handler
                // ignores msg.what.
                Message msg = refreshHandler.obtainMessage();
                msg.what = 0;
                refreshHandler.sendMessage(msg);
                super.onPostExecute(trackDetails);
            }

        };

        // Post it to the thread pool.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Created with the no-argument constructor, so it delivers messages on the looper of the
     * thread that constructs the fragment.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            offlineAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Fetches the first page of online results or the next one.
     *
     * @param mode
     */
    private void fetchPage(int mode) {
        // The keyboard is hidden on every call, even when the request is skipped below.
        AppUtils.hideKeyboard(activity, searchView);
        // A call made while a page is loading is dropped, not queued.
        if (!requestInFlight) {
            // Needs a non-empty search URL and a service status of 1; otherwise it shows the
            // cannot-connect message in place of results.
            if ((AppConstants.urlSearch != null) && !AppConstants.urlSearch.equals("")
                    && PlaybackPrefs.getServiceStatus(activity) == 1) {
                pageTask = new SearchPageTask(activity, mode);
                // Set before execute so the scroll listener sees the flag at once.
                requestInFlight = true;

                String urlSearch;
                if (mode == modeNewSearch) {
                    // The KEY_SEARCH placeholder is replaced by the URL-encoded query, so "a b"
                    // becomes "a%20b".
                    urlSearch = AppConstants.urlSearch.replace("KEY_SEARCH", Uri.encode(query));
                } else {
                    // The next page URL is the previous response's next_href followed by
                    // AppConstants.searchNext.
                    urlSearch = nextHref + AppConstants.searchNext;
                }
                pageTask.execute(urlSearch);
            } else {
                hideLoading();
                contentLayout.setVisibility(View.GONE);
                showMessage(getString(R.string.can_not_connect));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lifecycle callback for when this fragment is paused. The keyboard is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the fragment leaves the foreground.
        AppUtils.hideKeyboard(activity, searchView);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.miImageButtonBack) {
            activity.closeDetail();
        }
    }

    /**
     * Downloads one page as a raw string. Its mode decides how the UI looks while loading and
     * whether parseResult replaces or extends the list.
     */
    private class SearchPageTask extends AsyncTask<String, Void, String> {
        int mode;
        Context context;

        public SearchPageTask(Context context, int mode) {
            this.mode = mode;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new search hides the list behind the loading view; load-more keeps the current
            // list visible.
            if (mode == modeNewSearch) {
                contentLayout.setVisibility(View.GONE);
                showLoading();
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                hideLoading();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(String json) {

            parseResult(json);

        }

        /**
         * Returns null for a missing or empty URL or on any exception, and parseResult treats null
         * like an empty response.
         */
        protected String download(String... urls) {
            String responseBody = null;
            if (urls != null && urls.length > 0) {
                String urlAddress = urls[0];
                if (urlAddress != null && !urlAddress.equals("")) {
                    try {
                        OkHttpClient client = new OkHttpClient();

                        // Set timeouts
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        // The 10-second limits apply to connecting and to each read, not to the
                        // whole request.
                        client.setReadTimeout(10, TimeUnit.SECONDS);

                        Request request = new Request.Builder()
                                .url(new URL(urlAddress))
                                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1")
                                .build();
                        Response response = client.newCall(request).execute();

                        // OkHttp's execute does not throw on HTTP error statuses, so an error page
                        // body is returned and left to the JSON parser.
                        responseBody = response.body().string();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return responseBody;
        }

        /**
         * Runs on the UI thread after the download and decides what the list and message area
         * show.
         */
        protected void parseResult(String resultString) {
            super.onPostExecute(resultString);
            hideLoading();
            contentLayout.setVisibility(View.VISIBLE);
            // Cleared before any checks, so a failed page still allows later requests.
            requestInFlight = false;

            // On an empty response the message appears only when nothing is listed, so a failed
            // load-more keeps the items already shown. Because nextHref is unchanged, scrolling
            // again retries the same page.
            if (resultString == null || resultString.equals("")) {
                if (adapter.getItems().size() == 0) {
                    showMessage(getString(R.string.no_result));
                }
                return;
            }

            try {
                // If parsing throws here or in the JSONObject constructor, the code below is
                // skipped. The list is then not cleared, even for a new search.
                List<TrackDetails> trackDetails = ResponseParser.parseCollection(resultString);
                JSONObject jsonObject = new JSONObject(resultString);
                totalResults = jsonObject.optInt("total_results");
                // optString gives "" when next_href is missing, as on a final page, which stops
                // the scroll listener from loading more pages.
                nextHref = jsonObject.optString("next_href");

                // Only a new search replaces the list, even with an empty page; load-more appends
                // to it.
                if (mode == modeNewSearch) {
                    results.clear();
                }
                if (trackDetails != null && trackDetails.size() > 0) {
                    //check if it is favorite
                    for(TrackDetails track : trackDetails) {
                        // A track is marked only when its URL is found in the favourites store;
                        // this never clears an existing mark.
                        if ((favoriteStore.find(track.getUrl()) != null) && !track.isFavourite()) {
                            track.setFavourite(true);
                        }
                    }
                    results.addAll(trackDetails);
                    // Focus leaves the search field only when the page added tracks.
                    searchView.clearFocus();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a JSON error, so the adapter always reflects the current list.
            adapter.notifyDataSetChanged();
            if (adapter.getItems().size() == 0) {
                showMessage(activity.getString(R.string.no_result));
            }

        }
    }

    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(true);
    }

    /**
     * Reuses the loading layout to show text, with its spinner turned off.
     */
    protected void showMessage(String msg) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setMessage(msg, false);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }
}
