/*
 * Shows the songs of one collection with a cover, title, song count and play, shuffle and queue
 * actions. The collection is an album, artist, genre, composer, folder or stored playlist read
 * from the device, or a remote playlist fetched page by page. onCreateView reads the arguments,
 * picks the adapter mode, binds the views, loads the cover, then runs loadSongs when offline or
 * loadPage(0) otherwise. Both loaders fill the one songs list that SongAdapter also holds, and
 * they mark favourites from FavouriteDatabase before notifying the adapter. The play actions copy
 * songs into PlaybackNotifier.playlist and ask MainActivity to start and show the player.
 */
package com.peltalio.laguremixdancel.detail;

import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.peltalio.laguremixdancel.util.UrlSafeBase64;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.dialog.AddSongsDialog;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.listeners.OnClearListener;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.network.RequestJson;
import com.peltalio.laguremixdancel.network.ResponseParser;
import com.peltalio.laguremixdancel.network.ServiceFactory;
import com.peltalio.laguremixdancel.service.MediaQueries;
import com.squareup.picasso.Picasso;

import garrolix.ads.util.DeviceInfo;
import garrolix.ads.util.RandomUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static, so every instance shares it; it is set in onCreate, and each other method assumes
	 * onCreate has already run.
	 */
	private static MainActivity mainActivity;
	private TextView titleView;
	private TextView descriptionView;
	private TextView toolbarTitleView;
	private LinearLayout shuffleLayout;
	private PlayStatsStore playlistStore;

	/**
	 * Loaded only when sourceType is 5. The case 5 branch of loadCover, updateAlbumArt and
	 * showAddSongsDialog all read it.
	 */
	private Song playlistInfo;
	/**
	 * Passed to SongAdapter: 2 for stored playlists (type 5), 0 for every other source.
	 */
	private int adapterMode;

	/**
	 * True sends loading through loadSongs and local queries. False sends it through loadPage with
	 * remote paged requests and turns on scroll-triggered paging.
	 */
	private boolean offline;
	private LinearLayout rootLayout;
	private TextView playAllView;
	private TextView addAllToQueueView;

	/**
	 * The same list instance is handed to SongAdapter, so loaders clear and refill it in place
	 * rather than replacing it; the adapter sees changes once notified.
	 */
	public List<TrackDetails> songs;
	public SongAdapter adapter;

	AddSongsDialog addSongsDialog;
	FavouriteDatabase favouriteStore;

	int firstVisiblePosition;
	int visibleItemCount;
	int totalItemCount;
	/**
	 * With a threshold of 1, the next page is requested once the last loaded item is within one
	 * position of the visible window.
	 */
	int prefetchThreshold;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private AsyncTask<Void, Void, List<TrackDetails>> loadTask;
	private LoadingLayout loadingLayout;
	private String title;
	private long mediaId;
	private int sourceType;
	private String thumbUrl;
	private String artist;

	private ImageView iconImageView;
	private ImageView thumbImageView;

	private final int sourceLocal = 0;
	private final int sourceRemote = 1;

	private String playlistId = "";

	/**
	 * Page number sent with the next request. loadPage(0) resets it to 1, and each successful
	 * response sets it to current_page + 1.
	 */
	private int nextPage;
	final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
	/**
	 * Blocks overlapping requests. It is set before a request and cleared in success, in failure
	 * and in every catch around request building, so a retry stays possible after any outcome.
	 */
	private boolean loadingPage;
	/**
	 * Comes from total_page. The scroll listener stops asking for pages once the number of full
	 * pages loaded equals it.
	 */
	private int totalPages;

	public DetailFragment() {
		adapterMode = 0;
		offline = true;
		nextPage = 1;
		totalPages = 1;
		loadingPage = false;
		prefetchThreshold = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, because the cast throws otherwise and later calls
		// depend on its methods.
		mainActivity = (MainActivity) getActivity();
		favouriteStore = FavouriteDatabase.getInstance(mainActivity);
		playlistStore = PlayStatsStore.getInstance(mainActivity);
		// When the dialog reports a clear, the local list is reloaded so changes to a stored
		// playlist show up; remote lists are left as they are.
		addSongsDialog = new AddSongsDialog(mainActivity, new OnClearListener() {
			@Override
			public void onClear() {
				if (offline) {
					loadSongs();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

		// Missing keys give defaults from Bundle (null for strings), which is why loadCover checks
		// thumbUrl for null as well as empty.
		Bundle bundle = getArguments();
		if (bundle != null) {
			offline = bundle.getBoolean("OFFLINE");
			title = bundle.getString("TITLE");
			mediaId = bundle.getLong("ID");
			sourceType = bundle.getInt("TYPE");
			thumbUrl = bundle.getString("THUMB");
			playlistId = bundle.getString("PLAYLISTID");
			artist = bundle.getString("ARTIST");
		} else {
			title = "";
			mediaId = -1;
			sourceType = 0;
			thumbUrl = "";
			offline = true;
			playlistId = "";
			artist = "";
		}
		// Type 5 is a stored playlist, read by id from PlayStatsStore; its record must exist
		// before loadCover runs.
		if (sourceType != 5) {
			adapterMode = 0;
		} else {
			adapterMode = 2;
			playlistInfo = playlistStore.getPlaylist(mediaId);
		}
		// bindViews must come first, since the cover loader and both song loaders use the views,
		// the adapter and loadingLayout that it creates.
		bindViews(rootView);
		loadCover();
		if (offline) {
			loadSongs();
		} else {
			loadPage(0);
		}
		return rootView;
	}

	private void loadCover() {
		if (offline) {
			switch (sourceType) {
				case 1:
					if (thumbUrl != null && !thumbUrl.equals("")) {
						Picasso.with(mainActivity).load(
								Uri.parse("file://" + thumbUrl)).error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
						Picasso.with(mainActivity).load(
								Uri.parse("file://" + thumbUrl)).error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);

					} else {
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(iconImageView);
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(thumbImageView);
					}
					break;
				case 5:
					if (playlistInfo.thumbnail != null) {
						// A thumbnail containing "http" is loaded as a URL; anything else is
						// treated as a file path.
						if (playlistInfo.thumbnail.contains("http")) {
							Picasso.with(mainActivity).load(
									playlistInfo.thumbnail).resize(220, 220).noFade().centerCrop()
									.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
							Picasso.with(mainActivity).load(
									playlistInfo.thumbnail).resize(220, 220).noFade().centerCrop()
									.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
						} else {
							Picasso.with(mainActivity).load(Uri.parse("file://" + playlistInfo.thumbnail)).resize(220, 220).noFade().centerCrop()
									.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
							Picasso.with(mainActivity).load(Uri.parse("file://" + playlistInfo.thumbnail)).resize(220, 220).noFade().centerCrop()
									.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
						}
					} else {
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).resize(220, 220).noFade().centerCrop()
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).resize(220, 220).noFade().centerCrop()
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
					}
					break;
				case 3:
				case 4:
				case 6:
				case 0:
					if (thumbUrl != null && !thumbUrl.equals("")) {
						Picasso.with(mainActivity).load(Uri.parse("file://" + thumbUrl)).resize(220, 220).noFade().centerCrop()
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
						Picasso.with(mainActivity).load(Uri.parse("file://" + thumbUrl)).resize(220, 220).noFade().centerCrop()
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
					} else {
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).resize(220, 220).noFade().centerCrop()
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
						Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).noFade().centerCrop().resize(220, 220)
								.error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
					}
					break;
				default:
					iconImageView.setImageResource(R.drawable.ic_default_albulm);
					thumbImageView.setImageResource(R.drawable.ic_default_albulm);
					break;
			}
		} else {
			if (thumbUrl != null && !thumbUrl.equals("")) {
				Picasso.with(mainActivity).load(thumbUrl).error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(iconImageView);
				Picasso.with(mainActivity).load(thumbUrl).error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbImageView);
			} else {
				Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(iconImageView);
				Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(thumbImageView);
			}
		}
	}

	protected void bindViews(View rootView) {
		rootView.findViewById(R.id.miImageButtonBack).setOnClickListener(this);
		rootView.findViewById(R.id.myButtonAction).setOnClickListener(this);
		playAllView = rootView.findViewById(R.id.myTextViewPlayAll);
		addAllToQueueView = rootView.findViewById(R.id.myTextViewAddAllToQueue);
		rootLayout = rootView.findViewById(R.id.myLayoutRootView);
		rootLayout.setVisibility(View.GONE);
		titleView = rootView.findViewById(R.id.tv_title);
		toolbarTitleView = rootView.findViewById(R.id.myTextViewTitle);
		descriptionView = rootView.findViewById(R.id.tv_des);
		iconImageView = rootView.findViewById(R.id.myImageViewIcon);
		thumbImageView = rootView.findViewById(R.id.myImageViewThumb);

		shuffleLayout = rootView.findViewById(R.id.myLayoutShufle);
		shuffleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The queue keeps its order and only the starting index is random; a single song
				// is forced to index 0 rather than calling the random helper.
				int position;
				if (songs != null && songs.size() > 0) {
					if (songs.size() == 1) {
						position = 0;
					} else {
						position = RandomUtils.randomInt(0, songs.size());
					}
					PlaybackPrefs.setQueueIndex(mainActivity, position);
					PlaybackPrefs.setPlayRequested(mainActivity, true);
					// Progress counters are reset so the player does not show the previous track's
					// position, duration or buffer.
					PlaybackNotifier.currentPosition = 0;
					PlaybackNotifier.duration = 0;
					PlaybackNotifier.bufferedPercent = 0;
					List<TrackDetails> playlist = new ArrayList<>();
					playlist.addAll(songs);
					// The shared queue is emptied and refilled, so later changes to songs do not
					// change the queue that is playing.
					PlaybackNotifier.playlist.clear();
					PlaybackNotifier.playlist.addAll(playlist);
					PlaybackNotifier.sendActionBroadcast(mainActivity);
					mainActivity.updatePlayback();
					mainActivity.openPlayer();
				}
			}
		});
		playAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as shuffle, but the queue always starts at index 0.
				if (songs != null && songs.size() > 0) {
					PlaybackPrefs.setQueueIndex(mainActivity, 0);
					PlaybackPrefs.setPlayRequested(mainActivity, true);
					PlaybackNotifier.currentPosition = 0;
					PlaybackNotifier.duration = 0;
					PlaybackNotifier.bufferedPercent = 0;
					List<TrackDetails> playlist = new ArrayList<>();
					playlist.addAll(songs);
					PlaybackNotifier.playlist.clear();
					PlaybackNotifier.playlist.addAll(playlist);
					PlaybackNotifier.sendActionBroadcast(mainActivity);
					mainActivity.updatePlayback();
					mainActivity.openPlayer();
				}
			}
		});
		addAllToQueueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (songs != null && songs.size() > 0) {
					mainActivity.enqueueSongs(songs);
				}
			}
		});

		titleView.setText(title);
		toolbarTitleView.setText(title);
		descriptionView.setText(artist);
		// Stays disabled until a loader finds at least one song.
		shuffleLayout.setEnabled(false);

		// Must be created before setupAdapter so the adapter receives this instance.
		songs = new ArrayList<>();
		recyclerView = rootView.findViewById(R.id.my_recycler_view);
		layoutManager = new LinearLayoutManager(mainActivity);

		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Paging on scroll applies only to remote lists; local lists are loaded in a single query.
		if (!offline) {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					visibleItemCount = recyclerView.getChildCount();
					totalItemCount = layoutManager.getItemCount();
					firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
					// Near the end of the list: fetch the next page while only full pages have been loaded
					if ((totalItemCount - visibleItemCount) <= (firstVisiblePosition + prefetchThreshold)) {
						// A page is fetched only when none is in flight and only full pages have
						// arrived. With a page size of 20 and totalPages 3: 40 songs gives 40 % 20
						// == 0 and 2 != 3, so it fetches; 45 songs means a short last page, so
						// nothing; 60 gives 3 == 3, so it stops.
						if (!loadingPage && (adapter.getSongs().size() >= AppConstants.PAGE_SIZE)
								&& ((adapter.getSongs().size() % AppConstants.PAGE_SIZE == 0)
								&& adapter.getSongs().size() / AppConstants.PAGE_SIZE != totalPages)) {
							loadPage(1);
						}
					}
				}
			});
		}

		setupAdapter();

		loadingLayout = rootView.findViewById(R.id.myLoadingLayout);
		// Hidden at bind time; each loader shows it again when it starts.
		hideLoading();
		// Tapping the loading area retries with the path this fragment uses, either a local reload
		// or a first-page remote load.
		loadingLayout.setOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (offline) {
					loadSongs();
				} else {
					loadPage(0);
				}
			}
		});
	}


	private void setupAdapter() {
		// The listener ignores the position and only posts a what = 0 message to playerHandler.
		adapter = new SongAdapter(mainActivity, songs, adapterMode, new OnPositionListener() {
			@Override
			public void onPosition(int position) {
				// what = 0 selects the updatePlayback branch of playerHandler.
				Message msg = playerHandler.obtainMessage();
				msg.what = 0;
				playerHandler.sendMessage(msg);
			}
		});
		recyclerView.setAdapter(adapter);
	}

	public void loadSongs() {
		// Runs on the thread pool executor, so repeated calls can overlap; each result clears and
		// refills songs when it finishes.
		loadTask = new AsyncTask<Void, Void, List<TrackDetails>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			@Override
			protected List<TrackDetails> doInBackground(Void... params) {
				List<TrackDetails> songs;
				// Type 3 queries by artist id, 1 by album id, 0 by folder id, 4 and 6 by title,
				// and 5 reads the stored playlist; any other type yields null and ends in the "0
				// song" state.
				switch (sourceType) {
					case 3: {
						songs = MediaQueries.getArtistSongs(mainActivity, mediaId);
						break;
					}
					case 4: {
						songs = MediaQueries.getGenreSongs(mainActivity, title);
						break;
					}
					case 6: {
						songs = MediaQueries.getComposerSongs(mainActivity, title);
						break;
					}
					case 0: {
						songs = MediaQueries.getFolderSongs(mainActivity, mediaId);
						break;
					}
					case 1: {
						songs = MediaQueries.getAlbumSongs(mainActivity, mediaId);
						break;
					}
					case 5: {
						songs = playlistStore.getPlaylistSongs(mediaId);
						break;
					}
					default: {
						songs = null;
					}
				}
				return songs;
			}

			@Override
			protected void onPostExecute(List<TrackDetails> songs) {
				showSongs(songs);
			}

			// Called from onPostExecute on the UI thread. The list is cleared even when the result
			// is null or empty, so an empty query blanks the screen.
			protected void showSongs(List<TrackDetails> songList) {
				super.onPostExecute(songList);
				hideLoading();
				songs.clear();
				if (songList != null && songList.size() > 0) {
					for (int i = 0; i < songList.size(); i++) {
						// Favourite state is matched by track URL, and each track's flag is
						// overwritten either way.
						TrackDetails foundSong = favouriteStore
								.find(songList.get(i).getUrl());
						if (foundSong != null && foundSong.isFavourite()) {
							songList.get(i).setFavourite(true);
						} else {
							songList.get(i).setFavourite(false);
						}
					}
					songs.addAll(songList);
					// Replaces the artist text set in bindViews with the count, for example "1
					// song" or "12 songs".
					if (songs.size() == 1) {
						descriptionView.setText("1 song");
					} else {
						descriptionView.setText(songs.size() + " songs");
					}
					shuffleLayout.setEnabled(true);
					// A stored playlist's cover may depend on its songs, so it is worked out only
					// after they are known.
					if (sourceType == 5) {
						updateAlbumArt();
					}
				} else {
					descriptionView.setText("0 song");
					shuffleLayout.setEnabled(false);
				}
				// The adapter is notified through adapterHandler, which posts the update to the
				// handler's looper instead of calling it directly.
				adapterHandler.sendEmptyMessage(0);
			}
		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Uses the first song with available album art as the playlist cover
	private void updateAlbumArt() {
		// Runs only when the playlist has no thumbnail; the loop checks tracks in list order.
		if (playlistInfo.thumbnail == null && songs != null && songs.size() > 0) {
			for (int i = 0; i < songs.size(); i++) {
				TrackDetails track = songs.get(i);
				// The track's album id is used as the id appended to the album-art URI.
				// The first track whose art can be opened is stored as the playlist's timestamp,
				// and the search stops.
				if (track.getAlbumId() >= 0) {
					Uri uri = ContentUris.withAppendedId(albumArtUri, track.getAlbumId());
					ParcelFileDescriptor parcelFileDescriptor = null;
					// The descriptor is opened only to test that the art exists, then closed at
					// once. A failed open leaves it null, so the next track is tried.
					try {
						parcelFileDescriptor = mainActivity.getContentResolver().
								openFileDescriptor(uri, "r");
						if (parcelFileDescriptor != null) parcelFileDescriptor.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (parcelFileDescriptor != null) {
						playlistInfo.timestamp = track.getAlbumId();
						playlistStore.updatePlaylist(playlistInfo);
						break;
					}
				}
			}
		}
		// Called whether or not any art was found, so the cover is refreshed after every
		// stored-playlist load.
		loadCover();
	}

	/**
	 * what 0 (sent by the adapter listener) updates playback; any other value calls
	 * onPlaybackChanged. Both then refresh MainActivity's lists.
	 */
	Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				mainActivity.updatePlayback();
				mainActivity.refreshLists();
			} else {
				mainActivity.onPlaybackChanged();
				mainActivity.refreshLists();
			}
		}
	};

	/**
	 * Any message, whatever its what, refreshes the whole adapter.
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
	 * The adapter is null until onCreateView has run, so callers may use this at any time.
	 */
	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(true);
	}

	/**
	 * Replaces the spinner with the empty-list message, loading false, in the same layout that
	 * tapping uses to retry.
	 */
	protected void showEmptyState() {
		loadingLayout.setMessage(mainActivity.getString(R.string.empty_list), false);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(false);
	}

	protected void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.myButtonAction) {
			// The popup variant depends on the activity's current page: 2 when it is 4, otherwise
			// 1.
			if (mainActivity.currentPage == 4) {
				mainActivity.showPopupMenu(v, 2);
			} else {
				mainActivity.showPopupMenu(v, 1);
			}
		} else if (v.getId() == R.id.miImageButtonBack) {
			mainActivity.closeDetail();
		}
	}

	/**
	 * Needs the views from bindViews, so it must be called only after the view exists.
	 */
	public void setTitle(String title) {
		this.title = title;
		titleView.setText(title);
		toolbarTitleView.setText(title);
	}

	public void showAddSongsDialog() {
		// playlistInfo is set only for source type 5; other types pass what the field holds.
		addSongsDialog.setPlaylist(playlistInfo);
		addSongsDialog.show();
	}

	/**
	 * loadMode 0 loads the first page with a full-screen loading state and resets paging. Any
	 * other value appends the next page and shows rootLayout instead.
	 */
	public void loadPage(final int loadMode) {
		if (!loadingPage) {
			loadingPage = true;
			if (loadMode == 0) {
				rootLayout.setVisibility(View.GONE);
				showLoading();
				nextPage = 1;
			} else {
				rootLayout.setVisibility(View.VISIBLE);
				hideLoading();
			}

			try {
				// Builds the request JSON from the API key, action, playlist id, page, page size,
				// package name and device details, then URL-safe Base64 encodes it into a single
				// parameter.
				String requestData = UrlSafeBase64.encode(RequestJson.buildSearchRequest(AppConstants.API_KEY,
						AppConstants.API_ACTION, playlistId, nextPage, AppConstants.PAGE_SIZE, mainActivity.getPackageName(), DeviceInfo.getDeviceId(mainActivity), DeviceInfo.getDeviceModel(mainActivity)));
				ServiceFactory.getRemoteServices(true).getData("", requestData, new retrofit.Callback<Object>() {
					@Override
					public void success(Object o, Response response) {
						hideLoading();
						shuffleLayout.setEnabled(true);
						loadingPage = false;
						rootLayout.setVisibility(View.GONE);
						if (o == null) {
							showEmptyState();
						} else {
							// The response object is re-serialized with Gson; extractData pulls
							// the encoded payload out of it, and that payload is decoded to JSON.
							String responseJson = new Gson().toJson(o);
							if (responseJson != null) {
								try {
									String decodedJson = UrlSafeBase64.decode(AppUtils.extractData(responseJson));
									if (decodedJson != null) {
										JSONObject jsonObject = new JSONObject(decodedJson);
										// The status is stored whatever its value; 0 clears the
										// list and shows the empty state without reading any
										// tracks.
										int appStatus = jsonObject.optInt("service_status");
										PlaybackPrefs.setServiceStatus(mainActivity, appStatus);
										if (appStatus == 0) {
											songs.clear();
											adapter.notifyDataSetChanged();
											showEmptyState();
										} else {
											totalPages = jsonObject.optInt("total_page");
											// For example, current_page 2 makes the next request
											// ask for page 3.
											nextPage = (jsonObject.optInt("current_page") + 1);
											// Tracks are parsed from the re-serialized response,
											// not from decodedJson.
											List<TrackDetails> songs = ResponseParser.parseTracks(responseJson);
											if (songs != null) {
												// Only a first-page load clears; later pages append
												// to what is already shown.
												if (loadMode == 0) {
													DetailFragment.this.songs.clear();
													adapter.notifyDataSetChanged();
												}
												for (int i = 0; i < songs.size(); i++) {
													TrackDetails foundSong = favouriteStore
															.find(songs.get(i).getUrl());
													if (foundSong != null && foundSong.isFavourite()) {
														songs.get(i).setFavourite(true);
													} else {
														songs.get(i).setFavourite(false);
													}
												}
												DetailFragment.this.songs.addAll(songs);
												adapter.notifyDataSetChanged();
												PlaybackNotifier.noOp(mainActivity, playlistId);
												// Checked after appending, so the empty state
												// appears only when no page has produced any songs.
												if (adapter.getSongs().size() == 0) {
													showEmptyState();
													shuffleLayout.setEnabled(false);
												} else {
													shuffleLayout.setEnabled(true);
												}
											} else {
												if (loadMode == 0) {
													DetailFragment.this.songs.clear();
													adapter.notifyDataSetChanged();
												}
											}
										}
									} else {
										if (loadMode == 0) {
											DetailFragment.this.songs.clear();
											adapter.notifyDataSetChanged();
										}
										if (adapter.getSongs().size() == 0) {
											showEmptyState();
											shuffleLayout.setEnabled(false);
										} else {
											shuffleLayout.setEnabled(true);
										}
									}

								} catch (JSONException e) {
									// After a parse error the list is reset only for a first-page
									// load; earlier pages stay visible after a failed append, and
									// the empty state appears only when nothing is loaded.
									if (loadMode == 0) {
										DetailFragment.this.songs.clear();
										adapter.notifyDataSetChanged();
									}
									if (adapter.getSongs().size() == 0) {
										shuffleLayout.setEnabled(false);
										showEmptyState();
									}
								} catch (Exception e) {
									if (loadMode == 0) {
										DetailFragment.this.songs.clear();
										adapter.notifyDataSetChanged();
									}
									e.printStackTrace();
									if (adapter.getSongs().size() == 0) {
										shuffleLayout.setEnabled(false);
										showEmptyState();
									}
								}
							} else {
								if (loadMode == 0) {
									DetailFragment.this.songs.clear();
									adapter.notifyDataSetChanged();
								}
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						hideLoading();
						loadingPage = false;
						rootLayout.setVisibility(View.GONE);
						// A failed request follows the same rule: clear only on a first-page load,
						// and keep shuffle enabled while earlier songs remain.
						if (loadMode == 0) {
							DetailFragment.this.songs.clear();
							adapter.notifyDataSetChanged();
						}
						if (adapter.getSongs() != null && adapter.getSongs().size() != 0) {
							shuffleLayout.setEnabled(true);
						} else {
							shuffleLayout.setEnabled(false);
							showEmptyState();
						}
					}
				});

			} catch (JSONException e) {
				// Errors while building or sending the request clear loadingPage so that a scroll
				// or a tap can retry.
				e.printStackTrace();
				loadingPage = false;
				showEmptyState();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				loadingPage = false;
				showEmptyState();
			} catch (Exception e) {
				e.printStackTrace();
				loadingPage = false;
				showEmptyState();
			}
		}
	}
}
