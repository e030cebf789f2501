/*
 * Shows a paged grid of songs fetched from a remote service for one of three list kinds, picked by
 * the "TYPE" argument, with an auto-scrolling pager of top tracks above it. onCreateView binds the
 * views and posts a delayed first load. loadSongs runs every request in one of three modes (full
 * reload, pull-to-refresh, next page), and the isLoading flag keeps requests from overlapping. Its
 * success callback decodes the response, writes search settings to AppConstants and PlaybackPrefs,
 * and refills songs and topTracks, which the grid adapter and CoverPagerAdapter read in place.
 * Tapping a cover page copies the top tracks into PlaybackNotifier's playlist and tells the
 * activity.
 */
package com.peltalio.laguremixdancel.ui.home;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.peltalio.laguremixdancel.MainActivity;
import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.peltalio.laguremixdancel.util.UrlSafeBase64;
import com.peltalio.laguremixdancel.adapters.AlbumGridAdapter;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.componentui.LoadingLayout;
import com.peltalio.laguremixdancel.componentui.viewpage.AutoScrollViewPager;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.network.RequestJson;
import com.peltalio.laguremixdancel.network.ResponseParser;
import com.peltalio.laguremixdancel.network.ServiceFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import garrolix.ads.util.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFragment extends Fragment implements OnClickListener {

	/**
	 * Static, so every instance shares it; onCreate and onCreateView both reassign it, and the
	 * last fragment attached sets the activity that all callbacks use.
	 */
	private static MainActivity mainActivity;

	private RecyclerView recyclerView;
	private AlbumGridAdapter songAdapter;
	private LinearLayout rootView;
	private LoadingLayout loadingLayout;

	private ImageButton searchButton;
	private TextView titleText;
	/**
	 * bindViews maps these to the request key: 0 to "new", 1 to "hot", and any other value to
	 * "top_month".
	 */
	private final int modeOnline = 0;
	private final int modeHot = 1;
	private final int modeTopMonth = 2;

	private TextView currentSongText;

	/**
	 * Set at the start of loadSongs and cleared in both Retrofit callbacks; while it is set,
	 * further loadSongs calls and scroll paging do nothing.
	 */
	private boolean isLoading = false;
	/**
	 * Reset to 1 for a reload or refresh, otherwise taken from the response as current_page + 1,
	 * so a value of 2 right after a response means the first page was just loaded.
	 */
	private int nextPage = 1;
	/**
	 * Read from "total_page"; scroll paging stops once the number of full pages held equals it.
	 */
	private int totalPages = 1;
	private int serviceStatus = 0;

	// How many items before the end of the list trigger loading the next page
	int loadThreshold = 1;
	/**
	 * Scratch values filled on each scroll event by the paging check.
	 */
	int visibleItemCount, totalItemCount, firstVisibleItem;
	private boolean pendingRefresh = false;
	SwipeRefreshLayout refreshLayout;
	/**
	 * onCreateView posts reloadRunnable here 100 ms after the view is built, so the first request
	 * runs as a full reload (type 0).
	 */
	Handler handler = new Handler();
	Runnable reloadRunnable = new Runnable() {

		@Override
		public void run() {
			loadSongs(0);

		}
	};

	private LinearLayoutManager layoutManager;
	List<Song> songs;
	private int listType = modeOnline;

	AutoScrollViewPager coverPager;
	CoverPagerAdapter coverAdapter;
	RelativeLayout slideLayout;
	String typeKey;

	private List<TrackDetails> topTracks;

	AppBarLayout appBarLayout;

	public HomeFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		mainActivity = (MainActivity) getActivity();

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Bundle.getInt returns 0 when the key is absent, which is modeOnline.
			listType = bundle.getInt("TYPE");
		} else {
			listType = modeOnline;
		}

		// Must follow the listType assignment, because bindViews picks the title and typeKey from
		// it.
		bindViews(view);

		showLoading();
		handler.postDelayed(reloadRunnable, 100);


		return view;
	}

	/**
	 * Finds and wires every view; it also creates the songs list and the grid adapter that share
	 * it, so it must run before any loadSongs call.
	 */
	protected void bindViews(View view) {

		searchButton = (ImageButton) view.findViewById(R.id.myButtonSearch);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mainActivity.openSearch(false);
			}
		});
		titleText = (TextView) view.findViewById(R.id.myTextViewTitle);
		if (listType == modeOnline) {
			titleText.setText(R.string.online);
			typeKey = "new";
		} else if (listType == modeHot) {
			typeKey = "hot";
			titleText.setText(R.string.hot);
		} else {
			typeKey = "top_month";
			titleText.setText(R.string.top_month);
		}

		view.findViewById(R.id.myButtonAction).setOnClickListener(this);

		view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);
		view.findViewById(R.id.imageViewDisk).setOnClickListener(this);

		rootView = (LinearLayout) view.findViewById(R.id.myLayoutRootView);
		songs = new ArrayList<Song>();
		songAdapter = new AlbumGridAdapter(mainActivity, songs);
		recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);
		// Column count is screenWidth / 160, capped at 4 and raised to 2 when it is 1 or less: 720
		// gives 4, 480 gives 3, 300 gives 1 and then 2.
		int columnWidth = 160;
		int col = mainActivity.screenWidth / columnWidth;
		if (col >= 4) {
			col = 4;
		} else if (col <= 1) {
			col = 2;
		}
		layoutManager = new GridLayoutManager(mainActivity, col);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(songAdapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				{
					visibleItemCount = recyclerView.getChildCount();
					totalItemCount = layoutManager.getItemCount();
					firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
					// Fires when the items past the visible ones are no more than first visible +
					// loadThreshold; with 20 items, 8 visible and the first at 11, 12 <= 12
					// triggers it.
					if (totalItemCount - visibleItemCount <= (firstVisibleItem + loadThreshold)) {
						if (!isLoading) {
							// Pages only when the list holds a whole positive number of pages; a
							// short last page means the end was reached, and 2 × PAGE_SIZE items
							// with totalPages 2 also stops here.
							if (songAdapter.getAlbums().size() >= AppConstants.PAGE_SIZE && songAdapter.getAlbums().size() % AppConstants.PAGE_SIZE == 0) {
								if (songAdapter.getAlbums().size() / AppConstants.PAGE_SIZE != totalPages) {
									loadSongs(2);
								}
							}
						}
					}
				}
			}
		});

		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads from page 1 without the full loading screen.
				loadSongs(1);

			}

		});

		refreshLayout.setEnabled(true);
		rootView.setVisibility(View.GONE);

		loadingLayout = (LoadingLayout) view
				.findViewById(R.id.myLoadingLayout);
		// The loading layout's click is the retry path from the empty state and runs a full
		// reload.
		loadingLayout.setOnclick(new OnClickListener() {

			@Override
			public void onClick(View view) {
				loadSongs(0);

			}
		});

		appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_layout);
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// Swipe refresh is enabled only while the app bar is fully expanded (offset 0);
				// any negative offset disables it.
				if (verticalOffset >= 0) {
					refreshLayout.setEnabled(true);
				} else {
					refreshLayout.setEnabled(false);
				}
			}
		});

		slideLayout = (RelativeLayout) view.findViewById(R.id.myLayoutSlide);

		currentSongText = (TextView) view.findViewById(R.id.mytextViewCurSong);

		topTracks = new ArrayList<TrackDetails>();

		coverPager = (AutoScrollViewPager) view.findViewById(R.id.myViewPageCover);
		coverPager.setInterval(3000L);
		coverPager.startAutoScroll();
		coverAdapter = new CoverPagerAdapter();
		coverPager.setAdapter(coverAdapter);
		coverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pos) {
				// Shows a 1-based counter, e.g. position 1 of 5 tracks reads "Top 2/5".
				currentSongText.setText("Top " + (pos + 1) + "/" + topTracks.size());
			}
		});

	}

	/**
	 * type 0 is a full reload showing the loading screen, type 1 a pull-to-refresh, and any other
	 * value (the scroll listener passes 2) appends the next page; the first two restart from page
	 * 1.
	 */
	private void loadSongs(final int type) {
		if (!isLoading) {
			isLoading = true;
			if (type == 0) {
				rootView.setVisibility(View.GONE);
				setRefreshing(false);
				refreshLayout.setEnabled(false);
				showLoading();
				nextPage = 1;
			} else if (type == 1) {
				rootView.setVisibility(View.GONE);
				setRefreshing(true);
				hideLoading();
				nextPage = 1;
			} else
			{
				// Next-page loads keep nextPage from the previous response.
				rootView.setVisibility(View.VISIBLE);
				setRefreshing(false);
				hideLoading();
			}

			try {
				// The request is a JSON object, with package name, device id and country code,
				// sent URL-safe Base64 encoded.
				String requestData = UrlSafeBase64.encode(RequestJson.buildListRequest(AppConstants.API_KEY,
						AppConstants.API_ACTION, typeKey, nextPage, AppConstants.PAGE_SIZE,mainActivity.getPackageName(),DeviceInfo.getDeviceId(mainActivity),DeviceInfo.getCountryCode(mainActivity)));
				ServiceFactory.getRemoteServices(true).getData("", requestData, new Callback<Object>() {
					@Override
					public void success(Object object, Response response) {
						// Cleared before parsing, so a parse failure below still allows the next
						// load.
						isLoading = false;
						rootView.setVisibility(View.GONE);
						setRefreshing(false);
						hideLoading();
						refreshLayout.setEnabled(true);
						if (object == null) {
							showEmptyState();
							return;
						}
						// The body arrives as a generic Object, so Gson turns it back into JSON
						// text for extractData and parseSongs.
						String responseJson = new Gson().toJson(object);
						try {
							String encodedData = AppUtils.extractData(responseJson);
							String decodedJson =  UrlSafeBase64.decode(encodedData);
							JSONObject json = new JSONObject(decodedJson);
							// These settings go into static fields on AppConstants and are read
							// elsewhere; the service status is also persisted through
							// PlaybackPrefs.
							AppConstants.defaultIcon = json.optString("default_icon");
							serviceStatus = json.optInt("service_status");
							AppConstants.urlSearch = json.optString("url_search");
							AppConstants.searchNext = json.optString("search_next");
							AppConstants.urlSearchPlay = json.optString("url_search_play");
							PlaybackPrefs.setServiceStatus(mainActivity, serviceStatus);
							// Status 0 blanks the search URLs, empties the grid and shows the
							// empty state instead of parsing songs.
							if (serviceStatus == 0) {
								AppConstants.urlSearch = "";
								AppConstants.urlSearchPlay = "";
								songs.clear();
								songAdapter.notifyDataSetChanged();
								showEmptyState();
							} else {
								totalPages = json.optInt("total_page");
								// E.g. current_page 1 gives nextPage 2, which the check below
								// treats as a first-page response.
								nextPage = json.optInt("current_page") + 1;
								String res = json.toString();
								if (res != null && !res.isEmpty()) {
									// A load of the first page (a reload or a refresh) clears the
									// lists; only a further page appends to them.
									if (type != 2) {
										songs.clear();
										topTracks.clear();
									}
									// top_play is read only from a first-page response, so
									// appended pages never add to topTracks.
									if(nextPage == 2){
										JSONObject topPlay = json.optJSONObject("top_play");
										if(topPlay != null){
											topTracks.addAll(ResponseParser.parseTracksFromObject(topPlay));
											coverAdapter.notifyDataSetChanged();
										}

									}
									// The cover slider is hidden whenever there are no top tracks
									// to page through.
									if(topTracks == null || topTracks.size() == 0){
										slideLayout.setVisibility(View.GONE);
									}else{
										slideLayout.setVisibility(View.VISIBLE);
										currentSongText.setText("Top " + (coverPager.getCurrentItem() + 1) + "/" + topTracks.size());
									}
									// Songs are parsed from the raw Gson JSON, not from the
									// decoded JSON used for the settings above.
									List<Song> songList = ResponseParser.parseSongs(responseJson);
									if (songList != null)
										songs.addAll(songList);
									songAdapter.notifyDataSetChanged();

									// Also covers a successful response that yields no songs.
									if (songAdapter.getAlbums() == null
											|| songAdapter.getAlbums().size() == 0) {
										showEmptyState();
									}

								} else {
									showEmptyState();
								}
							}
						} catch (JSONException e) {
							// The empty state appears only if nothing was loaded before, so a
							// failed next page leaves earlier pages on screen.
							if (songAdapter.getAlbums().size() == 0) {
								showEmptyState();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (songAdapter.getAlbums().size() == 0) {
								showEmptyState();
							}
						}

					}

					@Override
					public void failure(RetrofitError retrofitError) {
						hideLoading();
						isLoading = false;
						rootView.setVisibility(View.GONE);
						setRefreshing(false);
						hideLoading();
						if (songAdapter.getAlbums() == null || songAdapter.getAlbums().size() == 0) {
							showEmptyState();
						}

						refreshLayout.setEnabled(true);
						AppConstants.urlSearch = "";
						AppConstants.urlSearchPlay = "";
						PlaybackPrefs.setServiceStatus(mainActivity, 0);

					}
				});


			} catch (JSONException e) {
				e.printStackTrace();
				showEmptyState();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				showEmptyState();
			} catch (Exception e){
				e.printStackTrace();
				showEmptyState();
			}

		}
	}

	/**
	 * Null-checked because refreshLayout is only set once bindViews has run.
	 */
	public void setRefreshing(boolean refreshing) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(refreshing);
		}
	}

	/**
	 * The loading layout has three states: visible and loading (spinner), visible and not loading
	 * (empty state, whose click reloads), and gone.
	 */
	protected void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(true);
	}

	protected void showEmptyState() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(false);
	}

	protected void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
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
	 * The action button opens the activity's popup menu; the left menu and disk image both toggle
	 * the drawer.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.myButtonAction) {
			mainActivity.showPopupMenu(v, 0);
		} else if (v.getId() == R.id.title_bar_left_menu || v.getId() == R.id.imageViewDisk) {
			mainActivity.toggleDrawer();
		} 
	}

	
	/**
	 * Builds one page per top track and reads topTracks live. notifyDataSetChanged must follow
	 * any change to that list.
	 */
	private class  CoverPagerAdapter extends PagerAdapter {

		/**
		 * Overwritten on every instantiateItem call, so they hold only the views of the page built
		 * last.
		 */
		RoundedImageView coverImage;
		LinearLayout gradientLayout;
		ImageView thumbView;
		TextView titleView;
		TextView descriptionView;
		LayoutInflater inflater;
		/**
		 * Backgrounds cycle by position % 3; position 4 uses index 1, bg_gradient_playlist_2.
		 */
		int[] gradientBackgrounds = { R.drawable.bg_gradient_playlist_1, R.drawable.bg_gradient_playlist_2, R.drawable.bg_gradient_playlist_3 };

		@Override
		public int getCount() {
			if (topTracks != null && topTracks.size() > 0)
				return topTracks.size();
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its inflated view, so identity comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			inflater = (LayoutInflater) mainActivity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.page_coverflow, container, false);
			titleView = (TextView) view.findViewById(R.id.title);
			descriptionView = (TextView) view.findViewById(R.id.description);
			thumbView = (ImageView) view.findViewById(R.id.thumb1);
			gradientLayout = (LinearLayout) view.findViewById(R.id.myLayoutGradientTop);
			coverImage = (RoundedImageView) view.findViewById(R.id.myImageViewIcon);

			gradientLayout.setBackgroundResource(gradientBackgrounds[position % 3]);

			titleView.setText(topTracks.get(position).getTitle());
			descriptionView.setText(topTracks.get(position).getArtist());
			// A null or empty thumbnail loads the default album drawable; otherwise the URL is
			// loaded with that drawable as placeholder and error image, resized to 128 × 128 for
			// the cover.
			if(topTracks.get(position).getThumbnail()== null || topTracks.get(position).getThumbnail().equals("")){
				Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(coverImage);
			}
			else
				Picasso.with(mainActivity).load(topTracks.get(position).getThumbnail()).
						error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).resize(128, 128).into(coverImage);
			if(topTracks.get(position).getThumbnail()== null || topTracks.get(position).getThumbnail().equals("")){
				Picasso.with(mainActivity).load(R.drawable.ic_default_albulm).into(thumbView);
			}
			else
				Picasso.with(mainActivity).load(topTracks.get(position).getThumbnail()).
						error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(thumbView);

			// The page is added to the container here, and destroyItem removes the same view.
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores the tapped position as the queue index and marks playback as online,
					// then replaces the shared playlist with a copy of topTracks.
					PlaybackPrefs.setQueueIndex(mainActivity,position);
					PlaybackPrefs.setPlayingOnline(mainActivity, true);
					List newplaylist = new ArrayList<>();
					newplaylist.addAll(topTracks);
					PlaybackNotifier.playlist.clear();
					PlaybackNotifier.playlist.addAll(newplaylist);
					// Progress fields are reset to 0 before the broadcast so the new playlist
					// starts clean.
					PlaybackNotifier.currentPosition = 0;
					PlaybackNotifier.duration = 0;
					PlaybackNotifier.bufferedPercent = 0;
					PlaybackNotifier.sendActionBroadcast(mainActivity);
					mainActivity.updatePlayback();

					// The player panel is expanded only if it exists and is not already expanded.
					if (mainActivity.slidingPanel != null && mainActivity.slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
						mainActivity.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					}
				}
			});
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cast requires page_coverflow's root view to be a RelativeLayout; any other root
			// type throws here.
			container.removeView((RelativeLayout) object);
		}

	}

	/**
	 * what 0 calls updatePlayback and any other value calls onPlaybackChanged; both then call
	 * refreshLists.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 0: 
					mainActivity.updatePlayback();
					mainActivity.refreshLists();
					break;
				default:
					mainActivity.onPlaybackChanged();
					mainActivity.refreshLists();
					break;
					
			}
			
		}
	};

}
