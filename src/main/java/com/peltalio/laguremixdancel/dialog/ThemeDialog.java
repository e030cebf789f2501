/*
 * Shows ten theme views, and a theme is identified by its index from 0 to 9 in themeViews.
 * refreshSelection marks the view whose index equals the saved theme; the dialog does not call it
 * itself, so the caller does so before show. A click dismisses the dialog and reports the index of
 * the tapped view to the listener, if one is set.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

/**
 * Lets the user pick one of the ten themes; the current one is shown selected.
 */
public class ThemeDialog extends Dialog implements View.OnClickListener {

    public interface ThemeSelectionListener {
        void onThemeSelected(int theme);
    }

    /**
     * The order of these ids sets the theme numbers, so reordering them changes which theme each
     * view selects.
     */
    private final int[] themeViews = {
            R.id.myImageViewTheme1, R.id.myImageViewTheme2, R.id.myImageViewTheme3, R.id.myImageViewTheme4,
            R.id.myImageViewTheme5, R.id.myImageViewTheme6, R.id.myImageViewTheme7, R.id.myImageViewTheme8,
            R.id.myImageViewTheme9, R.id.myImageViewTheme10
    };

    private ThemeSelectionListener themeSelectionListener;

    public ThemeDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_theme);
        for (int id : themeViews) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setThemeSelectionListener(ThemeSelectionListener listener) {
        themeSelectionListener = listener;
    }

    public void refreshSelection() {
        int current = PlaybackPrefs.getTheme(getContext());
        for (int i = 0; i < themeViews.length; i++) {
            // A saved theme outside 0 to 9 leaves no view selected.
            findViewById(themeViews[i]).setSelected(i == current);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < themeViews.length; i++) {
            if (v.getId() == themeViews[i]) {
                dismiss();
                if (themeSelectionListener != null) {
                    themeSelectionListener.onThemeSelected(i);
                }
            }
        }
    }
}
