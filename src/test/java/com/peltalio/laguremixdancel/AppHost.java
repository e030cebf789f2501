package com.peltalio.laguremixdancel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.service.MediaPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stub.media.MediaStoreProvider;
import stub.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, for the start and the tests: the content-server stand-in on the port of the
 * app's setting, the media database stand-in, the contacts (DeviceContacts), media for the media
 * player, the decoder of the songs' files, the services that the app starts, and the posted work
 * and broadcasts of the main looper; the equalizer (DeviceEqualizer) is applied to every run. Surefire forks a JVM for each test
 * class, so the app's static state starts fresh with each class.
 */
public class AppHost {

    /** Length of every track that the media player is given. */
    public static final int TRACK_MILLIS = 180000;
    /** Sample rate and channels of the songs' decoded PCM. */
    public static final int RATE = 8000;
    public static final int CHANNELS = 2;

    /**
     * Started once per JVM, and so once per test class, then shared by every AppHost.
     */
    private static ContentServer server;

    public MainActivity main;
    private ServiceController<MediaPlayService> serviceController;
    private int startId;

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.prepare();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        host.idleFor(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        host.main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        host.idle();
        return host;
    }

    /** Everything the device does before the app's first screen. */
    public void prepare() throws Exception {
        if (server == null) {
            server = ContentServer.start(URI.create(AppConstants.BASE_URL).getPort(), new File("stubs/server/catalogue.json"));
        }
        System.setProperty("app.lastfm", "http://127.0.0.1:" + server.getPort() + "/lastfm");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Every source the media player gets reports a length of TRACK_MILLIS (180 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Cursor songs = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (songs.moveToNext()) {
            registerSong(songs.getString(0), songs.getLong(1));
        }
        songs.close();
    }

    /**
     * The device's decoder for a song file: its track decodes to 16-bit PCM of the given length
     * (RATE Hz, CHANNELS channels; sample i holds the value i).
     */
    public static void registerSong(String path, long millis) {
        // millis * RATE is computed as a long. For example, 1000 ms gives 8000 frames * 2 channels
        // * 2 bytes = 32000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate((int) (millis * RATE / 1000) * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The counter runs across all channels' samples and wraps past 32767 to -32768.
        for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) i);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mpeg", RATE, CHANNELS), pcm.array());
        // The decoder copies input to output unchanged, so the decoded PCM equals the bytes
        // registered above.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Points the media database stand-in at a library of these songs (JSON objects) in a new folder, which it gives. */
    public static File library(String songs) throws Exception {
        // Each call gets a fresh temporary folder.
        File dir = Files.createTempDirectory("library").toFile();
        File file = new File(dir, "library.json");
        Files.write(file.toPath(), ("{\"songs\": [" + songs + "]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("media.library", file.getPath());
        return dir;
    }

    public ContentServer server() {
        return server;
    }

    public MediaPlayService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /** Runs what is due on the main looper and the services that were asked for, until both are quiet. */
    public void idle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Rounds end early once one neither starts nor stops a service. The 50-round cap stops a
        // service that keeps restarting from hanging the test.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                // Only the first start creates the service. Later starts reach the same instance
                // with a rising startId, as on a device.
                if (serviceController == null) {
                    serviceController = Robolectric.buildService(MediaPlayService.class, started).create();
                    // Makes AppUtils.isServiceRunning see the service.
                    setRunning(true);
                }
                serviceController.withIntent(started).startCommand(0, ++startId);
                worked = true;
            }
            MediaPlayService service = service();
            // Both stopService and stopSelf destroy the service. The controller is cleared first,
            // so the next start builds a new instance.
            if (service != null && (shadowApp.getNextStoppedService() != null || shadowOf(service).isStoppedBySelf())) {
                setRunning(false);
                ServiceController<MediaPlayService> stopped = serviceController;
                serviceController = null;
                stopped.destroy();
                worked = true;
            }
            if (!worked) {
                return;
            }
        }
    }

    /** Lets the given time pass on the app's clock, running what falls due in it. */
    public void idleFor(long millis) {
        // Time passes in 100 ms steps, with services run between them, so services started by
        // posted work run before later timers fall due. For example, 250 ms runs as 100, 100 and
        // 50.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            idle();
        }
    }

    /** Waits (up to 10 s of real time) for work on other threads, such as network answers. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Measured in real time, not on the looper clock, because network threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    private void setRunning(boolean running) {
        Context app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, MediaPlayService.class);
            info.started = true;
            services.add(info);
        }
        // While stopped, the activity manager reports no running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
                running ? services : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    public void stop() {
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
            setRunning(false);
        }
    }

    /** The texts that the activity shows, in screen order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that the view and the views in it show, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /** The text of the TextView of the given id in the parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are not VISIBLE are skipped along with their children. Empty texts are left
        // out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Lays the activity's window out at phone size and draws it into a new bitmap. */
    public static Bitmap drawWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 layout gives every drawing the same size whatever the test's display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window at phone size into a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        Bitmap bitmap = drawWindow(activity);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens an item of the side menu (a tap on its inner layout) and lets its page come up. */
    public void openSideMenuItem(int menuItemId) {
        main.findViewById(menuItemId).findViewById(R.id.myLayoutMenuItem).performClick();
        // The 500 ms lets the page's posted work run so the page can come up.
        idleFor(500);
    }

    /** The fragment that the main screen shows in R.id.content_frame. */
    public Fragment pageFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the page that the main screen shows in R.id.content_frame. */
    public View page() {
        return pageFragment().getView();
    }

    /** The page's list of the given id once its adapter holds the given number of rows and any rows show. */
    public RecyclerView pageList(int listId, int rows) throws Exception {
        RecyclerView list = (RecyclerView) page().findViewById(listId);
        // For zero rows no child views are expected. Otherwise the wait lasts until rows are laid
        // out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && (rows == 0 || list.getChildCount() > 0));
        return list;
    }

    /** Taps the anchor, then the item with the given title in the popup menu that it opens. */
    public void chooseFromPopupMenu(View anchor, int title) {
        anchor.performClick();
        idle();
        ListView menu = findViewOfType(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their text against the string resource. The click passes no
            // view and uses the position as the id.
            if (menu.getAdapter().getItem(i).toString().equals(main.getString(title))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(title));
    }

    /** The first view of the given type in the tree from the view down, the view itself first. */
    private static <T> T findViewOfType(View view, Class<T> type) {
        // Depth-first, with a parent before its children. Returns null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findViewOfType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
