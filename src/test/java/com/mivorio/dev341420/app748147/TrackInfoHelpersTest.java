package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens that create their own track-info helper classes: asset tags and stream statistics
 * reach the info dialog through them (272820: TrackInfoDownloadListener, ShowTrackInfoListener;
 * 272824: TrackLoadCallback, TrackInfoCallback; 272828: AudioItemLoadListener,
 * AudioTrackInfoCallback; 272832: Audio272832$16, $17).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelpersTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio272820", "trackInfoTask" },
            { "Audio272824", "metadataLoader" },
            { "Audio272828", "metadataTask" },
            { "Audio272832", "infoTask" },
        });
    }

    private final String screenName;
    private final String taskField;
    private HttpServer server;

    public TrackInfoHelpersTest(String screenName, String taskField) {
        this.screenName = screenName;
        this.taskField = taskField;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void assetTagsReachTheDialog() throws Exception {
        tagTheAsset();
        Activity screen = open(screenName, new String[] {"audio/tone_b.mp3"}, "Tone B", "asset");

        Dialog dialog = askTrackInfo(screen, 0, taskField);

        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("The Band|1999", text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.year_text));
    }

    @Test
    public void streamStatisticsReachTheDialog() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>4,1,9,50,3,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        Activity screen = open(screenName, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"}, "Radio", "stream");

        Dialog dialog = askTrackInfo(screen, 0, taskField);

        assertEquals("Radio\n\nNight Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    /** Every asset read through a file descriptor carries the artist "The Band" and the year "1999". */
    static void tagTheAsset() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Opens the screen with a one-track list in place of its own. */
    static Activity open(String screenName, String[] files, String title, String type) throws Exception {
        new ServiceHost().bindable(AudioService.class);
        Activity screen = Robolectric.buildActivity(Class.forName(TrackInfoHelpersTest.class.getPackage().getName() + "." + screenName)
                .asSubclass(Activity.class)).setup().get();
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistExpander("id", "one").expand(
                files, new String[] {title}, new String[] {""}, new String[] {type}).build());
        return screen;
    }

    /** Picks "Track info" (context group 6) for the row and waits for the task in the screen's field and the info dialog. */
    static Dialog askTrackInfo(Activity screen, int index, String taskField) throws Exception {
        RoboMenuItem trackInfo = new RoboMenuItem(index);
        trackInfo.setGroupId(6);
        assertTrue(screen.onContextItemSelected(trackInfo));
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen, taskField);
        long end = System.currentTimeMillis() + 20000;
        while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
