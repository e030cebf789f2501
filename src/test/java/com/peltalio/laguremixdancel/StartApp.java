package com.peltalio.laguremixdancel;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs the app in its host from the launcher activity, then prints the texts of
 * the first screen and saves it as target/start.png, then opens the side menu and does the same
 * (target/start-menu.png). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        // Idles in 100 ms steps for about three seconds of wall time, with short real sleeps
        // between steps so work on other threads can post its results before the first screen is
        // read.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            host.idleFor(100);
            Thread.sleep(50);
        }
        System.out.println("== " + host.main.getClass().getSimpleName());
        for (String text : AppHost.texts(host.main)) {
            System.out.println(text);
        }
        File shot = new File("target/start.png");
        AppHost.screenshot(host.main, shot);
        System.out.println("== screenshot: " + shot.getAbsolutePath());

        // The drawer slides open, so the host idles a second to let it finish before the
        // screenshot and the text dump.
        host.main.drawerLayout.openDrawer(Gravity.START);
        host.idleFor(1000);
        shot = new File("target/start-menu.png");
        AppHost.screenshot(host.main, shot);
        System.out.println("== side menu");
        for (String text : AppHost.texts(host.main.findViewById(R.id.sideMenu))) {
            System.out.println(text);
        }
        System.out.println("== screenshot: " + shot.getAbsolutePath());
        host.stop();
    }
}
