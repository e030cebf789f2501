/*
 * Compact player bar that inflates its layout into itself and shows one of two panels: playback
 * controls or a now-playing header. Taps on the play toggle, queue button, close button and panel
 * are forwarded to listeners set by the host. setPlay, setNowPlaying, bindSong and syncCurrentSong
 * let the host push state in without firing those listeners. syncCurrentSong reads the shared
 * PlaybackNotifier.playlist and the saved queue index to decide which track to show.
 */
package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnToggleListener;
import com.peltalio.laguremixdancel.model.TrackDetails;
import com.peltalio.laguremixdancel.util.PlaybackNotifier;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;
import com.squareup.picasso.Picasso;

public class MusicPlayer extends LinearLayout {
	private Context context;
	private TextView titleView, artistView;
	private PlayPauseView playPauseView;
	private View.OnClickListener panelClickListener;
	OnToggleListener playStateListener;
	private View panelView;
	/**
	 * Last track passed to bindSong; syncCurrentSong compares its URL to decide whether to rebind.
	 */
	private TrackDetails currentSong;

	private ImageButton queueButton, closeButton;
	ImageView iconView;
	private RelativeLayout nowPlayingPanel;
	private LinearLayout controlPanel;
	ImageView thumbView;
	public enum Mode {
        /**
         * shows the control panel
         * */
        MODE_CONTROL,
        /**
         * shows the now-playing panel
         * */
        MODE_INFOR
    }
	/**
	 * Which panel is visible; initViews starts it at MODE_CONTROL.
	 */
	Mode mode;
	private OnToggleListener nowPlayingListener;
	TextView queueLabel;
	/**
	 * Queue toggle state; it picks both the queue button icon and the label text in
	 * updateQueueLabel.
	 */
	boolean nowPlaying = false;
	private OnClickListener closeListener;

	public void setOnClickListenerClose(OnClickListener listener) {
		closeListener = listener;
	}

	public MusicPlayer(Context context) {
		super(context);
		// The layout is attached before initViews, which looks up its child views; the context is
		// kept for Picasso and PlaybackPrefs.
		LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
		this.context = context;
		initViews();
	}

