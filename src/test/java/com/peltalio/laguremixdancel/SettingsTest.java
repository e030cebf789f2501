/*
 * Robolectric tests for the settings, policy, share, rate, exit and feedback paths. Each opens a
 * screen from MainActivity's side menu or action popup, builds the activity MainActivity asked to
 * start, and checks what it does. started() asserts that the intent names the expected class
 * before building, so a wrong target fails there instead of in later lookups. The back-button
 * tests write the last back time into PlaybackPrefs and count how many dialogs one press shows.
 */
package com.peltalio.laguremixdancel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltalio.laguremixdancel.dialog.ExitDialog;
import com.peltalio.laguremixdancel.dialog.ThemeDialog;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-15: settings (themes, recent quantity, equalizer), policy, share/rate/exit, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One hour in milliseconds, 3600000, used to place the stored last back time in the past.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the intent MainActivity started for the menu item. If nothing was started it is
     * null, and started() then fails on getComponent.
     */
    private Intent openFromSideMenu(int itemId) {
        host.openSideMenuItem(itemId);
        return shadowOf(host.main).getNextStartedActivity();
    }

    /** Builds the activity that the app asked for, checking that it is the expected one. */
    private <T extends Activity> ActivityController<T> started(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Resolves colorAccent in the activity's current theme, so a re-themed activity reports its
     * new color.
     */
    private int accent(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    @Test
    public void settingsChangeThemeOfOpenScreensKeepRecentQuantityAndOpenEqualizer() {
        ActivityController<SettingActivity> controller = started(SettingActivity.class,
                openFromSideMenu(R.id.myMenuItemSetting));
        SettingActivity settings = controller.get();
        assertEquals("Version: 1.0", ((TextView) settings.findViewById(R.id.myTextViewAbout)).getText().toString());

        ((Spinner) settings.findViewById(R.id.mySpinner)).setSelection(4);
        // Idling lets the spinner's selection callback run; position 4 stores 40.
        host.idle();
        assertEquals(40, PlaybackPrefs.getRecentQuantity(settings));

        settings.findViewById(R.id.myLayoutTheme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ThemeDialog && dialog.isShowing());
        // MainActivity stored theme 8 at the start: its circle is the marked one
        assertTrue(dialog.findViewById(R.id.myImageViewTheme9).isSelected());
        assertFalse(dialog.findViewById(R.id.myImageViewTheme4).isSelected());
        dialog.findViewById(R.id.myImageViewTheme4).performClick();
        // Circle 4 is stored as theme 3, one less than its view's number, just as theme 8 marks
        // circle 9.
        host.idle();

        assertEquals(3, PlaybackPrefs.getTheme(settings));
        int theme4 = ContextCompat.getColor(settings, R.color.theme4);
        assertEquals(theme4, accent(controller.get()));
        MainActivity main = null;
        // Changing the theme recreates MainActivity, so the resumed one must be a new instance,
        // not host.main. If several match, the last one found is kept.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainActivity) {
                main = (MainActivity) activity;
            }
        }
        assertNotSame(host.main, main);
        assertEquals(theme4, accent(main));

        controller.get().findViewById(R.id.myLayoutEqualizer).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ViewGroup bands = (ViewGroup) started(EqualizerActivity.class, intent).get().findViewById(R.id.myLayoutBands);
        // One extra child, then a label and a bar for each of five bands.
        assertEquals(1 + 2 * 5, bands.getChildCount());
        assertEquals("60 Hz", ((TextView) bands.getChildAt(1)).getText().toString());
        SeekBar band = (SeekBar) bands.getChildAt(2);
        // The first band's bar starts at 1500, and its maximum turns out to be 3000, as the
        // reopened screen shows.
        assertEquals(1500, band.getProgress());
        band.setProgress(band.getMax());
        // the level stays in force: the screen opened again shows it
        bands = (ViewGroup) started(EqualizerActivity.class, intent).get().findViewById(R.id.myLayoutBands);
        assertEquals(3000, ((SeekBar) bands.getChildAt(2)).getProgress());
    }

    @Test
    public void policyShowsThePageOrTheLocalErrorPage() throws Exception {
        PolicyActivity policy = started(PolicyActivity.class, openFromSideMenu(R.id.myMenuItemPolicy)).get();
        WebView web = (WebView) policy.findViewById(R.id.myWebview);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url.startsWith("https://"));

        // A host-lookup error must make the page load the bundled error page instead.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("file:///android_asset/error_page.html", shadow.getLastLoadedUrl());
        // The "\A" delimiter makes Scanner return the whole asset as one token.
        String page = new Scanner(policy.getAssets().open("error_page.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("could not be loaded"));
    }

    @Test
    public void shareRateAndExit() {
        Intent chooser = openFromSideMenu(R.id.myMenuItemShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.main.getString(R.string.application_url) + host.main.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Back shows the exit dialog. Rate closes it, opens the store page for this package and
        // stores rated, but does not finish the activity.
        host.main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        dialog.findViewById(R.id.rateMe).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=" + host.main.getPackageName(),
                shadowOf(host.main).getNextStartedActivity().getDataString());
        assertTrue(PlaybackPrefs.isRated(host.main));
        assertFalse(host.main.isFinishing());
    }

    /**
     * Counts the dialogs that one back press shows, by comparing the size of the shown list before
     * and after; idling lets any posted dialog appear.
     */
    private int backAndCountDialogs() {
        int before = ShadowDialog.getShownDialogs().size();
        host.main.onBackPressed();
        host.idle();
        return ShadowDialog.getShownDialogs().size() - before;
    }

    @Test
    public void exitDialogShowsAtMostOncePerWindowTwelveHoursAfterRating() {
        MainActivity main = host.main;
        // The first back press shows the dialog. After cancel, an immediate second press shows
        // none and gives the press-again toast. Idling 2100 ms then lets that two-second window
        // pass.
        assertEquals(1, backAndCountDialogs());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals(0, backAndCountDialogs());
        assertEquals(main.getString(R.string.msg_press_back_press_again), ShadowToast.getTextOfLatestToast());
        host.idleFor(2100);

        // A last back time just over an hour ago shows the dialog again while the app is not
        // rated.
        PlaybackPrefs.setLastBackTime(main, System.currentTimeMillis() - HOUR - 60000);
        assertEquals(1, backAndCountDialogs());

        // Once rated, a back press two hours later shows nothing, but one 13 hours later, past
        // twelve, shows the dialog. Its exit button finishes the activity.
        PlaybackPrefs.setRated(main, true);
        PlaybackPrefs.setLastBackTime(main, System.currentTimeMillis() - 2 * HOUR);
        assertEquals(0, backAndCountDialogs());
        PlaybackPrefs.setLastBackTime(main, System.currentTimeMillis() - 13 * HOUR);
        assertEquals(1, backAndCountDialogs());
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void doubleBackPressWithinTwoSecondsLeaves() {
        MainActivity main = host.main;
        // With the last back time set to now, the first press shows no dialog. After 2100 ms a
        // second press is too late to leave and starts a new window; a third press 1000 ms later
        // is within two seconds of it and finishes.
        PlaybackPrefs.setLastBackTime(main, System.currentTimeMillis());
        assertEquals(0, backAndCountDialogs());
        host.idleFor(2100);
        assertEquals(0, backAndCountDialogs());
        assertFalse(main.isFinishing());
        host.idleFor(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackReachesTheCommentEndpoint() throws Exception {
        host.chooseFromPopupMenu(host.main.findViewById(R.id.myButtonAction), R.string.action_feedback);
        final FeedbackActivity feedback = started(FeedbackActivity.class,
                shadowOf(host.main).getNextStartedActivity()).get();
        ((EditText) feedback.findViewById(R.id.myEditTextSubject)).setText("Hello");
        ((EditText) feedback.findViewById(R.id.myEditTextEmail)).setText("me@example.com");
        ((EditText) feedback.findViewById(R.id.myEditTextContent)).setText("Nice app");

        // System.out is swapped only around the send; finally restores it even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            feedback.findViewById(R.id.myButtonSend).performClick();
            host.waitFor(() -> feedback.isFinishing());
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("from me@example.com (feedback): Hello / Nice app"));
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }
}
