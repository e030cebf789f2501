/*
 * A TextView that reads a font file name from its XML attributes and applies that typeface from
 * the app's assets. All three constructors pass their attributes to one helper, and the code-only
 * constructor passes null, so it keeps the default typeface.
 */
package garrolix.ads.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import garrolix.ads.view.AdViewResourceIds;

public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontFromAttributes(attrs);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontFromAttributes(attrs);
	}

	public MyTextView(Context context) {
		super(context);
		applyFontFromAttributes(null);
	}

	private void applyFontFromAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					AdViewResourceIds.Styleable.hihiTv);
			String fontName = a
					.getString(AdViewResourceIds.Styleable.hihiTv_hihiFontName);
			if (fontName != null) {

				// The name is a path under the assets "fonts/" folder, so "a.ttf" loads
				// "fonts/a.ttf".
				Typeface fontToBeApplied = Typeface.createFromAsset(
						getContext().getAssets(), "fonts/" + fontName);
				setTypeface(fontToBeApplied);
			}
			// Runs whether or not a font name was set.
			a.recycle();
		}
	}
}
