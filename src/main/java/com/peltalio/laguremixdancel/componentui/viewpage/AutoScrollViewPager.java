/*
 * Pages forward on a timer through a Handler message that reschedules itself after every step,
 * wrapping from the last page to the first. startAutoScroll starts the chain and detaching from
 * the window stops it.
 */
package com.peltalio.laguremixdancel.componentui.viewpage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves to the next page every interval, wrapping back to the first.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 3000L;
	private final Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getAdapter() != null && getAdapter().getCount() > 1) {
				// With 3 pages, page 2 moves to (2 + 1) % 3 = 0; with fewer than two pages nothing
				// moves, but the timer keeps running.
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
			}
			sendEmptyMessageDelayed(0, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		// Pending messages are removed first so that repeated calls never start a second chain.
		scrollHandler.removeMessages(0);
		scrollHandler.sendEmptyMessageDelayed(0, interval);
	}

	@Override
	protected void onDetachedFromWindow() {
		scrollHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}
}
