package com.peltalio.laguremixdancel;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltalio.laguremixdancel.config.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The empty states of the online pages: the server down, the service off, a search with no result; a tap retries. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatesTest {

    private AppHost host;

    /** Waits for the page's loading layout to show this message instead of its spinner. */
    private void waitForMessage(String text) throws Exception {
        host.waitFor(() -> {
            ViewGroup loading = (ViewGroup) host.page().findViewById(R.id.myLoadingLayout);
            // The message is child 1 of the loading layout, so reordering that layout breaks this.
            TextView message = (TextView) loading.getChildAt(1);
            // The spinner alone does not count: both the layout and the message must show this
            // text.
            return loading.getVisibility() == View.VISIBLE && message.getVisibility() == View.VISIBLE
                    && message.getText().toString().equals(text);
        });
    }

    private int albums() {
        return ((RecyclerView) host.page().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
    }

    /** The server again on the app's port, from a changed copy of the catalogue. */
    private ContentServer restart(int status, String leftOut) throws Exception {
        // The path is relative to the working directory, so tests run from the module root.
        JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/server/catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // service_status 0 turns the service off, and 1 turns it on.
        catalogue.addProperty("service_status", status);
        JsonArray albums = catalogue.getAsJsonArray("albums");
        // Walks backwards so a removal does not skip the next album. Every album with that name
        // goes.
        for (int i = albums.size() - 1; i >= 0; i--) {
            if (albums.get(i).getAsJsonObject().get("name").getAsString().equals(leftOut)) {
                albums.remove(i);
            }
        }
        // The copy lives only until the JVM exits.
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        // It binds the port in AppConstants.BASE_URL so the app reaches it unchanged. Any server
        // already on that port must be stopped first.
        return ContentServer.start(URI.create(AppConstants.BASE_URL).getPort(), file);
    }

    @Test
    public void serverDownOrServiceOffGiveTheEmptyStateAndATapRetries() throws Exception {
        host = AppHost.start();
        // 20 is the first page of albums.
        host.waitFor(() -> albums() == 20);
        String cannotConnect = host.main.getString(R.string.can_not_connect);

        // the service off on a pull to refresh, then on again: a tap reloads the first page once
        host.server().stop();
        ContentServer server = restart(0, "");
        // Calls SwipeRefreshLayout's private listener directly, as a pull gesture would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(host.page().findViewById(R.id.swipe_container))).onRefresh();
        waitForMessage(cannotConnect);
        server.stop();
        server = restart(1, "");
        host.page().findViewById(R.id.myLoadingLayout).performClick();
        host.waitFor(() -> albums() == 20);
        // The counter shows one of the 5 top tracks, whichever is current.
        assertTrue(AppHost.text(host.page(), R.id.mytextViewCurSong).matches("Top [1-5]/5"));

        // the server down: the Hot page shows the empty state
        server.stop();
        host.openSideMenuItem(R.id.myMenuItemHot);
        waitForMessage(cannotConnect);
        assertEquals(0, albums());

        // the service off (status 0): a tap retries, the answer empties the page and closes the online search
        server = restart(0, "");
        host.page().findViewById(R.id.myLoadingLayout).performClick();
        waitForMessage(cannotConnect);
        assertEquals("", AppConstants.defaultIcon); // read from the status-0 answer, which holds none
        assertEquals(0, albums());
        host.page().findViewById(R.id.myButtonSearch).performClick();
        host.idle();
        waitForMessage(cannotConnect);
        host.page().findViewById(R.id.miImageButtonBack).performClick();
        host.idle();

        // the service back on: a tap lists the albums; the search finds nothing for the app's name
        server.stop();
        // With this album left out, the search for the app's name finds nothing.
        server = restart(1, "Music Player Sessions");
        host.page().findViewById(R.id.myLoadingLayout).performClick();
        host.waitFor(() -> albums() == 20);
        // After a successful load the loading layout is gone, not just empty.
        assertEquals(View.GONE, host.page().findViewById(R.id.myLoadingLayout).getVisibility());
        host.page().findViewById(R.id.myButtonSearch).performClick();
        host.idle();
        waitForMessage(host.main.getString(R.string.no_result));
        server.stop();
        host.stop();
    }
}
