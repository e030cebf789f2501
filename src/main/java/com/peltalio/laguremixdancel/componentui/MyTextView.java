/*
 * TextView that sets its typeface from a font file under assets/fonts named by the fontName XML
 * attribute; with no attributes, or without that attribute, the default typeface stays.
 */
package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;

public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(attrs);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(attrs);
	}

	public MyTextView(Context context) {
		super(context);
		applyFont(null);
	}

	private void applyFont(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = this.getContext().obtainStyledAttributes(
					attrs, R.styleable.MyTextView);
			String typefaceName = typedArray.getString(R.styleable.MyTextView_fontName);
			if (typefaceName != null) {
				// The attribute value is appended to "fonts/", so a value of X.ttf loads
				// assets/fonts/X.ttf; the typed array is recycled whether or not a font was set.
				Typeface typeface = Typeface.createFromAsset(this.getContext()
						.getAssets(), "fonts/" + typefaceName);
				setTypeface(typeface);
			}
			typedArray.recycle();
		}
	}
}
