/*
 * Drives Audio272850's track-info dialog, id 3, by setting gettingTrackInfo and calling
 * showDialog, as the context menu does. The Robolectric metadata-retriever shadow gives each test
 * file either its tags or an exception. Because the dialog result only comes after showDialog
 * returns, runUntil pumps the main looper until a flag or a toast appears. The third test points
 * at a local server whose status page answers 404 and counts its requests. It uses that count to
 * show the screen asks about a stream once and then goes by lastBadHtml.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio272850 reads a file's tags into its own track-info fields; an unreadable file gives its error toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio272850Test {

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        // The shadow retriever returns this title for that exact path, so seeing "Tagged Title"
        // and not "Listed" proves the tags were read.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        new ServiceHost().bindable(AudioService.class);
        Audio272850 screen = Robolectric.buildActivity(Audio272850.class).setup().get();

        screen.gettingTrackInfo = new AudioItem("/music/tagged.mp3", "Listed", "", AudioItem.TrackType.URL);
        screen.showDialog(3); // what the context menu's "Track info" does
        // The flag is set only once the info has been gathered, so the test polls for it and does
        // not check straight after showDialog.
        runUntil(() -> screen.showingTrackInfo);

        assertEquals("Tagged Title", screen.trackInfoTitle);
        // The dialog is the support-library AlertDialog, so the latest shadowed dialog is cast to
        // that type to reach its positive button.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void anUnreadableFileGivesTheErrorToastAndNoInfoDialog() throws Exception {
        // The exception is keyed by data source, so setting this path on the retriever throws
        // IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        new ServiceHost().bindable(AudioService.class);
        Audio272850 screen = Robolectric.buildActivity(Audio272850.class).setup().get();

        screen.gettingTrackInfo = new AudioItem("/music/broken.mp3", "Broken", "", AudioItem.TrackType.URL);
        screen.showDialog(3);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.error_getting_file_metadata), ShadowToast.getTextOfLatestToast());
        // A failed read shows the toast in place of the dialog, so the flag is never raised.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aStreamWithoutStatisticsIsAskedForOnlyOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // 404 with length -1 sends no body, so the page holds no statistics.
            exchange.sendResponseHeaders(404, -1);
        });
        server.start();
        try {
            new ServiceHost().bindable(AudioService.class);
            Audio272850 screen = Robolectric.buildActivity(Audio272850.class).setup().get();
            AudioItem stream = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", "", AudioItem.TrackType.STREAM);

            // Two rounds on the same item: the second must not reach the server again.
            for (int i = 0; i < 2; i++) {
                screen.gettingTrackInfo = stream;
                screen.showDialog(3);
                runUntil(() -> screen.showingTrackInfo);
                // Reset so the next round waits for a new dialog and not this one.
                screen.showingTrackInfo = false;
            }

            // One request over two rounds: after the first failure the screen keeps the URI in
            // lastBadHtml and skips the status page the second time.
            assertEquals(1, asked.get());
            assertEquals(stream.uri, screen.lastBadHtml);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 5 ms each pass, and fails
     * with "timed out" once the deadline passes.
     */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
