/*
 * Shows short toasts through one shared instance made on first use, so callers may pass any
 * context.
 */
package com.peltalio.laguremixdancel.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts.
 */
public class MessageHelper {

    private static MessageHelper instance;
    private final Context context;

    private MessageHelper(Context context) {
        // Keeps the application context, which outlives any activity, so the shared instance holds
        // no screen alive.
        this.context = context.getApplicationContext();
    }

    public static MessageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageHelper(context);
        }
        return instance;
    }

    public static MessageHelper get(Context context) {
        return getInstance(context);
    }

    public void show(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