	public MusicPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
		this.context = context;
		initViews();
	}

	public MusicPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
		this.context = context;
		initViews();
	}

	private void initViews() {
		iconView = (ImageView) findViewById(R.id.myImageViewIcon);
		thumbView = (ImageView) findViewById(R.id.myImageViewThumb);
		controlPanel = (LinearLayout) findViewById(R.id.myLayoutControlPanel);
		nowPlayingPanel = (RelativeLayout) findViewById(R.id.myLayoutNowplaying);
		queueLabel = (TextView) findViewById(R.id.myTextViewNowPlayingTitle);
		queueButton = (ImageButton) findViewById(R.id.myImageButtonQueue);
		closeButton = (ImageButton) findViewById(R.id.myImageButtonClose);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(closeListener != null) closeListener.onClick(v);
			}
		});

		queueButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Flips the state, refreshes the icon and label, then reports the new value;
				// setNowPlaying does the same update but never notifies the listener.
				nowPlaying = !nowPlaying;
				if (nowPlaying) {
					queueButton.setImageResource(R.drawable.ic_now_playing);
				} else {
					queueButton.setImageResource(R.drawable.ic_queue);
				}
				updateQueueLabel();
				if (nowPlayingListener != null) {
					nowPlayingListener.onToggle(nowPlaying);
				}
			}
		});
		//default nowPlaying
		nowPlaying = false;
		mode = Mode.MODE_CONTROL;

		titleView = (TextView) findViewById(R.id.myTextViewTitle);
		artistView = (TextView) findViewById(R.id.myTextViewArtist);
		playPauseView = (PlayPauseView) findViewById(R.id.myTogglePlay);
		// The toggle starts in the paused state.
		playPauseView.pause();
		playPauseView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle animates to the opposite state and the listener receives the value
				// after the flip, so true means playback was just turned on.
				if (playPauseView.isPlaying())
					playPauseView.pause();
				else
					playPauseView.play();

				if (playStateListener != null) {
					playStateListener.onToggle(playPauseView.isPlaying());
				}

			}
		});
		panelView = findViewById(R.id.myViewMusic);
		panelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (panelClickListener != null) {
					panelClickListener.onClick(v);
				}
			}
		});
		
		// Applies the default panel visibility and the matching label text.
		setState(mode);//default mode
		updateQueueLabel();

	}

	private void updateQueueLabel() {
		if (nowPlaying)
			queueLabel.setText("My queue");
		else
			queueLabel.setText("Now playing");
	}

	public void setTitleSelected(boolean marque) {
		titleView.setSelected(marque);
	}

	public void bindSong(TrackDetails song) {
        // A null song is ignored, leaving the previous display and currentSong unchanged.
        if (song != null) {
            currentSong = song;
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());
            // Local songs always get the default artwork, even if they have a thumbnail.
            if(song.isLocal()) {
                thumbView.setImageResource(R.drawable.ic_default_song);
                iconView.setImageResource(R.drawable.ic_default_song);
            }else {
                // Remote tracks with a non-empty thumbnail URL load it into both image views,
                // showing the default artwork while loading and on error; a null or empty URL sets
                // the default artwork directly.
                if(song.getThumbnail() != null && !song.getThumbnail().equals("")) {
                    Picasso.with(context).load(song.getThumbnail()).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(thumbView);
                    Picasso.with(context).load(song.getThumbnail()).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(iconView);
                }else {
                    thumbView.setImageResource(R.drawable.ic_default_song);
                    iconView.setImageResource(R.drawable.ic_default_song);
                }
            }
        }

	}

	/**
	 * Changes the toggle only when it differs from the requested state, so no redundant animation
	 * starts; playStateListener is not called from here.
	 */
	public void setPlay(boolean state) {
		if (state) {
			if (!playPauseView.isPlaying()) {
				playPauseView.play();
			}
		} else {
			if (playPauseView.isPlaying()) {
				playPauseView.pause();
			}
		}
	}

	public void setOnPlayToggleListener(OnToggleListener listener) {
		playStateListener = listener;
	}

    public void syncCurrentSong() {
        // Proceeds only when the shared playlist exists and the saved queue index is below its
        // size; for example, index 3 needs at least 4 tracks. The song is rebound when none is
        // shown yet or when its URL differs from the track at that index.
        if(PlaybackNotifier.playlist != null && PlaybackNotifier.playlist.size() > PlaybackPrefs.getQueueIndex(context)){
            if(currentSong == null) {
                currentSong = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
                bindSong(currentSong);
            }else {
                if(!currentSong.getUrl().equals(PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context)).getUrl())) {
                    currentSong = PlaybackNotifier.playlist.get(PlaybackPrefs.getQueueIndex(context));
                    bindSong(currentSong);
                }
            }

        }

    }

	public void setOnQueueToggleListener(OnToggleListener listener) {
		nowPlayingListener = listener;
	}

	public void setPanelOnclickListener(View.OnClickListener listener) {
		panelClickListener = listener;
	}

	/**
     *
     * function change layout with state bottom
     *
     * */
	public void setState(Mode state){
		// MODE_CONTROL shows the control panel and hides the now-playing panel; any other mode
		// does the reverse.
		mode = state;
		if(mode == Mode.MODE_CONTROL){
			nowPlayingPanel.setVisibility(View.GONE);
			controlPanel.setVisibility(View.VISIBLE);
		}else{
			nowPlayingPanel.setVisibility(View.VISIBLE);
			controlPanel.setVisibility(View.GONE);
		}
	}
	public void setNowPlaying(boolean nowplay){
		nowPlaying = nowplay;
		if(nowPlaying){
			queueButton.setImageResource(R.drawable.ic_now_playing);
		}else{
			queueButton.setImageResource(R.drawable.ic_queue);
		}
		updateQueueLabel();
	}
}
