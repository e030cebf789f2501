/*
 * Square ImageView whose background icon reflects a repeat mode from 0 to 2; taps advance the mode
 * and notify the listener, while setRepeatMode changes the icon without notifying anyone.
 */
package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnRepeatModeListener;

/**
 * Repeat toggle cycling through 0, then 1, then 2, then back to 0. Tapping reports the new mode
 * through OnRepeatModeListener.
 */
public class RepeatButton extends ImageView {
	
	int repeatMode = 0;
	private OnRepeatModeListener listener;

	public RepeatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateBackground();
		setupClick();
	}

	public RepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateBackground();
		setupClick();
	}

	public RepeatButton(Context context) {
		super(context);
		updateBackground();
		setupClick();
	}

	/**
	 * Any int is accepted; values other than 0 and 1 show the repeat-once icon, and no listener is
	 * called.
	 */
	public void setRepeatMode(int mode){
		repeatMode = mode;
		updateBackground();
	}
	private void setupClick(){
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The sequence is 0, 1, 2, then 0 again; the icon is updated before the listener
				// hears the new mode.
				if(repeatMode < 2){
					repeatMode++;
				}else{
					repeatMode = 0;
				}
				updateBackground();
				if (listener != null) {
					listener.onRepeatModeChanged(repeatMode);
				}
			}
		});
	}
	public void setOnRepeatButtonClickListener(OnRepeatModeListener listener){
		this.listener = listener;
	}
	private void updateBackground(){
		if(repeatMode == 0){
			setBackgroundResource(R.drawable.ic_repeat_off);
		}else if(repeatMode == 1){
			setBackgroundResource(R.drawable.ic_repeat_on);
		}else{
			setBackgroundResource(R.drawable.ic_repeat_once);
			// Only this branch sets a color filter.
			setColorFilter(Color.parseColor("#fffdfdfd"), PorterDuff.Mode.SRC_IN);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Forces a square: an exact positive width wins, then an exact positive height, otherwise
        // the smaller size; for example, width AT_MOST 200 and height AT_MOST 120 give 120 x 120.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            width = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            width = heightSize;
        } else {
            width = (widthSize < heightSize) ? widthSize : heightSize;
        }

        final int newMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }
}
