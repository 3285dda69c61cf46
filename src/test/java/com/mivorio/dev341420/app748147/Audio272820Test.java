package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio272820 fetches track info through its own helper classes, not inline listeners. */
@RunWith(RobolectricTestRunner.class)
public class Audio272820Test {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void assetTagsReachTheDialogThroughShowTrackInfoListener() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio272820 screen = open();
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        int index = 0;
        while (!playlist.getItem(index).isAsset()) index++;

        Dialog dialog = askTrackInfo(screen, index);

        assertEquals(playlist.getItem(index).title, text(dialog, R.id.title_text));
        assertEquals("The Band|1999", text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.year_text));
    }

    @Test
    public void streamStatisticsReachTheDialogThroughTrackInfoDownloadListener() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>4,1,9,50,3,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        Audio272820 screen = open();
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistExpander("id", "radio").expand(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build());

        Dialog dialog = askTrackInfo(screen, 0);

        assertEquals("Radio\n\nNight Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    private static Audio272820 open() {
        new ServiceHost().bindable(AudioService.class);
        return Robolectric.buildActivity(Audio272820.class).setup().get();
    }

    /** Picks "Track info" from the row's context menu and waits for the info dialog. */
    private static Dialog askTrackInfo(Audio272820 screen, int index) throws Exception {
        RoboMenuItem trackInfo = new RoboMenuItem(index);
        trackInfo.setGroupId(Audio272820.Menus.CONTEXT_MENU_TRACK_INFO);
        assertTrue(screen.onContextItemSelected(trackInfo));
        AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        long end = System.currentTimeMillis() + 10000;
        while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
