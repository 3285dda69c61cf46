/*
 * Drives the Audio272474_PlaylistManager service through its load, save, expand and cancel actions
 * and collects every local broadcast it sends. A local HTTP server on port 8089 serves the remote
 * m3u list; the test can make it answer 404 or hold the request open. Each test starts a command
 * with start, pumps the main looper with awaitBroadcasts until enough broadcasts arrive, then
 * checks the action, the STATUS extra and the manager's static current playlist.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each action of a playlist manager, started by its intent and answered by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The file that save writes and load reads. getFileStreamPath is later used to check that it
     * was never written.
     */
    private static final String FILE = "Audio272474_playlist.json";
    /**
     * The prefix shared by all of the manager's extra keys; each key appends a name such as
     * FILENAME or STATUS.
     */
    private static final String PM = "com.mivorio.dev341420.app748147.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to this list on the main looper, in arrival order. awaitBroadcasts
     * reads it by 1-based count.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down when the server receives a request. The cancel test waits on it so that cancel
     * arrives while the expand is really in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * While hold is true, the server handler waits on this latch. tearDown counts it down, so a
     * held request ends when the test does.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<Audio272474_PlaylistManager> manager;
    private HttpServer server;
    private String list = "#EXTM3U\n#EXTINF:1,Remote B\ntone_b.mp3\n\nhttp://127.0.0.1:8089/more/tone_c.mp3\n";
    private boolean hold;
    /**
     * Each start call gets a new start id, as each startService would.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // These are the five broadcast actions the manager can send.
        for (String action : new String[] {Audio272474_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio272474_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio272474_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio272474_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio272474_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries categories matches a filter only if the filter lists each of
        // them. DEFAULT is added so that broadcasts carrying it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created here. Each command goes through start, which calls
        // onStartCommand directly.
        manager = Robolectric.buildService(Audio272474_PlaylistManager.class).create();
        // The current playlist is static, so it is cleared here to keep one test's list from
        // showing up in the next.
        Audio272474_PlaylistManager.setCurrentPlaylist(null);

        // R.string.remote_playlist_url names this list.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/playlist.m3u", exchange -> {
            requested.countDown();
            try {
                if (hold) {
                    // The handler waits up to 20 s for release and then answers anyway, so a held
                    // request cannot hang past the test.
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            // For an empty list the status is 404 and the length is -1, meaning no body. The write
            // below then sends zero bytes.
            exchange.sendResponseHeaders(list.isEmpty() ? 404 : 200, list.isEmpty() ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void start(String action, Intent intent) {
        intent.setAction(action);
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper until `count` broadcasts have come, and returns the last. */
    private Intent awaitBroadcasts(int count) throws InterruptedException {
        // Broadcasts sent from the manager's worker reach the receiver only when the main looper
        // runs. That is why each pass idles the looper and sleeps 10 ms. After 20 s the assertion
        // below fails.
        long end = System.currentTimeMillis() + 20000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(received.size() >= count);
        // count is 1-based, so the count-th broadcast sits at index count - 1.
        return received.get(count - 1);
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent();
        intent.putExtra(PM + "FILENAME", FILE);
        // The tests pass 0 for save and for the not-found case, 60000 to accept a fresh file, and
        // 5 to make a file 20 ms old count as stale.
        intent.putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Sets an empty playlist as current, named prefix + "/playlist" and owned by the screen class,
     * for the manager to fill. The four array ids are found by the prefix + "_track_files" naming
     * pattern; getIdentifier returns 0 when no array has the name.
     */
    private Intent expand(String prefix, boolean save) {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.name = prefix + "/playlist";
        shell.ownerClassName = "com.mivorio.dev341420.app748147." + prefix;
        Audio272474_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent intent = new Intent();
        android.content.res.Resources res = app.getResources();
        String pkg = app.getPackageName();
        intent.putExtra(PM + "FILES_RES_ID", res.getIdentifier(prefix + "_track_files", "array", pkg));
        intent.putExtra(PM + "TITLES_RES_ID", res.getIdentifier(prefix + "_track_titles", "array", pkg));
        intent.putExtra(PM + "DESCRIPTIONS_RES_ID", res.getIdentifier(prefix + "_track_descriptions", "array", pkg));
        intent.putExtra(PM + "TRACK_TYPES_RES_ID", res.getIdentifier(prefix + "_track_types", "array", pkg));
        intent.putExtra(PM + "FILENAME", FILE);
        intent.putExtra(PM + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(PM + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio269814_track_files,
                R.array.Audio269814_track_titles, R.array.Audio269814_track_descriptions, R.array.Audio269814_track_types).build();
        // The current index is set to 1 so that the later load can show the index was saved and
        // restored.
        saved.setCurrentIndex(1);
        Audio272474_PlaylistManager.setCurrentPlaylist(saved);
        start(Audio272474_PlaylistManager.ACTION_SAVE, load(0));
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_SAVED, awaitBroadcasts(1).getAction());
        // Clearing the current playlist after the save forces the load below to read the file
        // rather than reuse the object in memory.
        Audio272474_PlaylistManager.setCurrentPlaylist(null);

        start(Audio272474_PlaylistManager.ACTION_LOAD, load(60000));

        Intent loaded = awaitBroadcasts(2);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(PM + "PLAYLIST_ID"));
        Playlist playlist = Audio272474_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.isIdenticalTo(saved));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio272474_PlaylistManager.getStatus(app));
    }

    @Test
    public void olderPlaylistThanMaxAgeIsStale() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"audio/tone_a.mp3"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        // Sleeping 20 ms makes the file older than the 5 ms max age passed on the next call.
        Thread.sleep(20);

        start(Audio272474_PlaylistManager.ACTION_LOAD, load(5));

        Intent notLoaded = awaitBroadcasts(1);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("STALE", status(notLoaded));
    }

    @Test
    public void missingPlaylistIsNotFound() throws Exception {
        start(Audio272474_PlaylistManager.ACTION_LOAD, load(0));

        Intent notLoaded = awaitBroadcasts(1);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("NOT_FOUND", status(notLoaded));
    }

    @Test
    public void expandsResourcesAndSavesTheResult() throws Exception {
        Intent intent = expand("Audio269814", true);
        // The id is read before expansion, to show that the expanded-playlist broadcast refers to
        // this same playlist.
        String id = Audio272474_PlaylistManager.getCurrentPlaylist().id;

        start(Audio272474_PlaylistManager.ACTION_EXPAND, intent);

        Intent expanded = awaitBroadcasts(1);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals(id, expanded.getStringExtra(PM + "PLAYLIST_ID"));
        Playlist playlist = Audio272474_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(2).isAsset());
        // With SAVE_AFTER_EXPANDING true, a saved broadcast follows the expanded one. The file is
        // then read back and must match the playlist in memory.
        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_SAVED, awaitBroadcasts(2).getAction());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(loader.readPlaylist(app).isIdenticalTo(playlist));
    }

    @Test
    public void expandFetchesTheRemoteList() throws Exception {
        start(Audio272474_PlaylistManager.ACTION_EXPAND, expand("Audio272474", false));

        assertEquals(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, awaitBroadcasts(1).getAction());
        Playlist playlist = Audio272474_PlaylistManager.getCurrentPlaylist();
        // Items 2 and 3 are the two entries of the served list. The entry without an EXTINF line
        // takes its title from the last segment of its URL, tone_c.mp3.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://127.0.0.1:8089/tone_b.mp3", playlist.getUri(2));
        assertEquals("http://127.0.0.1:8089/more/tone_c.mp3", playlist.getUri(3));
        assertTrue(playlist.getItem(3).isCacheable());
        assertEquals("tone_c.mp3", playlist.getItem(3).title);
    }

    @Test
    public void unreadableRemoteListIsAnExpandError() throws Exception {
        // An empty list makes the server answer 404, so the remote list cannot be read.
        list = "";

        start(Audio272474_PlaylistManager.ACTION_EXPAND, expand("Audio272474", true));

        Intent error = awaitBroadcasts(1);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
        // Although save was requested, no file is written when expansion fails.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // With hold set, the server keeps the request open, so the expand is still running when
        // cancel arrives.
        hold = true;
        start(Audio272474_PlaylistManager.ACTION_EXPAND, expand("Audio272474", true));
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        start(Audio272474_PlaylistManager.ACTION_CANCEL, new Intent());

        Intent error = awaitBroadcasts(1);
        assertEquals(Audio272474_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("CANCELLED_EXPANDING", status(error));
        // The extra wait and looper pass catch any late broadcast. Exactly one broadcast, the
        // cancellation, must have arrived.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio272474_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
        // Here cancel comes before any expand. The expand that follows is still reported
        // cancelled, only once, and leaves the shell playlist empty.
        start(Audio272474_PlaylistManager.ACTION_CANCEL, new Intent());
        start(Audio272474_PlaylistManager.ACTION_EXPAND, expand("Audio269814", false));

        assertEquals("CANCELLED_EXPANDING", status(awaitBroadcasts(1)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio272474_PlaylistManager.getStatus(app));
        assertEquals(0, Audio272474_PlaylistManager.getCurrentPlaylist().size());
    }
}
