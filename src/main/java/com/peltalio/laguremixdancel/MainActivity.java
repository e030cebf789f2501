/*
 * Main screen of a music player that swaps page fragments into one content frame from a side menu
 * and stacks detail and search fragments above them. showPage clears pushed fragments by popping
 * the back stack backStackDepth times before replacing the page. openOfflineDetail,
 * openOnlineDetail and openSearch add a fragment to the back stack and increment backStackDepth,
 * and closeDetail pops one and decrements it, so the counter has to move with every push and pop.
 * currentPage tells refreshLists and the playback, favourite and data callbacks which page
 * fragment to reload. Back presses close the drawer first, then the player panel, then a pushed
 * fragment, and finally go through the exit dialog or a double-press check.
 */
package com.peltalio.laguremixdancel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.peltalio.laguremixdancel.componentui.SideMenu;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.dialog.ConfirmDialog;
import com.peltalio.laguremixdancel.dialog.ExitDialog;
import com.peltalio.laguremixdancel.dialog.EditPlaylistDialog;
import com.peltalio.laguremixdancel.fragment.FavouriteFragment;
import com.peltalio.laguremixdancel.fragment.MyMusicFragment;
import com.peltalio.laguremixdancel.fragment.PlaylistFragment;
import com.peltalio.laguremixdancel.detail.DetailFragment;
import com.peltalio.laguremixdancel.detail.SearchFragment;
import com.peltalio.laguremixdancel.ui.home.HomeFragment;
import com.peltalio.laguremixdancel.listeners.OnCompleteListener;
import com.peltalio.laguremixdancel.listeners.OnMenuItemClickListener;
import com.peltalio.laguremixdancel.listeners.OnIndexChangeListener;
import com.peltalio.laguremixdancel.listeners.OnTextListener;
import com.peltalio.laguremixdancel.model.Song;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import garrolix.ads.callback.AdsInitCallback;
import garrolix.ads.manager.AdsLoader;
import garrolix.ads.manager.AdsManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fields used here but not declared here, such as fragmentManager, slidingPanel, adManager,
 * sleepTimerDialog and context, are inherited from MusicPlayerActivity.
 */
public class MainActivity extends MusicPlayerActivity {
    private MainActivity mainActivity;
    private SideMenu sideMenu;
    public DrawerLayout drawerLayout;
    /**
     * Index of the page shown, 0 to 7 as chosen in the side menu. It starts at -1 so the first
     * showPage(0) in onCreate is not skipped by showPage's equality check.
     */
    public int currentPage = -1;
    /**
     * Display width in pixels and in dp, read once in onCreate.
     */
    public int screenWidth, screenWidthDp;
    /**
     * Reused for every fragment change, and a new transaction is begun before each commit.
     */
    private FragmentTransaction transaction;

    private HomeFragment homeFragment;
    private MyMusicFragment myMusicFragment;
    private FavouriteFragment favouriteFragment;
    private PlaylistFragment playlistFragment;
    private SearchFragment searchFragment;
    ExitDialog exitDialog;
    DetailFragment detailFragment;
    EditPlaylistDialog playlistEditor;
    /**
     * Obtained in onCreate and used to look up and remove playlists.
     */
    private PlayStatsStore database;

