/*
 * Checks how Audio272816 records a stream whose status page came back as HTML it cannot use, and
 * that it does not record a stream that never answered. A local HTTP server serves that HTML, and
 * a port that was opened and then closed plays the stream that gets no answer. A two-track
 * playlist is put into the screen by reflection, and the track info for each index is asked for in
 * turn. The test then reads lastBadHtml after each dialog. The server is stopped after each test.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Audio272816 remembers a stream whose status page is bad HTML, but not one that did not answer. */
@RunWith(RobolectricTestRunner.class)
public class Audio272816Test {

    private HttpServer server;

    @After
    public void stopServer() {
        // The field stays null if HttpServer.create threw before it was assigned.
        if (server != null) server.stop(0);
    }

    @Test
    public void onlyAStreamThatAnsweredWithBadHtmlIsRemembered() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, never the stream's own /stream path, so the HTML reply can only
        // come from a request for that status page.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html>not a status page</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String badPage = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so a connection to noAnswer finds no server.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String noAnswer = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();

        new ServiceHost().bindable(AudioService.class);
        Audio272816 screen = Robolectric.buildActivity(Audio272816.class).setup().get();
        // Index 0 is the silent stream ("Quiet") and index 1 is the bad page ("Noisy"), and the
        // askTrackInfo calls below rely on that order.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistExpander("id", "radio").expand(
                new String[] {noAnswer, badPage}, new String[] {"Quiet", "Noisy"}, new String[] {"", ""},
                new String[] {"stream", "stream"}).build());

        Dialog dialog = TrackInfoHelpersTest.askTrackInfo(screen, 0, "trackInfoTask");
        assertEquals("Quiet", TrackInfoHelpersTest.text(dialog, R.id.title_text));
        // A connection that failed leaves lastBadHtml untouched.
        assertNull(screen.lastBadHtml);

        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);
        dialog = TrackInfoHelpersTest.askTrackInfo(screen, 1, "trackInfoTask");
        assertEquals("Noisy", TrackInfoHelpersTest.text(dialog, R.id.title_text));
        // The bad page yields no statistics, so the shoutcast text view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(badPage, screen.lastBadHtml);
    }
}
