/*
 * Drives the launch path by hand with a prepared AppHost, a Robolectric-built SplashActivity, then
 * a MainActivity built from the intent the splash started. It checks that the handover falls at
 * the one-second mark and that the first page, player panel and side menu start in the states
 * below.
 */
package com.peltalio.laguremixdancel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.peltalio.laguremixdancel.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash for a second, then the Online page with its side menu and a hidden player panel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashThenOnlinePageWithSideMenuAndHiddenPlayer() throws Exception {
        AppHost host = new AppHost();
        host.prepare();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 900 ms nothing may have been started yet, while 100 ms later the splash must be
        // finishing, so the handover is pinned between the two marks.
        host.idleFor(900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        host.idleFor(100);
        assertTrue(splash.isFinishing());
        // getNextStartedActivity takes the exact intent the splash sent, so MainActivity is built
        // with whatever that intent carries.
        host.main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Waits until the home list's adapter holds at least one item before any check runs.
        host.waitFor(() -> ((RecyclerView) host.page().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount() > 0);

        assertTrue(host.pageFragment() instanceof HomeFragment);
        assertTrue(AppHost.texts(host.page()).contains(host.main.getString(R.string.online)));
        assertEquals(View.GONE, host.main.findViewById(R.id.dragView).getVisibility());
        View sideMenu = host.main.findViewById(R.id.sideMenu);
        assertFalse(host.main.drawerLayout.isDrawerOpen(sideMenu));
        host.page().findViewById(R.id.title_bar_left_menu).performClick();
        host.idleFor(1000);
        AppHost.drawWindow(host.main);
        // The labels are compared as a list, so all eleven must appear in exactly this order.
        assertEquals(Arrays.asList("Online", "Hot", "Top month", "My Music", "Playlists", "Favourites", "Newly added",
                "Most played", "Settings", "Policy", "Share"), AppHost.texts(sideMenu));
        host.stop();
    }
}
