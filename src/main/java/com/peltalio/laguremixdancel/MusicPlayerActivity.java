/*
 * Hosts a sliding-up player panel and keeps it in step with a background playback service by
 * sending and receiving broadcasts. The queue is the static list PlaybackNotifier.playlist, and
 * the current position in it is stored through PlaybackPrefs. Most queue changes follow the same
 * pattern: write the new index, broadcast a play state to the service, call refreshViews, then
 * call scheduleUpdate, which runs updatePlayback 200 ms later to bind the song and start or signal
 * the service. The three receivers registered in onCreate redraw the controls when the service
 * reports progress, buffering or panel changes, and onDestroy unregisters them. restoreState,
 * which runs from onResume, uses views that are looked up only in initViews, so initViews has to
 * have run before the activity resumes. Favourite flags, recent counts and play statistics are
 * kept in FavouriteDatabase and PlayStatsStore, and the empty hooks onFavouriteChanged,
 * onDataChanged and onPanelStateChanged run after the matching changes.
 */
package com.peltalio.laguremixdancel;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.peltalio.laguremixdancel.adapters.SongAdapter;
import com.peltalio.laguremixdancel.adapters.SongRemovalListener;
import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.componentui.MusicPlayer;
import com.peltalio.laguremixdancel.componentui.PlayPauseView;
import com.peltalio.laguremixdancel.componentui.RepeatButton;
import com.peltalio.laguremixdancel.database.FavouriteDatabase;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.dialog.AddToPlaylistDialog;
import com.peltalio.laguremixdancel.dialog.ConfirmDialog;
import com.peltalio.laguremixdancel.dialog.SleepTimerDialog;
import com.peltalio.laguremixdancel.listeners.OnClearListener;
import com.peltalio.laguremixdancel.listeners.OnCompleteListener;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.listeners.OnRepeatModeListener;
import com.peltalio.laguremixdancel.listeners.OnToggleListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.service.MediaPlayService;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import garrolix.ads.ad.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerActivity extends AppCompatActivity implements View.OnClickListener, OnClearListener{

    /**
     * Created in initAds. The panel listener in initViews calls showAd on it every time the panel
     * reaches the expanded state.
     */
    protected AdManager adManager;

    /**
     * Called once, as the last step of onCreate, so an ad load is already under way before the
     * panel can be expanded.
     */
    protected void initAds(){
        adManager = AdManager.getInstance(this, "");
        adManager.loadAd();
    }



    /**
     * Created in initViews over PlaybackNotifier.playlist itself rather than a copy, so
     * notifyDataSetChanged after any queue change is enough to redraw the rows. It stays null
     * until initViews runs, and refreshViews checks for that.
     */
    public SongAdapter songAdapter;
    SleepTimerDialog sleepTimerDialog;
    RecyclerView playlistView;
    ProgressDialog progressDialog;
    /**
     * Set to false in onCreate and passed to openEditor from the song menu. Nothing in this class
     * sets it to true.
     */
    public boolean wasGetContentIntent;
    public Context context;
    Intent serviceIntent;
    private PlayPauseView playPauseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton favouriteButton;
    private ImageButton moreButton;
    private ImageButton shuffleButton;
    private RepeatButton repeatButton;
    private TextView currentTimeView;
    private TextView maxTimeView;
    private SeekBar seekBar;
    private TextView songTitleView;
    private TextView songDescView;
    private TextView pageNumberView;
    protected FragmentManager fragmentManager;
    private LinearLayout dragView;
    public SlidingUpPanelLayout slidingPanel;
    /**
     * Holds the colour int resolved from the theme's colorAccent in initViews. It tints the
     * previous and next buttons.
     */
    public int accentColor;
    private View footerView;
    private ProgressBar loadingBar;
    private JazzyViewPager songPager;
    public MusicPlayer musicPlayer;
    /**
     * Keeps its own list of songs, which replaceSongs refills from the queue. The queue list
     * itself is never handed to the adapter.
     */
    CoverPagerAdapter coverPagerAdapter;
    protected PlayStatsStore playStatsStore;
    /**
     * Never below 360: onCreate computes it from the display metrics and raises any smaller result
     * to 360.
     */
    public int panelHeight = 360;
    private DownloadManager downloadManager;
    /**
     * Whether the queue list is shown in the expanded panel. Every panel state change resets it to
     * false, and so does picking a row in the queue.
     */
    private boolean playlistVisible = false;
    private AddToPlaylistDialog playlistDialog;
    Handler refreshHandler = new Handler();
    /**
     * Runs refreshViews on the main thread. scheduleRefresh removes any pending post before adding
     * a new one, so a burst of calls within 500 ms produces a single refresh.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshViews();
            refreshHandler.removeCallbacks(refreshTask);
        }
    };
    /**
     * Carries updateTask. scheduleUpdate removes and reposts it, so only the last of several quick
     * queue changes reaches updatePlayback.
     */
    Handler updateHandler = new Handler();
    Handler delayedHandler = new Handler();

    // The song that the heart marked: the queue may have moved on during the 2-second delay.
    TrackDetails heartedSong;
    /**
     * Records the favouriting of heartedSong 2 seconds after the heart was filled. If the heart is
     * emptied inside that window, the callback is removed and nothing is recorded.
     */
    Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            PlaybackNotifier.recordFavoriting(context, heartedSong);
            delayedHandler.removeCallbacks(delayedTask);
        }
    };

    /**
     * Reacts to the service's buffering broadcast. A "buffering" value of 0 shows the spinner, but
     * only for a streamed song. Any other value, or a broadcast with no extras, hides the spinner.
     * Every branch then schedules a refresh.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                int buffering = data.getInt("buffering");
                if (buffering == 0) {

                    //Check if the file is a local file.
                    try {
                        // The stored index can be -1 or past the end of the queue. The exception
                        // from that lookup is swallowed, so only the spinner is skipped and the
                        // refresh below still runs.
                        boolean is_local = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).isLocal();
                        if (!is_local) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                    scheduleRefresh();
                } else {
                    loadingBar.setVisibility(View.INVISIBLE);
                    scheduleRefresh();
                }
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
                scheduleRefresh();
            }
        }
    };

    /**
     * Runs updatePlayback 200 ms after the last scheduleUpdate call.
     */
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateHandler.removeCallbacks(updateTask);
            updatePlayback();
        }
    };

    /**
     * Shows or hides the whole panel depending on whether the stored queue index currently points
     * at a song.
     */
    private BroadcastReceiver panelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePanelVisibility();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Receivers are registered here but the views are created only in initViews, so the two
        // happen at different points in the activity's start-up.
        super.onCreate(savedInstanceState);
        // permitAll turns off every StrictMode check on the main thread. Database lookups made
        // inside click handlers therefore run without being reported.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Shown by SetRingtoneTask while the ringtone is being set, and dismissed when the task
        // finishes.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Please wait...");
        progressDialog.setTitle(null);
        // For example, a computed height of 300 becomes 360, while 420 is kept unchanged.
        panelHeight = (int) AppUtils.getPanelHeight(AppUtils.getDisplayMetrics(this), this);
        if (panelHeight < 360) {
            panelHeight = 360;
        }
        // Listeners and inner classes read this field, so it must be set before any of them can
        // run.
        context = this;
        // Each of these registrations is matched by an unregisterReceiver call in onDestroy.
        // Adding a receiver here without adding it there would leave it registered after the
        // activity is gone.
        registerReceiver(uiUpdateReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.UPDATE_UI"));
        registerReceiver(panelReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.BROADCAST_ACTION"));
        registerReceiver(bufferReceiver, new IntentFilter("com.peltalio.laguremixdancel.service.BROADCAST_BUFFER"));
        // One intent is reused by every startService call in the class. Its "NEW" extra is
        // overwritten before each use, which decides whether the service begins fresh playback.
        createServiceIntent();
        playStatsStore = PlayStatsStore.getInstance(this);
        wasGetContentIntent = false;
        int theme = PlaybackPrefs.getTheme(this);
        if(theme == -1){
            PlaybackPrefs.setQueueIndex(this, 2);
        }
        // The menu item calls reset and then show on this dialog. The dismiss listener does
        // nothing.
        sleepTimerDialog = new SleepTimerDialog(this);
        sleepTimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        fragmentManager = getSupportFragmentManager();
        initAds();
    }



    /**
     * A negative stored theme is replaced by 8 and written back, so later reads return 8. The
     * chosen theme is then applied to this activity.
     */
    public void applyTheme(){
        int theme = PlaybackPrefs.getTheme(this);
        if(theme < 0){
            theme = 8;
            PlaybackPrefs.setTheme(this, 8);
        }
        AppUtils.setAppTheme(this, theme);
    }

    /**
     * Called first inside the panel listener, before the activity does its own handling of the new
     * state. It does nothing here.
     */
    protected void onPanelStateChanged(SlidingUpPanelLayout.PanelState panelstate){

    }


    /**
     * Uses GONE rather than INVISIBLE, so a hidden queue list takes up no layout space. It needs
     * playlistView, which initRecycler assigns just before it calls this method.
     */
    private void updatePlaylistVisibility(){
        if(this.playlistVisible){
            playlistView.setVisibility(View.VISIBLE);
        }else{
            playlistView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation first and does all the work in the "Agree" callback. That callback
     * removes the MediaStore row matching the file's path, deletes the file, and on success fixes
     * the queue, refreshes the views, tells the caller's listener, and deletes the favourites row.
     * The cancel callback does nothing.
     */
    public void deleteSong(final SongRemovalListener listener, final TrackDetails song, final int position){
        ConfirmDialog.show(this, "Are you sure want to delete file " + song.getTitle() + " from SD card?", "Delete File", "Agree", "Cancel", new OnCompleteListener() {
            @Override
            public void onComplete() {
                File file = new File(song.getPath());
                if (file != null) {
                    // getContentUriForPath chooses the internal or external audio content URI from
                    // the path. The delete then matches rows whose DATA column equals the absolute
                    // path.
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    ContentResolver resolver = getContentResolver();
                    resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});
                    boolean deleted = file.delete();
                    if (deleted) {
                        MessageHelper.getInstance(context).show(getString(R.string.success_delete));
                        // Repairs the queue in the same way as removeSong, but only after the file
                        // has actually been deleted.
                        if(PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > 0){
                            int currentIndex = PlaybackPrefs.getQueueIndex(context);
                            if(currentIndex >= 0){
                                int targetIndex = -1;
                                //Remove the song from current queue
                                if(!PlaybackNotifier.playlist.get(currentIndex).getPath().equals(song.getPath())){
                                    for(int i = 0; i < PlaybackNotifier.playlist.size(); i++){
                                        if(song.getPath().equals(PlaybackNotifier.playlist.get(i).getPath())){
                                            targetIndex = i;
                                            break;
                                        }
                                    }
                                    if(targetIndex >= 0){
                                        PlaybackNotifier.playlist.remove(targetIndex);
                                        if(targetIndex < currentIndex){
                                            PlaybackPrefs.setQueueIndex(context, currentIndex - 1);
                                        }
                                    }
                                }else{
                                    // When the deleted song is the current one, the index is kept
                                    // so that it lands on the following song, or wraps to 0 if the
                                    // song was last. Example: A B C at index 1 gives A C at index
                                    // 1 (C). A B C at index 2 gives A B at index 0 (A).
                                    if(currentIndex == PlaybackNotifier.playlist.size() - 1){
                                        currentIndex = 0;
                                    }
                                    // Reads the stored index again, which has not been changed
                                    // yet, and removes by position through the int overload.
                                    PlaybackNotifier.playlist.remove(PlaybackPrefs.getQueueIndex(context));
                                    PlaybackPrefs.setQueueIndex(context, currentIndex);
                                    // Sends a stop broadcast for the removed song. scheduleUpdate
                                    // then loads the song now at the index 200 ms later.
                                    PlaybackNotifier.sendPlayStateBroadcast(context, false);
                                    scheduleUpdate();
                                }
                            }
                        }
                        refreshViews();
                        // The listener receives the position it was given by the caller, which
                        // belongs to the caller's own list and is not a queue index.
                        listener.onSongRemoved(position);
                        // The favourites row is keyed by path, so removing it here stops the
                        // deleted file from appearing in the saved lists.
                        FavouriteDatabase db = FavouriteDatabase.getInstance(context);
                        db.delete(song.getPath());
                    } else {
                        MessageHelper.getInstance(context).show(getString(R.string.delete_failed));
                    }
                }
            }
        }, new OnCompleteListener() {
            @Override
            public void onComplete() {

            }
        }, true);
    }

    public void removeFavourite(TrackDetails song, int position){
        FavouriteDatabase favouriteDatabase = FavouriteDatabase.getInstance(context);
        // A song with no plays is removed from the table completely. With plays (or on Most
        // played), it keeps its row and only loses the favourite flag.
        if(playStatsStore.getPlayCount(song.getId()) == 0 && song.getRecentCount() == 0){
            favouriteDatabase.delete(song.getPath());
        }else{
            song.setFavourite(false);
            favouriteDatabase.save(song);
        }
        // Lets a subclass reload whatever it lists. It does nothing here.
        onFavouriteChanged();
    }

    /**
     * Adds the duration to the play statistics only if the song already has a row in the
     * favourites table. Afterwards, a row that is not marked favourite is deleted, so only
     * favourite rows outlive a recorded play. onDataChanged runs in every case.
     */
    public void recordPlayDuration(long duration, TrackDetails song){
        FavouriteDatabase db = FavouriteDatabase.getInstance(context);
        TrackDetails trackDetails = db.find(song.getPath());
        if(trackDetails != null){
            playStatsStore.addPlayDuration(duration, song.getId());
            if(!trackDetails.isFavourite()){
                db.delete(song.getPath());
            }
        }
        onDataChanged();
    }

    /**
     * Repairs the queue after a song is removed, without touching the file. If the song is not in
     * the queue, nothing is removed, but the views are still refreshed.
     */
    public void removeSong(TrackDetails song){
        if(PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > 0){
            int currentIndex = PlaybackPrefs.getQueueIndex(context);
            if(currentIndex >= 0){
                int targetIndex = -1;
                //Remove the song from current queue
                if(!PlaybackNotifier.playlist.get(currentIndex).getPath().equals(song.getPath())){
                    for(int i = 0; i < PlaybackNotifier.playlist.size(); i++){
                        if(song.getPath().equals(PlaybackNotifier.playlist.get(i).getPath())){
                            targetIndex = i;
                            break;
                        }
                    }
                    if(targetIndex >= 0){
                        PlaybackNotifier.playlist.remove(targetIndex);
                        if(targetIndex < currentIndex){
                            PlaybackPrefs.setQueueIndex(context, currentIndex - 1);
                        }
                    }
                }else{
                    // Removing the last song while it is current wraps the index to 0. Otherwise
                    // the index stays put and now names the following song.
                    if(currentIndex == PlaybackNotifier.playlist.size() - 1){
                        currentIndex = 0;
                    }
                    // remove takes an int here, so it removes by position and not by matching
                    // object.
                    PlaybackNotifier.playlist.remove(PlaybackPrefs.getQueueIndex(context));
                    PlaybackPrefs.setQueueIndex(context, currentIndex);
                    PlaybackNotifier.sendPlayStateBroadcast(context, false);
                    scheduleUpdate();
                }
            }
        }
        // Runs even when the queue is empty or the index is negative, so the list and pager always
        // match the queue afterwards.
        refreshViews();
    }

    /**
     * Clears the song's recent count. If the song also has no plays and the passed object is not
     * marked favourite, the whole row is deleted instead, because nothing would be left to keep it
     * listed.
     */
    public void resetSongState(TrackDetails song){
        FavouriteDatabase favouriteDatabase = FavouriteDatabase.getInstance(context);
        if(playStatsStore.getPlayCount(song.getId()) == 0 && !song.isFavourite()){
            favouriteDatabase.delete(song.getPath());
        }else{
            song.setRecentCount(0);
            favouriteDatabase.save(song);
        }
        onFavouriteChanged();
    }

    /**
     * Using THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
     * in the default serial queue.
     */
    public void setAsRingtone(TrackDetails song){
        new SetRingtoneTask(song.getPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Required by OnClearListener. It has no effect here.
     */
    @Override
    public void onClear() {

    }

    /**
     * A raw AsyncTask. onPreExecute shows the progress dialog on the main thread, doInBackground
     * sets the ringtone on a pool thread, and onPostExecute dismisses the dialog and reports the
     * result, again on the main thread.
     */
    class SetRingtoneTask extends AsyncTask {

        String songPath;

        public SetRingtoneTask(String songPath) {
            this.songPath = songPath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because setAsRingtone passes a Void array, which reaches this method
            // as the params array itself.
            return setRingtone((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by AppUtils.setRingtone arrives here as an Object.
            showRingtoneResult((Boolean)result);
        }

        protected Boolean setRingtone(Void... params) {
            // Runs off the main thread, so it must not touch any view.
            return AppUtils.setRingtone(context, songPath);
        }

        protected void showRingtoneResult(Boolean result) {
            // The dialog is dismissed before the message is shown, on both the success and the
            // failure path.
            progressDialog.dismiss();
            if (result) {
                MessageHelper.getInstance(context).show(getString(R.string.success_set_ringtone));
            } else {
                MessageHelper.getInstance(context).show(getString(R.string.fail_set_ringtone));
            }
        }
    }

    /**
     * Into an empty queue, the song is added, the index is set to 0, and playback of it begins
     * right away. Into a non-empty queue, the song is appended only if contains finds no equal
     * entry, so duplicates are ignored and the current song and index are left alone.
     */
    public void enqueueSong(TrackDetails song){
        if(PlaybackNotifier.playlist.size() == 0){
            PlaybackNotifier.playlist.add(song);
            songAdapter.notifyDataSetChanged();
            PlaybackPrefs.setQueueIndex(context, 0);
            if (PlaybackNotifier.playlist.size() > 0) {
                coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
            }
            // The pager is moved to the current index only when that index has a page, which keeps
            // the cover in view after the adapter is refilled.
            if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
            }
            updatePlayback();
            refreshViews();
        }else if(!PlaybackNotifier.playlist.contains(song)){
            PlaybackNotifier.playlist.add(song);
            songAdapter.notifyDataSetChanged();
            if (PlaybackNotifier.playlist.size() > 0) {
                coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
            }
            if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
            }
        }

    }

    /**
     * Works like enqueueSong, but adds the whole list with no duplicate check, so songs already in
     * the queue can appear twice.
     */
    public void enqueueSongs(List<TrackDetails> trackDetails){
        if(PlaybackNotifier.playlist.size() == 0){
            PlaybackNotifier.playlist.addAll(trackDetails);
            songAdapter.notifyDataSetChanged();
            PlaybackPrefs.setQueueIndex(context, 0);
            if (PlaybackNotifier.playlist.size() > 0) {
                coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
            }
            if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
            }
            // Only the empty-queue branch starts playback, beginning at index 0 with the first
            // song of the given list.
            updatePlayback();
            refreshViews();
        }else{
            PlaybackNotifier.playlist.addAll(trackDetails);
            songAdapter.notifyDataSetChanged();
            if (PlaybackNotifier.playlist.size() > 0) {
                coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
            }
            if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
            }
        }

    }

    /**
     * playlistDialog is created in initViews, so both of these methods need initViews to have run.
     */
    public void showAddToPlaylist(TrackDetails song){
        playlistDialog.setSong(song);
        playlistDialog.show();
    }

    public void showPlaylistDialogForSongs(List<TrackDetails> songs){
        playlistDialog.setSongs(songs);
        playlistDialog.show();
    }



    /**
     * Looks up every view of the player layout, wires up their listeners, restores the shuffle,
     * repeat and play states from the stored preferences, and finally builds the cover pager, the
     * queue adapter and the recycler view. Must be called after a layout containing these ids has
     * been set.
     */
    protected void initViews(){
        pageNumberView = ((TextView) findViewById(R.id.myTextViewPage));

        favouriteButton = (ImageButton)findViewById(R.id.myImageViewFavourite);
        // Toggles the favourite state of the current song. If a row exists, its flag is flipped.
        // When it becomes unfavoured, the row is deleted unless it has plays or a recent count. If
        // no row exists, a new favourite row is saved. The queue entry takes the resulting flag,
        // and the icon and the delayed record follow that flag.
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackDetails trackDetails = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
                FavouriteDatabase db = FavouriteDatabase.getInstance(context);
                TrackDetails savedTrack = db.find(trackDetails.getPath());
                if(savedTrack != null){
                    savedTrack.setFavourite(!savedTrack.isFavourite());

                    if(savedTrack.isFavourite()){
                        db.save(savedTrack);
                    }else{
                        //Delete from favourites
                        if(playStatsStore.getPlayCount(savedTrack.getId()) == 0 && savedTrack.getRecentCount() == 0){
                            db.delete(savedTrack.getPath());
                        }else{
                            savedTrack.setFavourite(false);
                            db.save(savedTrack);
                        }
                    }
                    // Copies the database flag onto the queue entry, because the icon and later
                    // redraws read the flag from the queue entry.
                    PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).setFavourite(savedTrack.isFavourite());
                }else{
                    trackDetails.setFavourite(true);
                    db.save(trackDetails);
                    PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).setFavourite(trackDetails.isFavourite());
                }
                if(PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).isFavourite()) {
                    favouriteButton.setImageResource(R.drawable.ic_heart_white);
                    // Removing the callback before posting restarts the 2-second window, so
                    // repeated quick taps record the favourite only once.
                    delayedHandler.removeCallbacks(delayedTask);
                    // Captured at tap time, because the queue may move to another song before the
                    // delayed task runs.
                    heartedSong = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
                    delayedHandler.postDelayed(delayedTask, 2000);
                }else{
                    favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                    delayedHandler.removeCallbacks(delayedTask);
                }
                onFavouriteChanged();
            }
        });

        songTitleView = (TextView)findViewById(R.id.myTextViewSongTile);
        songDescView = (TextView)findViewById(R.id.myTextViewSongDes);
        songTitleView.setSelected(true);
        moreButton = (ImageButton)findViewById(R.id.myImageButtonMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailActionPopup(v);
            }
        });

        TypedValue typedValue = new TypedValue();
        // When colorAccent resolves to a colour, typedValue.data holds the packed colour int used
        // below.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        this.accentColor = typedValue.data;

        footerView  = findViewById(R.id.myViewFooter);
        loadingBar = (ProgressBar)findViewById(R.id.myProgressBarLoading);
        loadingBar.setVisibility(View.INVISIBLE);
        musicPlayer = (MusicPlayer)findViewById(R.id.myMusicPlayer);

        dragView = (LinearLayout)findViewById(R.id.dragView);
        slidingPanel = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        // Only a drag on the mini player moves the panel. Drags elsewhere are not treated as panel
        // drags.
        slidingPanel.setDragView(musicPlayer);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                MusicPlayerActivity.this.onPanelStateChanged(newState);
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    musicPlayer.setState(MusicPlayer.Mode.MODE_CONTROL);
                    if(songTitleView != null){
                        songTitleView.setSelected(true);
                    }
                    musicPlayer.setTitleSelected(true);
                }else if(newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    updateSongInfo();
                    musicPlayer.setState(MusicPlayer.Mode.MODE_INFOR);
                    songAdapter.notifyDataSetChanged();
                    if (PlaybackNotifier.playlist.size() > 0) {
                        coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
                    }
                    if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                        songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
                    }
                    if(songTitleView != null){
                        songTitleView.setSelected(true);
                    }
                    musicPlayer.setTitleSelected(false);
                    adManager.showAd();
                }
                playlistVisible = false;
                musicPlayer.setNowPlaying(false);
                updatePlaylistVisibility();
            }
        });

        // A tap on the faded area behind the expanded panel collapses it.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        currentTimeView = (TextView)findViewById(R.id.myTextViewCurTime);
        maxTimeView = (TextView)findViewById(R.id.myTextViewMaxTime);
        seekBar = (SeekBar)findViewById(R.id.mySeekBar);
        playPauseButton = (PlayPauseView)findViewById(R.id.myTogglePlaying);
        shuffleButton = (ImageButton)findViewById(R.id.myToggleShuffle);

        // Flips the stored shuffle flag, swaps the icon and shows a message. The previous and next
        // buttons read the flag each time they are pressed.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PlaybackPrefs.isShuffle(context)){
                    PlaybackPrefs.setShuffle(context, false);
                    shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_grey);
                    MessageHelper.getInstance(context).show(getString(R.string.shuffer_off));
                }else{
                    PlaybackPrefs.setShuffle(context, true);
                    shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_active);
                    MessageHelper.getInstance(context).show(getString(R.string.shuffer_on));
                }
                AppUtils.animateClick(shuffleButton);
            }
        });

        repeatButton = (RepeatButton)findViewById(R.id.myRepeatButton);
        // The mode is stored before the message is shown. Going by the messages, 0 means off, 1
        // repeats all and 2 repeats one. Any other value is stored with no message.
        repeatButton.setOnRepeatButtonClickListener(new OnRepeatModeListener() {
            @Override
            public void onRepeatModeChanged(int newRepeat) {
                PlaybackPrefs.setRepeatMode(context, newRepeat);
                switch (newRepeat){
                    case 0:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_off));
                        break;
                    case 1:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_all));
                        break;
                    case 2:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_one));
                        break;
                }
                AppUtils.animateClick(repeatButton);
            }
        });


        if (PlaybackPrefs.isShuffle(this)) {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_active);
        } else {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_grey);
        }
        repeatButton.setRepeatMode(PlaybackPrefs.getRepeatMode(this));
        //check if a file is currently playing
        if (PlaybackPrefs.isPlaying(this) && PlaybackNotifier.duration > 0) {
            seekBar.setProgress(PlaybackNotifier.currentPosition);
            seekBar.setMax(PlaybackNotifier.duration);
        }
        // Seek requests go to the service. The bar itself is moved by updatePlaybackUi when the
        // service reports progress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only seeks made by the user are sent to the service. Progress updates from code
                // set fromUser to false and are ignored.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Tapping while paused switches the icon to playing first. It then starts the service with
        // NEW set to true if the service is not running, or else broadcasts the play state.
        // Tapping while playing sends a pause broadcast and switches the icon back.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Switch between play and pause
                if (!playPauseButton.isPlaying()) {
                    playPauseButton.showPlaying();
                    if (!AppUtils.isServiceRunning(context, MediaPlayService.class.getName())) {
                        //Start the playback service
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NEW", true);
                        serviceIntent.putExtras(bundle);
                        startService(serviceIntent);
                    } else {
                        // isPlaying is already true at this point because showPlaying ran just
                        // above, so this broadcast asks the service to play.
                        PlaybackNotifier.sendPlayStateBroadcast(context, playPauseButton.isPlaying());
                    }
                } else {
                    PlaybackNotifier.sendPauseBroadcast(context);
                    //Show play icon
                    playPauseButton.showPaused();
                }
                // The refresh runs 500 ms later, which gives the service time to apply the change
                // before the views redraw.
                scheduleRefresh();
            }
        });


        //Set the ui to be in the correct state
        if (PlaybackPrefs.isPlaying(this)) {
            // The button's look comes from the stored playing flag and not from the service, so it
            // matches whatever was last saved.
            playPauseButton.showPlaying();
        } else {
            playPauseButton.showPaused();
        }
        prevButton = (ImageButton)findViewById(R.id.myImageButtonPrev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton)findViewById(R.id.myImageButtonNext);
        nextButton.setOnClickListener(this);


        // SRC_IN paints the icon's opaque pixels with the accent colour and keeps its shape.
        prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        songPager = ((JazzyViewPager) findViewById(R.id.mySubViewPage));
        // valueOf throws IllegalArgumentException if the name does not match an enum constant.
        JazzyViewPager.TransitionEffect transition = JazzyViewPager.TransitionEffect.valueOf("Tablet");
        songPager.setTransitionEffect(transition);
        songPager.setOffscreenPageLimit(0);
        // The adapter starts empty and with a list of its own. replaceSongs later copies the queue
        // into it without ever sharing the queue list.
        List<TrackDetails> songs = new ArrayList<>();
        coverPagerAdapter = new CoverPagerAdapter(songs);
        songPager.setAdapter(coverPagerAdapter);
        songPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position != PlaybackPrefs.getQueueIndex(context) && !coverPagerAdapter.replacing){
                    PlaybackPrefs.setQueueIndex(context, position);
                    pageChangeHandler.removeCallbacks(pageChangeTask);
                    pageChangeHandler.postDelayed(pageChangeTask, 500);
                }
                if(PlaybackNotifier.playlist != null) {
                    pageNumberView.setText((position + 1) + "/" + PlaybackNotifier.playlist.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Wires the mini player's own controls, which need musicPlayer to have been found already.
        bindPlayerControls();
        playlistDialog = new AddToPlaylistDialog(context, this);
        // The adapter shares the queue list. When a row is chosen, the new song is loaded after
        // the usual 200 ms delay and the queue list is hidden.
        songAdapter = new SongAdapter(this, PlaybackNotifier.playlist, 4, new OnPositionListener() {
            @Override
            public void onPosition(int position) {
                scheduleUpdate();
                playlistVisible = false;
                musicPlayer.setNowPlaying(false);
                updatePlaylistVisibility();
            }
        });

        initRecycler();
    }
    /**
     * Connects the mini player's play toggle, panel tap, queue toggle and close button. The play
     * toggle behaves like the big play button, except that it passes the toggle's new state
     * straight to the service.
     */
    private void bindPlayerControls(){
        musicPlayer.setOnPlayToggleListener(new OnToggleListener() {
            @Override
            public void onToggle(boolean on) {
                //Handle the playback
                if (on) {
                    // When the service is not running there is nothing to receive a broadcast, so
                    // it is started with NEW set to true instead.
                    if (!AppUtils.isServiceRunning(context, MediaPlayService.class.getName())) {
                        //Start the playback service
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NEW", true);
                        serviceIntent.putExtras(bundle);
                        startService(serviceIntent);
                    } else {
                        PlaybackNotifier.sendPlayStateBroadcast(context, on);
                    }
                } else {
                    PlaybackNotifier.sendPlayStateBroadcast(context, on);
                }
                scheduleRefresh();

            }
        });
        musicPlayer.setPanelOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: a collapsed panel expands, and any other state collapses it.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        musicPlayer.setOnQueueToggleListener(new OnToggleListener() {
            @Override
            public void onToggle(boolean on) {
                // Shows or hides the queue list over the expanded panel. Any later panel state
                // change hides it again.
                playlistVisible = on;
                updatePlaylistVisibility();
            }
        });

        musicPlayer.setOnClickListenerClose(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    private Handler pageChangeHandler = new Handler();
    /**
     * Runs 500 ms after a swipe. It stops the old song, redraws the views, schedules loading of
     * the new song, and rewrites the page label from the stored index.
     */
    private Runnable pageChangeTask = new Runnable() {
        @Override
        public void run() {
            PlaybackNotifier.sendPlayStateBroadcast(context, false);
            refreshViews();
            scheduleUpdate();
            pageNumberView.setText((PlaybackPrefs.getQueueIndex(context) + 1) + "/" + PlaybackNotifier.playlist.size());
            pageChangeHandler.removeCallbacks(this);
        }
    };

    /**
     * Does its work only when the stored index is inside the queue. The heart icon is set from the
     * database row first and then set again from the queue entry's flag, so the queue entry
     * decides what is shown. With an invalid index, the heart is reset to outline and the title
     * text is left unchanged.
     */
    private void updateSongInfo(){

        if(PlaybackNotifier.playlist != null && PlaybackPrefs.getQueueIndex(context) >= 0 && PlaybackNotifier.playlist.size() > PlaybackPrefs.getQueueIndex(context)) {
            TrackDetails trackDetails = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
            favouriteButton.setVisibility(View.VISIBLE);

            FavouriteDatabase db = FavouriteDatabase.getInstance(context);

            TrackDetails dbTrack = db.find(PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).getPath());
            if(dbTrack != null){
                if(dbTrack.isFavourite()){
                    favouriteButton.setImageResource(R.drawable.ic_heart_white);
                }else{
                    favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                }
            }else{
                favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
            }

            if(PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).isFavourite()){
                favouriteButton.setImageResource(R.drawable.ic_heart_white);
            }else{
                favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
            }
            songTitleView.setText(trackDetails.getTitle());
            songDescView.setText(trackDetails.getDescription());
        }else{
            favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
            favouriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When nothing is playing, the current song is started first, so the seek lands on a song the
     * service has loaded. The amount is the bar's progress, which updatePlaybackUi fills with the
     * position in milliseconds.
     */
    private void seekTo(int amount) {
        if (!playPauseButton.isPlaying()) {
            updatePlayback();
        }
        PlaybackNotifier.sendSeekBroadcast(this, amount);
    }

    /**
     * Shows the spinner at once for a streamed song, then loads the current song 200 ms after the
     * last call. An index outside the queue throws in the lookup, and that is swallowed, so only
     * the spinner is skipped.
     */
    public void scheduleUpdate() {
        try {
            boolean is_local = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).isLocal();
            if (!is_local) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        updateHandler.removeCallbacks(updateTask);
        updateHandler.postDelayed(updateTask, 200);
    }

    /**
     * Zeroes the shared position, duration and buffer values, so the bar and times read 0 until
     * the service reports again. If the index points at a song, that song is bound, the panel is
     * revealed collapsed, and the service is started with NEW set to true or sent a play
     * broadcast. Otherwise the panel is hidden.
     */
    public void updatePlayback() {
        int currentIndex = PlaybackPrefs.getQueueIndex(this);
        PlaybackNotifier.currentPosition = 0;
        PlaybackNotifier.duration = 0;
        PlaybackNotifier.bufferedPercent = 0;
        if (PlaybackNotifier.playlist != null && currentIndex >= 0 && PlaybackNotifier.playlist.size() > currentIndex) {
            musicPlayer.bindSong(PlaybackNotifier.playlist.get(currentIndex));
            // The panel is collapsed only when it first becomes visible, so an expanded panel
            // stays expanded while songs change.
            if(dragView.getVisibility() != View.VISIBLE){
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            if (!AppUtils.isServiceRunning(this, MediaPlayService.class.getName())) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("NEW", true);
                serviceIntent.putExtras(bundle);
                startService(serviceIntent);
            } else {
                PlaybackNotifier.sendPlayBroadcast(this);
            }
            updatePlaybackUi();
        } else {
            if(dragView.getVisibility() != View.GONE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }


    /**
     * Called once from onCreate. Every later startService call uses the intent created here.
     */
    private void createServiceIntent() {
        try {
            serviceIntent = new Intent(this, MediaPlayService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same in-range check as updatePlayback but sends nothing to the service. The drag
     * area and the footer are checked separately, so each is changed only if it is in the wrong
     * state.
     */
    private void updatePanelVisibility(){
        int currentIndex = PlaybackPrefs.getQueueIndex(this);
        if(currentIndex >= 0 && PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > currentIndex){
            if(dragView.getVisibility() != View.VISIBLE){
                dragView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            if(footerView.getVisibility() != View.VISIBLE){
                footerView.setVisibility(View.VISIBLE);
            }
            updatePlaybackUi();
        }else{
            if(dragView.getVisibility() != View.GONE){
                dragView.setVisibility(View.GONE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
            if(footerView.getVisibility() != View.GONE){
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the shared playback values into the seek bar, the time labels and the play button,
     * shows the panel if the index is valid and hides it otherwise, and always updates the song
     * info at the end.
     */
    private void updatePlaybackUi(){
        if(PlaybackPrefs.getQueueIndex(this) >= 0 && PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > PlaybackPrefs.getQueueIndex(this)) {
            musicPlayer.syncCurrentSong();
            musicPlayer.setPlay(PlaybackPrefs.isPlaying(this));
                seekBar.setProgress(PlaybackNotifier.currentPosition);
                seekBar.setMax(PlaybackNotifier.duration);
                // For example, 50 percent of a duration of 200000 gives a secondary progress of
                // 100000. Multiplying before dividing keeps the precision of integer math.
                seekBar.setSecondaryProgress(PlaybackNotifier.bufferedPercent * PlaybackNotifier.duration / 100);
                // Both are in milliseconds. formatTime gets whole seconds, so 65400 becomes 65.
                currentTimeView.setText("" + AppUtils.formatTime(PlaybackNotifier.currentPosition / 1000));
                maxTimeView.setText("" + AppUtils.formatTime((PlaybackNotifier.duration) / 1000));
                // The icon is changed only when it differs from the stored state, so repeated
                // broadcasts do not keep redrawing it.
                if (PlaybackPrefs.isPlaying(this)) {
                    //Set the playPause toggle
                    if (!playPauseButton.isPlaying()) {
                        playPauseButton.showPlaying();
                    }
                } else {
                    if (playPauseButton.isPlaying()) {
                        playPauseButton.showPaused();
                    }
                }
            // The first time a valid song appears, the hidden panel is revealed in the collapsed
            // state.
            if(dragView.getVisibility() != View.VISIBLE){
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else {
            if(dragView.getVisibility() != View.GONE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
        updateSongInfo();
    }
    /**
     * Called on every resume. If the service is not running, it is started with NEW set to false
     * and the panel is hidden with the player shown as paused. If it is running, the panel is
     * rebuilt around the stored song, or hidden when the index is out of range.
     */
    private void restoreState(){
        if (!AppUtils.isServiceRunning(this, MediaPlayService.class.getName())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEW", false);
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
            dragView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            musicPlayer.setPlay(false);
        } else {
            if(PlaybackPrefs.getQueueIndex(context) >= 0 && PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > PlaybackPrefs.getQueueIndex(context)) {
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                musicPlayer.bindSong(PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)));
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                updatePlaybackUi();
            } else {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }

    /**
     * Queues a download only when the song's download state is 1, and shows a message for any
     * other state. The file is saved as <title>.mp3 under the download folder in the public Music
     * directory, and the media scanner is allowed to index it. The DownloadManager is looked up
     * once and kept for later calls.
     */
    public void downloadSong(TrackDetails song) throws Exception {
        if(song.getDownloadState() == 1) {
            File file = new File(Environment.DIRECTORY_MUSIC + AppConstants.DOWNLOAD_FOLDER);
            if (!file.exists()) {
                file.mkdir();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(song.getPath()));
            request.setDescription(song.getDescription());
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, AppConstants.DOWNLOAD_FOLDER + "/" + song.getTitle() + ".mp3");
            // Fetched on first use and reused for every download after that.
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }
            downloadManager.enqueue(request);
        }else{
            MessageHelper.getInstance(context).show(getString(R.string.file_download_is_not_available));
        }
    }

    /**
     * A public entry point that redraws the controls from the current shared playback values.
     */
    public void onPlaybackChanged() {
        updatePlaybackUi();
    }

    /**
     * Sends a play broadcast and switches the icon to playing without waiting for the service. The
     * scheduled refresh redraws the views once the service has had 500 ms.
     */
    public void startPlayback() {
        PlaybackNotifier.sendPlayStateBroadcast(context, true);
        scheduleRefresh();
        //Show pause icon
        playPauseButton.showPlaying();

    }



    /**
     * Previous and next both choose a new index, store it, send a stop broadcast, and schedule
     * loading of the song at that index. Without shuffle the index wraps at both ends: with 5
     * songs, previous from 0 gives 4 and next from 4 gives 0. With an empty queue, previous stores
     * -1 and next stores 0, and updatePlayback then finds no song and hides the panel.
     */
    @Override
    public void onClick(View v) {
        int currentIndex = PlaybackPrefs.getQueueIndex(context);
        int size = PlaybackNotifier.playlist.size();
        switch (v.getId()){
            case R.id.myImageButtonPrev:
                if (PlaybackPrefs.isShuffle(this)) {
                    //Pick a random queue index when shuffle is on
                    currentIndex = AppUtils.nextShuffleIndex(currentIndex, size);
                } else {
                    //Else step back in the queue, wrapping to the end
                    if (currentIndex > 0) {
                        currentIndex--;
                    } else {
                        currentIndex = PlaybackNotifier.playlist.size() - 1;
                    }
                }
                PlaybackPrefs.setQueueIndex(this, currentIndex);
                // This stops the old song. About 200 ms later, updatePlayback sends the play
                // broadcast for the new index.
                PlaybackNotifier.sendPlayStateBroadcast(this, false);
                //Update the ui elements
                refreshViews();
                scheduleUpdate();
                break;
            case R.id.myImageButtonNext:
                if (PlaybackPrefs.isShuffle(this)) {
                    currentIndex = AppUtils.nextShuffleIndex(currentIndex, size);
                } else {
                    //Else set the next position in the queue
                    if (currentIndex < PlaybackNotifier.playlist.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                }
                PlaybackPrefs.setQueueIndex(this, currentIndex);
                PlaybackNotifier.sendPlayStateBroadcast(this, false);
                refreshViews();
                scheduleUpdate();
                break;
        }
    }

    /**
     * Restarts the 500 ms delay on every call, so refreshViews runs once after the last call in a
     * burst.
     */
    public void scheduleRefresh() {
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.postDelayed(refreshTask, 500);
    }
    /**
     * Unregisters the same three receivers that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(panelReceiver);
        unregisterReceiver(uiUpdateReceiver);
        unregisterReceiver(bufferReceiver);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the mini player's title scrolling while the activity is paused. onResume turns
        // it back on.
        musicPlayer.setTitleSelected(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        musicPlayer.setTitleSelected(true);
        // Brings the panel and controls back in line with the service, which may have changed the
        // song or stopped while the activity was away.
        restoreState();
        scheduleRefresh();
    }



    /**
     * Does nothing until initViews has created songAdapter. The queue list is redrawn, then the
     * cover pager is refilled and moved to the stored index. Any exception from the pager is
     * swallowed, so a bad index never stops the caller.
     */
    public void refreshViews(){
        if(songAdapter != null){
            songAdapter.notifyDataSetChanged();
            try{
                // An empty queue leaves the pager's old pages in place, because replaceSongs is
                // skipped.
                if (PlaybackNotifier.playlist.size() > 0) {
                    coverPagerAdapter.replaceSongs(PlaybackNotifier.playlist);
                }

                // The check only guards the upper end. With 3 pages, index 2 is applied and index
                // 3 is skipped.
                if (coverPagerAdapter.getCount() > PlaybackPrefs.getQueueIndex(context)) {
                    songPager.setCurrentItem(PlaybackPrefs.getQueueIndex(context));
                }
            }catch(Exception e){

            }

        }
    }

    /**
     * Runs after any favourite change made here. It does nothing in this class.
     */
    protected void onFavouriteChanged(){

    }



    /**
     * Runs after recordPlayDuration updates the statistics. It does nothing in this class.
     */
    protected void onDataChanged(){

    }

    /**
     * Streamed songs get a different menu from local files. If the queue is null, no menu is
     * inflated and the popup has no items.
     */
    public void showDetailActionPopup(View v){
        PopupMenu menu = new PopupMenu(this, v);
        MenuInflater inflater = menu.getMenuInflater();
        if(PlaybackNotifier.playlist != null){
            TrackDetails trackDetails = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
            if(trackDetails.isLocal()) {
                inflater.inflate(R.menu.menu_song_detail, menu.getMenu());
            }else {
                inflater.inflate(R.menu.menu_song_detail_online, menu.getMenu());
            }
        }

        menu.setOnMenuItemClickListener(new SongMenuListener());
        menu.show();

    }

    public void openFeedback(){
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void openSettings(){
        startActivity(new Intent(this, SettingActivity.class));
    }




    /**
     * Reads the current queue song when an item is clicked, not when the menu was opened. It
     * returns true only for the item ids it handles.
     */
    class SongMenuListener implements PopupMenu.OnMenuItemClickListener {

        public SongMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean used = false;
            TrackDetails song = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
            switch (item.getItemId()){
                case R.id.action_sleep_time:
                    sleepTimerDialog.reset();
                    sleepTimerDialog.show();
                    used = true;
                    break;
                case R.id.action_setting:
                    openSettings();
                    used = true;
                    break;
                case R.id.action_feedback:
                    openFeedback();
                    used = true;
                    break;
                case R.id.action_song_add_to_playlist:
                    if(song != null){
                        showAddToPlaylist(song);
                    }
                    used = true;
                    break;
                case R.id.action_song_ringtone_maker:
                    if(song != null){
                        // Passes along wasGetContentIntent together with the song.
                        PlaybackNotifier.openEditor(context, wasGetContentIntent,song);
                    }
                    used = true;
                    break;
                case R.id.action_song_set_ringtone:
                    if(song != null){
                        setAsRingtone(song);
                    }
                    used = true;
                    break;

            }
            return used;
        }
    }

    /**
     * Shows one cover image per queue entry inside the JazzyViewPager. Because getItemPosition
     * always returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages from the
     * refilled list. Each page is registered with the pager by position, which the pager's
     * transition effect and destroyItem rely on.
     */
    public class CoverPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = null;
        private List<TrackDetails> songs;
        private ImageView coverView;
        /**
         * True only while replaceSongs is inside notifyDataSetChanged, so onPageSelected can tell
         * a rebuild apart from a swipe.
         */
        boolean replacing;

        public CoverPagerAdapter(List<TrackDetails> songs) {
            this.songs = songs;
        }

        public void replaceSongs(List<TrackDetails> newSongs) {
            // Clearing is harmless only because this list is the private one created in initViews.
            // Had the adapter been given the queue list itself, clear would empty newSongs before
            // addAll copied it.
            songs.clear();
            songs.addAll(newSongs);
            // A pager that shrinks moves itself onto its last page: not a swipe, so onPageSelected
            // leaves the stored index as it is meanwhile.
            replacing = true;
            notifyDataSetChanged();
            replacing = false;
        }

        @Override
        public int getItemPosition(Object object) {
            // Treating every page as gone forces the pager to instantiate each one again, so the
            // covers follow the new list even when its length is unchanged.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fetched again for each page. The field only ever holds the most recent inflater.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.viewpage_cover_flow, container, false);
            coverView = (ImageView) viewLayout.findViewById(R.id.myImageViewCover);
            // Local artwork is a file path, so it is turned into a file URI. Streamed artwork is
            // loaded from its string as is. Null or empty artwork falls back to the default album
            // image, the placeholder shows while loading, and the error image shows if loading
            // fails.
            if (songs.get(position).isLocal()) {

                if (songs.get(position).getArtwork() != null && !songs.get(position).getArtwork().equals("")) {
                    Picasso.with(context).load(Uri.parse("file://" + songs.get(position).getArtwork()))
                            .error(R.drawable.ic_default_song)
                            .placeholder(R.drawable.ic_default_song)
                            .into(coverView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_default_albulm)
                            .error(R.drawable.ic_default_song)
                            .placeholder(R.drawable.ic_default_song)
                            .into(coverView);
                }

            } else {
                if (songs.get(position).getArtwork() != null && !songs.get(position).getArtwork().equals("")) {
                    Picasso.with(context).load(songs.get(position).getArtwork())
                            .error(R.drawable.ic_default_song)
                            .placeholder(R.drawable.ic_default_song)
                            .into(coverView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_default_albulm)
                            .error(R.drawable.ic_default_song)
                            .placeholder(R.drawable.ic_default_song)
                            .into(coverView);
                }
            }
            // The cover fills the page.
            container.addView(viewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lets JazzyViewPager find this page by its position later. destroyItem relies on
            // this.
            songPager.setObjectForPosition(viewLayout, position);
            return viewLayout;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list. In practice the list is always the one passed to the
            // constructor.
            return songs != null ? songs.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page registered for this position instead of using the passed object.
            container.removeView(songPager.findViewFromObject(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page can be wrapped in an OutlineContainer, in which case the wrapped child is
            // compared with the object that instantiateItem returned.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == object;
            } else {
                return view == object;
            }
        }
    }

    /**
     * Needs songAdapter to exist, which is why initViews calls this last. It finishes by applying
     * the current queue visibility.
     */
    private void initRecycler() {
        playlistView = (RecyclerView) findViewById(R.id.my_recycler_view);
        playlistView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        playlistView.setLayoutManager(layoutManager);
        playlistView.setItemAnimator(new DefaultItemAnimator());
        // The recycler shows the queue list directly through songAdapter, so it stays in step with
        // the queue.
        playlistView.setAdapter(songAdapter);
        updatePlaylistVisibility();
    }

    private int counter = 0;

    /**
     * Runs on each UI update broadcast from the service. It redraws the controls from the shared
     * values, schedules a full refresh, and hides the spinner whenever the stored state says
     * playback has stopped.
     */
    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackUi();
            scheduleRefresh();
            boolean playing = PlaybackPrefs.isPlaying(context);
            if (!playing) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }
    };
}
