/*
 * Small helpers for the screens and service: unwrapping the server's envelope, applying one of ten
 * themes, picking a shuffle index, search-view and keyboard handling, unit and number formatting,
 * checking for a running service, opening store and share intents, and registering a file as the
 * ringtone. The only state is one Random that every nextShuffleIndex call shares. A few helpers
 * build on each other: closeSearchView relies on hideKeyboard, and formatDuration on formatTime.
 */
package com.peltalio.laguremixdancel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.peltalio.laguremixdancel.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens and the service.
 *
 * The content server's response envelope: every answer of RemoteServices.getData is a JSON object
 * {"data": "<payload>"} where payload is the URL-safe Base64 (UrlSafeBase64) of the UTF-8 JSON text
 * the screens read. extractData returns that payload; a body that is not
 * such an object throws JSONException.
 */
public class AppUtils {

    /**
     * Index i selects Theme(i + 1), so valid indexes run from 0 to 9.
     */
    private static final int[] THEMES = {R.style.AppTheme_Theme1, R.style.AppTheme_Theme2,
            R.style.AppTheme_Theme3, R.style.AppTheme_Theme4, R.style.AppTheme_Theme5,
            R.style.AppTheme_Theme6, R.style.AppTheme_Theme7, R.style.AppTheme_Theme8,
            R.style.AppTheme_Theme9, R.style.AppTheme_Theme10};

    private static final Random random = new Random();

    public static String extractData(String envelope) throws JSONException {
        // Throws JSONException when the body is not a JSON object or has no "data" key.
        return new JSONObject(envelope).getString("data");
    }

    // Theme index 0..9 (bg_circle_theme1..10); call before setContentView.
    public static void setAppTheme(Activity activity, int theme) {
        // An index outside 0..9, such as the -1 stored when no theme is chosen, leaves the
        // activity's current theme in place.
        if (theme >= 0 && theme < THEMES.length) {
            activity.setTheme(THEMES[theme]);
        }
    }

    // A random index of a list of the given size other than the current one (0 for one song).
    public static int nextShuffleIndex(int current, int size) {
        if (size <= 1) {
            return 0;
        }
        // Draws from size - 1 slots and shifts draws at or above current up by one, so current is
        // skipped and every other index is equally likely. With size 4 and current 2, draws 0, 1,
        // 2 map to 0, 1, 3.
        int next = random.nextInt(size - 1);
        return next >= current ? next + 1 : next;
    }

    public static void animateClick(View view) {
        // Snaps to 80% at once, then animates back to full size over 200 ms.
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    public static void hideKeyboard(Activity activity, SearchView searchView) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        // Runs even when no input manager is found, so focus always leaves the search view.
        searchView.clearFocus();
    }

    public static void closeSearchView(Activity activity, SearchView searchView) {
        hideKeyboard(activity, searchView);
        // false clears the query without submitting it; setIconified(true) then collapses the view
        // to its icon.
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds to the nearest pixel: 10 dp at density 1.5
        // gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // Height of the expanded player panel: the screen height less the status bar.
    public static float getPanelHeight(DisplayMetrics metrics, Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and then nothing is
        // subtracted.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return metrics.heightPixels - (id > 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

    // 999 -> "999", 1500 -> "1.5K", 2000000 -> "2M".
    public static String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        String unit = count < 1000000 ? "K" : "M";
        double value = count < 1000000 ? count / 1000.0 : count / 1000000.0;
        // Rounds down to one decimal before formatting, so 1550 gives "1.5K" and 999999 gives
        // "999.9K". A trailing ".0" is then dropped, so 2000000 gives "2M". Locale.US keeps the
        // decimal point a dot.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + unit;
    }

    // Seconds as m:ss, or h:mm:ss from an hour on.
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // 3725 seconds give h 1, m 2 and s 5, shown as "1:02:05"; 65 seconds give "1:05"; negative
        // input has been clamped to "0:00".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    // Milliseconds, formatted as formatTime.
    public static String formatDuration(long millis) {
        // Drops partial seconds: 1999 ms shows as "0:01".
        return formatTime((int) (millis / 1000));
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and the match is on the service's full class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openStoreListing(Context context, String packageName) {
        try {
            // The market: link opens the store app. If no activity handles it, the same listing
            // opens as a web page. NEW_TASK lets a context that is not an activity start either
            // one.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the title and lets the user pick the receiving app.
        context.startActivity(Intent.createChooser(intent, title));
    }

    // Makes the audio file at path the phone's ringtone; false when it can't be done.
    public static boolean setRingtone(Context context, String path) {
        try {
            File file = new File(path);
            // The media table comes from the path; the query then looks for a row whose DATA
            // column equals the path.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri ringtoneUri = null;
            android.database.Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{path}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Appending the row's id to the table URI addresses that one song.
                    ringtoneUri = Uri.withAppendedPath(uri, String.valueOf(cursor.getLong(0)));
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            // A row that already exists is just flagged as a ringtone. Otherwise a new row is
            // inserted with the path, the file name as title and the flag, which requires the file
            // to exist.
            if (ringtoneUri != null) {
                context.getContentResolver().update(ringtoneUri, values, null, null);
            } else {
                if (!file.exists()) {
                    return false;
                }
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                ringtoneUri = context.getContentResolver().insert(uri, values);
                if (ringtoneUri == null) {
                    return false;
                }
            }
            // Reached only with a row URI, which becomes the default ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