    /**
     * Number of fragments this activity has pushed with addToBackStack; 0 means only a top-level
     * page is showing. onBackPressed, showPage and closeDetail depend on it matching the real back
     * stack.
     */
    public int backStackDepth = 0;
    /**
     * Settings, sharing and drawer closing are posted from the side menu click with a 50 ms delay.
     */
    Handler settingsHandler = new Handler();
    Runnable openSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            openSettings();
        }
    };
    Handler shareHandler = new Handler();
    Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            // Shares the application URL string with this package name appended.
            AppUtils.shareText(MainActivity.this, getString(R.string.share), getString(R.string.application_url)+getPackageName());
        }
    };
    Handler drawerHandler = new Handler();
    Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            // Closing the drawer also collapses the player panel when it is expanded or anchored.
            drawerLayout.closeDrawer(Gravity.START);
            if (slidingPanel != null)
            {
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)
                {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };
    /**
     * Set by the first back press of the double-press exit and cleared 2000 ms later.
     */
    boolean backPressedOnce = false;
    Handler expandHandler = new Handler();
    Runnable expandRunnable = new Runnable() {
        @Override
        public void run() {
            // Opens the player panel fully; posted by openPlayer.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    };
    /**
     * Recreating the activity when the theme update broadcast arrives makes onCreate run
     * applyTheme again, so the new setting takes effect. The receiver is registered in onCreate
     * and unregistered in onDestroy.
     */
    BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenWidthDp = getResources().getConfiguration().screenWidthDp;
        
        // First-run defaults: saved page 0, a 30-minute sleep timer when the stored value is zero
        // or negative, and accent index 0.
        if(PlaybackPrefs.getSavedPage(this)==-1){
            PlaybackPrefs.setSavedPage(this,0);
        }
        if(PlaybackPrefs.getTimerMinutes(this)<=0){
            PlaybackPrefs.setTimerMinutes(this,30);
        }
        if(PlaybackPrefs.getAccentIndex(this)==-1){
            PlaybackPrefs.setAccentIndex(context,0);
        }
        database = PlayStatsStore.getInstance(this);
        // The shared playlist is created only when it is null, so an existing list is kept when
        // the activity is recreated.
        if (PlaybackNotifier.playlist == null) {
            PlaybackNotifier.playlist = new ArrayList<>();
        }
        // initViews must run before showPage(0) because the page switch and its interstitial use
        // views and fields it sets.
        initViews();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // currentPage is still -1 here, so the home page is always built.
        showPage(0);
        
        registerReceiver(themeReceiver, new IntentFilter("com.peltalio.laguremixdancel.UPDATE_THEME"));
        
        // Renaming a playlist in the editor also updates the title of the open detail fragment, if
        // there is one.
        playlistEditor = new EditPlaylistDialog(this);
        playlistEditor.setOnTextListener(new OnTextListener() {
            @Override
            public void onText(String name) {
                if (detailFragment != null)
                    detailFragment.setTitle(name);
            }
        });
        // Ads are started only after the views exist, because the callbacks use adManager.
        startAds();
    }
    
    private void startAds() {
        // Success and failure of the initialisation run the same steps: start the manager, load an
        // interstitial and a native ad, then call adManager.onAdClosed.
        AdsManager.init(this, new AdsInitCallback() {
            @Override
            public void onSuccess() {
                AdsManager.start(MainActivity.this);
                AdsLoader.loadInterstitial(MainActivity.this);
                AdsLoader.loadNative(MainActivity.this);
                adManager.onAdClosed();
            }

            @Override
            public void onFailure() {
                AdsManager.start(MainActivity.this);
                AdsLoader.loadInterstitial(MainActivity.this);
                AdsLoader.loadNative(MainActivity.this);
                adManager.onAdClosed();
            }
        });
    }
    @Override
    protected void initViews() {
        super.initViews();
        sideMenu = (SideMenu)findViewById(R.id.sideMenu);
        // Positions 0 to 7 map directly to showPage. Position 8 opens settings, 9 the policy
        // screen and 10 the share sheet. Every click, including an unknown position, then closes
        // the drawer after 50 ms.
        sideMenu.setOnMenuItemClick(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                switch (position) {
                    case 0:
                        showPage(0);
                        break;
                    case 1:
                        showPage(1);
                        break;
                    case 2:
                        showPage(2);
                        break;
                    case 3:
                        showPage(3);
                        break;
                    case 4:
                        showPage(4);
                        break;
                    case 5:
                        showPage(5);
                        break;
                    case 6:
                        showPage(6);
                        break;
                    case 7:
                        showPage(7);
                        break;
                    case 8:
                       settingsHandler.postDelayed(openSettingsRunnable, 50);
                        break;
                    case 9:
                        Intent intent = new Intent(MainActivity.this, PolicyActivity.class);
                        startActivity(intent);
                        break;
                    case 10:
                        shareHandler.postDelayed(shareRunnable, 50);
                        break;
                }
                drawerHandler.postDelayed(closeDrawerRunnable, 50);
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The dialog reports the clicked view id. Exit finishes the activity, cancel shows an
        // interstitial, and rate opens the store listing and marks the app rated, which widens the
        // exit-dialog window in onBackPressed from 1 hour to 12.
        exitDialog = new ExitDialog(this, new OnIndexChangeListener() {
            @Override
            public void onIndexChange(int resId) {
                if (resId == R.id.exit) {
                    finish();
                } else if (resId == R.id.cancel) {
                    adManager.showInterstitial();
                }
                else if (resId == R.id.rateMe) {
                    AppUtils.openStoreListing(MainActivity.this, getPackageName());
                    PlaybackPrefs.setRated(MainActivity.this,true);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(themeReceiver);
    }
    /**
     * Returns early when the page is already shown, so picking the current menu item again neither
     * rebuilds the fragment nor shows an ad. Pages 0 to 2 are HomeFragment with TYPE equal to the
     * page, 3 is MyMusicFragment, 4 is PlaylistFragment, and 5, 6 and 7 are FavouriteFragment.
     * Every page except 0 also calls showInterstitial, before the swap for pages 1 to 3 and after
     * it for 4 to 7. Any other position only sets currentPage.
     */
    private void showPage(int position) {
        if(currentPage==position) return;
        currentPage = position;
        if (position == 0) {
           showHomePage(0);
        } else if (position == 1) {
            adManager.showInterstitial();
           showHomePage(1);
        } else if (position == 2) {
            adManager.showInterstitial();
            showHomePage(2);
        } else if (position == 3) {
            adManager.showInterstitial();
            // Pops every pushed detail or search fragment first so the replace acts on the base
            // page. The do-while sits inside the non-zero check, so it pops exactly backStackDepth
            // times and leaves the counter at 0.
            if(backStackDepth!=0)
            {
                do
                {
                    fragmentManager.popBackStack();
                    backStackDepth--;
                } while(backStackDepth!=0);
            }
            transaction = fragmentManager.beginTransaction();
            // A new fragment is built on each visit, so the page starts from fresh state.
            myMusicFragment = new MyMusicFragment();
            transaction.replace(R.id.content_frame, myMusicFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        } else if (position == 4) {
            if(backStackDepth!=0)
            {
                do
                {
                    fragmentManager.popBackStack();
                    backStackDepth--;
                } while(backStackDepth!=0);
            }
            transaction = fragmentManager.beginTransaction();
            playlistFragment = new PlaylistFragment();
            transaction.replace(R.id.content_frame,playlistFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
            adManager.showInterstitial();
        } else if (position == 5) {
            if(backStackDepth!=0)
            {
                do
                {
                    fragmentManager.popBackStack();
                    backStackDepth--;
                } while(backStackDepth!=0);
            }
            transaction = fragmentManager.beginTransaction();
            favouriteFragment = new FavouriteFragment();
            Bundle bundle = new Bundle();
            // The favourite pages pass different TYPE values: page 5 passes 0, page 6 passes 2 and
            // page 7 passes 1.
            bundle.putInt("TYPE", 0);
            favouriteFragment.setArguments(bundle);
            transaction.replace(R.id.content_frame,favouriteFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
            adManager.showInterstitial();
        } else if (position == 6) {
            if(backStackDepth!=0)
            {
                do
                {
                    fragmentManager.popBackStack();
                    backStackDepth--;
                } while(backStackDepth!=0);
            }
            transaction = fragmentManager.beginTransaction();
            favouriteFragment = new FavouriteFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", 2);
            favouriteFragment.setArguments(bundle);
            transaction.replace(R.id.content_frame,favouriteFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
            adManager.showInterstitial();
        } else if (position == 7) {
            if(backStackDepth!=0)
            {
                do {
                    fragmentManager.popBackStack();
                    backStackDepth--;
                } while (backStackDepth != 0);
            }
            transaction = fragmentManager.beginTransaction();
            favouriteFragment = new FavouriteFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", 1);
            favouriteFragment.setArguments(bundle);
            transaction.replace(R.id.content_frame, favouriteFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
            adManager.showInterstitial();
        }
    }
    /**
     * Shared by pages 0, 1 and 2, with type equal to the page. It clears the pushed fragments and
     * then replaces the content frame with a HomeFragment carrying that TYPE.
     */
    private void showHomePage(int type) {
        Bundle b = new Bundle();
        b.putInt("TYPE", type);
        if(backStackDepth!=0)
        {
            do
            {
                fragmentManager.popBackStack();
                backStackDepth--;
            } while(backStackDepth!=0);
        }
        transaction = fragmentManager.beginTransaction();
        homeFragment = new HomeFragment();
        homeFragment.setArguments(b);
        transaction.replace(R.id.content_frame, homeFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }
    /**
     * Id from the last openOfflineDetail call. The edit-playlist and delete-playlist popup actions
     * act on this id.
     */
    public long selectedId;
    /**
     * Closes any open search view, then adds a DetailFragment over the current page instead of
     * replacing it. The fragment gets OFFLINE true plus the type, title, id and thumbnail. Pushing
     * it to the back stack and incrementing backStackDepth lets back or closeDetail remove it.
     */
    public void openOfflineDetail(int type, String title, long id, String url) {
        if(this.searchFragment!=null && this.searchFragment.searchView!=null)
        {
            AppUtils.closeSearchView(this, searchFragment.searchView);
        }
        selectedId = id;
        Bundle b = new Bundle();
        b.putBoolean("OFFLINE", true);
        b.putInt("TYPE", type);
        b.putString("TITLE", title);
        b.putLong("ID", id);
        b.putString("THUMB", url);
        detailFragment = new DetailFragment();
        detailFragment.setArguments(b);
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, detailFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
        backStackDepth++;
    }
    /**
     * Same flow as openOfflineDetail, but with OFFLINE false and artist and playlist id strings.
     * selectedId is left unchanged.
     */
    public void openOnlineDetail(String title, String artistName, String playlistId, String url) {
        if(this.searchFragment!=null && this.searchFragment.searchView!=null)
        {
            AppUtils.closeSearchView(this, searchFragment.searchView);
        }
        Bundle b = new Bundle();
        b.putBoolean("OFFLINE", false);
        b.putString("ARTIST", artistName);
        b.putString("TITLE", title);
        b.putString("PLAYLISTID", playlistId);
        b.putString("THUMB", url);
        detailFragment = new DetailFragment();
        detailFragment.setArguments(b);
        transaction= fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, detailFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
        backStackDepth++;
    }
    /**
     * Adds a SearchFragment above the current content and counts it in backStackDepth, then shows
     * an interstitial. searchFragment is kept so later detail openings and closeDetail can close
     * its search view.
     */
    public void openSearch(boolean offline)
    {
        Bundle b = new Bundle();
        b.putBoolean("OFFLINE", offline);
        searchFragment = new SearchFragment();
        searchFragment.setArguments(b);
        transaction= fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, searchFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
        backStackDepth++;
        adManager.showInterstitial();
    }
    @Override
    public void onPlaybackChanged() {
        super.onPlaybackChanged();
        refreshLists();
    }
    /**
     * Only the fragment for the visible page is refreshed: pages 5 to 7 share favouriteFragment,
     * and page 3 uses myMusicFragment.
     */
    public void refreshLists() {
        if ( this.currentPage == 5 || this.currentPage == 7 || this.currentPage == 6) {
          if (this.favouriteFragment !=null) this.favouriteFragment.refreshAdapter();
        } else if (this.currentPage == 3) {
          if (this.myMusicFragment !=null) this.myMusicFragment.refreshAdapter();
        }
        // The detail fragment is refreshed on any page, as long as one has been opened.
        if (this.detailFragment != null)
            this.detailFragment.refreshAdapter();
    }
    /**
     * type 0 inflates the main menu, 1 the detail menu and 2 the playlist detail menu; no menu is
     * inflated for other values. Item clicks from any of these go to PopupItemClickListener.
     */
    public void showPopupMenu(View view, int type) {
        PopupMenu pm = new PopupMenu(this, view);
        MenuInflater menuInflater = pm.getMenuInflater();
        if (type == 1) {
            menuInflater.inflate(R.menu.menu_action_main_detail, pm.getMenu());
        } else if (type == 0) {
            menuInflater.inflate(R.menu.menu_action_main, pm.getMenu());
        } else if (type==2)
        {
            menuInflater.inflate(R.menu.menu_action_playlist_detail, pm.getMenu());
        }
        pm.setOnMenuItemClickListener(new PopupItemClickListener());
        pm.show();
    }
    /**
     * The playlist is deleted only through the Agree callback; the cancel callback does nothing.
     */
    public void confirmDeletePlaylist(final long playlistId) {
        ConfirmDialog.show(this, "Are you sure want to delete playlist?", "Delete playlist", "Agree", "Cancel", new OnCompleteListener() {
            @Override
            public void onComplete() {
                deletePlaylist(playlistId);
            }
        }, new OnCompleteListener() {
            @Override
            public void onComplete() {

            }
        }, true);
    }
    /**
     * After the removal, closeDetail pops the open detail, and the playlist list is reloaded if
     * that fragment exists.
     */
    public void deletePlaylist(long playlistId) {
        database.removePlaylist(playlistId);
        this.database.removePlaylist(playlistId);
        closeDetail();
        if (playlistFragment != null)
            this.playlistFragment.loadPlaylists();
    }
    /**
     * Handles items from all three popup menus. It returns true for the ids it handles and false
     * otherwise, so unhandled items fall through to default handling.
     */
    class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public PopupItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_sleep_time:
                    sleepTimerDialog.reset();
                    sleepTimerDialog.show();
                    return true;
                case R.id.action_setting:
                    openSettings();
                    return true;
                case R.id.action_feedback:
                    openFeedback();
                    return true;
                case R.id.action_add_all_to_queue:
                    // The message uses the singular only for exactly one song; for example, 3
                    // songs gives "3 songs have added to queue".
                    if (detailFragment != null && detailFragment.songs != null && detailFragment.songs.size() > 0) {
                        enqueueSongs(detailFragment.songs);
                        if (detailFragment.songs.size() == 1) {
                            MessageHelper.get(context).show(detailFragment.songs.size() + " song has added to queue");
                        } else {
                            MessageHelper.get(context).show(detailFragment.songs.size() + " songs have added to queue");
                        }
                    } else {
                        MessageHelper.get(context).show("No song to add");
                    }
                    return true;
                case R.id.action_add_all_to_playlist:
                    if (detailFragment != null && detailFragment.songs != null && detailFragment.songs.size() > 0) {
                        showPlaylistDialogForSongs(detailFragment.songs);
                    } else {
                        MessageHelper.get(context).show("No song to add");
                    }
                    return true;
                case R.id.action_add_songs:
                    if (detailFragment != null) {
                        detailFragment.showAddSongsDialog();
                    }
                    return true;

                case R.id.action_edit_playlist:
                {
                    // Looks the playlist up by selectedId, so it edits the playlist of the last
                    // offline detail opened. Nothing is shown if the lookup returns null.
                    Song playlist =database.getPlaylist(selectedId);
                    if (playlist!=null)
                    {
                        playlistEditor.setPlaylist(playlist);
                        playlistEditor.show();
                    }
                    return true;
                }
                case R.id.action_add_delete_playlist:
                    confirmDeletePlaylist(selectedId);
                    return true;
            }
            return false;
        }
    }
    @Override
    public void onBackPressed() {
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        } else if (slidingPanel != null
                && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (backStackDepth == 0) {
            // A stored time of 0 means no back press has been recorded, which forces the exit
            // dialog.
            long lastBackTime = PlaybackPrefs.getLastBackTime(this);
            long nowMillis = new Date().getTime();
            // The window is 12 hours once the user has rated the app, otherwise 1; for example
            // 1 hour is 1*60*60*1000 = 3,600,000 ms.
            int hours = PlaybackPrefs.isRated(this)?12:1;
            // The exit dialog is shown at most once per window; otherwise a double back press exits
            if (lastBackTime==0 || nowMillis-lastBackTime>hours*60*60*1000) {
                // Storing the time starts a new window, so later presses inside it use the
                // double-press path. For example, with 1 hour a press 30 minutes later is
                // 1,800,000 ms, which is not above 3,600,000, so it takes the else branch.
                PlaybackPrefs.setLastBackTime(this,nowMillis);
                exitDialog.show();
            }else
            {
                if (backPressedOnce) {
                    // A second press within 2000 ms of the first passes back to the default
                    // handling.
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    MessageHelper.get(this).show(getString(R.string.msg_press_back_press_again));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        } else {
            // With pushed fragments, back removes the top one instead of exiting.
            closeDetail();
        }
    }
    public void openPlayer() {
        // Expands the player panel after a 200 ms delay.
        this.expandHandler.postDelayed(this.expandRunnable, 200);
    }
    /**
     * Expects at least one pushed fragment; onBackPressed only calls it when backStackDepth is not
     * 0. When the pop empties the stack, the playlist page (4) reloads its playlists and the
     * my-music page (3) reloads its fragment, so changes made in the detail show up.
     */
    public void closeDetail() {
        if(this.searchFragment!=null && this.searchFragment.searchView!=null)
        {
            AppUtils.closeSearchView(this, searchFragment.searchView);
        }
        fragmentManager.popBackStack();
        backStackDepth--;
        if (backStackDepth == 0) {
            if (this.currentPage == 4) {
                if (playlistFragment != null)
                    playlistFragment.loadPlaylists();
            } else if (this.currentPage == 3) {
                if (this.myMusicFragment != null)
                    myMusicFragment.reload();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onFavouriteChanged() {
        super.onFavouriteChanged();        
        // Favourite songs are reloaded only when page 5 or 7 is shown.
        if(this.currentPage == 5 || this.currentPage == 7)
        {
            if(favouriteFragment!=null)
                favouriteFragment.loadSongs();
        }
    }
    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        // On the playlist page, reloads the songs of the open detail fragment.
        if(currentPage == 4)
        {
            if(detailFragment!=null)
                detailFragment.loadSongs();
        }
    }
    @Override
    public void onClear(){
        super.onClear();
        // On the playlist page, reloads the playlist list.
        if(this.currentPage == 4)
        {
            if(this.playlistFragment!=null)
                playlistFragment.loadPlaylists();
        }
    }
    public void toggleDrawer() {
        if(this.drawerLayout.isDrawerOpen(Gravity.START)){
            this.drawerLayout.closeDrawer(Gravity.START);
        }else{
            this.drawerLayout.openDrawer(Gravity.START);
        }
    }
}
