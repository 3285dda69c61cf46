/*
 * Runs AudioCacheService against a local HTTP server by handing it intents directly, the way the
 * screens start it. The server offers a real audio body, an HTML page under an .mp3 name and a
 * slow stream held open by a latch. Error and cancel broadcasts are caught through
 * LocalBroadcastManager. runUntil also starts any service the app asks for, since Robolectric only
 * records those starts, and it pumps the main looper. The tests then check the cache records, the
 * files on disk, the saved audio_cache.dat, the foreground state and the broadcasts.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService started the way the screens start it, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Any bytes do, served as audio/mpeg and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();
    private static final String PREFIX = "com.mivorio.dev341420.app748147.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a repeated start reaches the same service
     * instance, as it would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the slow response after its first chunk until the test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        // The external storage is reported as mounted for the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The slow handler blocks on the latch, so the server needs more than one thread, or it
        // would stall every other request behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
        // Returns 200 but with an HTML content type, a download that should end in ERROR.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the reply chunked with no length, so the first chunk can be
            // flushed while the rest waits on the latch.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await();
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PREFIX + action);
        }
        // A filter category does no harm to matching, and adding it lets broadcasts that carry the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but never started by Robolectric; send hands each intent straight to
        // onStartCommand.
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting, so stopping the server does not leave its thread
        // blocked.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends an intent the way a screen does. */
    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        }
        // Every call uses start id 1.
        acs.onStartCommand(intent, 0, 1);
    }

    /** Runs the services the app starts (Robolectric only records them) and the main looper. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Drains each recorded start, builds a service on its first appearance by class name,
            // and delivers the intent to it.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class) Class.forName(name)).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Keeps pumping services and the looper for about 300 ms, so late work such as a second save
     * of the cache file can finish.
     */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Keeps only the caught broadcasts whose action is PREFIX plus the given suffix.
     */
    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Waits for DOWNLOADED and returns the full path of the cached file, built from the item's
     * fileName.
     */
    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri, null);
        runUntil(() -> acs.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return acs.getPath(acs.getItem(uri).fileName);
    }

    @Test
    public void downloadLandsInCacheWithRecordAndIsSaved() throws Exception {
        String uri = base + "/track.mp3";
        // An immutable broadcast PendingIntent given as the autoplay target; its action is checked
        // once the download is done.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(PREFIX + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send("DOWNLOAD", uri, play);
        // Waits until both the cache file is written and the service has left the foreground.
        runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists() && shadowOf(acs).isForegroundStopped());
        settle(); // a change made while the first save ran is saved next

        CacheItem item = acs.getItem(uri);
        assertTrue(item.cached);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(acs.getPath(item.fileName)).toPath()));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isInCache(uri));
        // The autoplay intent is the first broadcast the app sent.
        assertEquals(PREFIX + "test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());  // autoplay

        // Asked again, it is already in the cache: no second download and no foreground left behind.
        send("DOWNLOAD", uri, null);
        // A cached item goes straight to READY, with no service started and no foreground begun.
        assertEquals(CacheItem.CacheState.READY, acs.getItem(uri).state);
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesFileAndRecord() throws Exception {
        String uri = base + "/track.mp3";
        File file = new File(download(uri));
        assertTrue(file.exists());

        send("DELETE", uri, null);
        // Polls isInCache, since the removal is not done when send returns.
        runUntil(() -> !acs.isInCache(uri));
        assertFalse(file.exists());
        assertFalse(acs.getItem(uri).cached);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        String page = base + "/page.mp3";
        String missing = base + "/missing.mp3";
        // Two different failures, one a wrong content type and one a 404, since /missing.mp3 has
        // no context on the server.
        send("DOWNLOAD", page, null);
        send("DOWNLOAD", missing, null);
        runUntil(() -> acs.getItem(page).state == CacheItem.CacheState.ERROR
                && acs.getItem(missing).state == CacheItem.CacheState.ERROR);
        settle();

        assertFalse(acs.getItem(page).cached);
        assertTrue(shadowOf(acs).isForegroundStopped());
        // The downloader's message goes out under ERROR_MESSAGE, with the URI under FILE.
        String message = null;
        for (Intent error : received("AudioCache.broadcast.ERROR")) {
            if (missing.equals(error.getStringExtra(PREFIX + "extra.FILE"))) {
                message = error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            }
        }
        // The message is passed as the assertion text, so a failure shows what the downloader
        // said.
        assertTrue(message, message.contains("404"));
    }

    @Test
    public void cancelledDownloadEndsCancelledOnce() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri, null);
        // DOWNLOADING is reached once the server has sent its first chunk and is blocked on the
        // latch.
        runUntil(() -> acs.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        acs.cancelDownload(uri);
        // Lets runUntil deliver the starts that cancelDownload queued, before the server is
        // allowed to go on.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Unblocks the stream so the download thread can finish and see that it was cancelled.
        release.countDown();
        runUntil(() -> acs.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        settle();

        // The queued cancel is not taken for a download, and the cancel is reported once.
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(uri).state);
        // The assertion above checks that the queued cancel did not restart the download, and this
        // one that the cancel was reported exactly once.
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }
}
