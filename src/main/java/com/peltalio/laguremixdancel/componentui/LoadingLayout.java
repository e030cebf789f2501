package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;

/**
 * A page's loading state: a spinner while loading, otherwise a message (the empty or error state)
 * that can be tapped to retry.
 */
public class LoadingLayout extends FrameLayout {

	private ProgressBar progressBar;
	private TextView messageView;
	private boolean loading;
	private OnClickListener retryListener;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		messageView = new TextView(context);
		messageView.setGravity(Gravity.CENTER);
		// Padding is in pixels, not dp.
		messageView.setPadding(32, 32, 32, 32);
		messageView.setTextColor(getResources().getColor(R.color.text_secondary));
		// The message shown until setMessage sets another.
		messageView.setText(R.string.can_not_connect);
		addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Clickable so taps are caught here and do not reach views behind the layout.
		setClickable(true);
		// Taps while the spinner shows are ignored. The retry listener comes from setOnclick, not
		// setOnClickListener.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading && retryListener != null) {
					retryListener.onClick(v);
				}
			}
		});
		// Every new layout starts in the loading state.
		setLoading(true);
	}

	/** Shows the spinner (true) or the message (false). */
	public void setLoading(boolean loading) {
		this.loading = loading;
		progressBar.setVisibility(loading ? VISIBLE : GONE);
		messageView.setVisibility(loading ? GONE : VISIBLE);
	}

	/**
	 * With loading true the new text stays hidden until setLoading(false).
	 */
	public void setMessage(String message, boolean loading) {
		messageView.setText(message);
		setLoading(loading);
	}

	/**
	 * Same as setMessage.
	 */
	public void showMessage(String message, boolean loading) {
		setMessage(message, loading);
	}

	/** The listener runs on a tap while the message is shown. */
	public void setOnclick(OnClickListener listener) {
		retryListener = listener;
	}
}
