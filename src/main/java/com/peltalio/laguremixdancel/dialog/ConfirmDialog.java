/*
 * Builds and shows a two-button AlertDialog in one call and returns it, so the caller can dismiss
 * it later. Each button runs its listener directly, so onOk and onCancel must not be null whenever
 * their button can be tapped.
 */
package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.peltalio.laguremixdancel.listeners.OnCompleteListener;

/**
 * A yes/no question: the first listener runs on the OK button, the second on the cancel button.
 */
public class ConfirmDialog {

    public static AlertDialog show(Activity activity, String message, String title, String ok, String cancel,
                                   final OnCompleteListener onOk, final OnCompleteListener onCancel, boolean cancelable) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.onComplete();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel.onComplete();
                    }
                })
                .show();
    }
}
