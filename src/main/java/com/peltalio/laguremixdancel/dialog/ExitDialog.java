/*
 * Shows three buttons; each one dismisses the dialog and passes its own view id to onIndexChange.
 * The caller tells the buttons apart by comparing that value with R.id.exit, R.id.cancel and
 * R.id.rateMe.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnIndexChangeListener;

/**
 * Asks before leaving the app: exit, cancel or rate; the listener gets the id of the tapped button.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {

    private final OnIndexChangeListener listener;

    public ExitDialog(Activity activity, OnIndexChangeListener listener) {
        super(activity);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);
        findViewById(R.id.exit).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.rateMe).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // The value passed is a view resource id, not an index counted from 0.
        listener.onIndexChange(v.getId());
    }
}
