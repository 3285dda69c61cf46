/*
 * Downloads the URI named by each queued intent on the IntentService worker thread and reports
 * each stage as a local broadcast. onHandleIntent reads the request extras and passes them to
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and runs Downloader.download
 * with a ProgressListener that broadcasts progress and returns the cancel flag. Cancel intents are
 * checked in onStartCommand on the main thread; when the URI and timestamp match the running
 * request, it sets the service's cancelled flag and the current listener's flag. Broadcasts copy
 * the request's extras so receivers can tell requests apart.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Actions of the local broadcasts; each carries the request extras plus EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev341420.app748147.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev341420.app748147.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.FileDownloader.broadcast.ERROR";

    /**
     * A start intent with this action cancels the matching download in onStartCommand instead of
     * starting one.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app748147.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app748147.extra.TO_PATH";
    /**
     * Compared in onStartCommand so that a cancel older than the running request is ignored; 0
     * means no timestamp.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app748147.extra.TIMESTAMP";

    /**
     * Extras of BROADCAST_PROGRESS: bytes so far and the total reported by Downloader.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app748147.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app748147.extra.TOTAL_BYTES";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app748147.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app748147.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true in onHandleIntent; when false an existing target file is returned without
     * downloading.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app748147.extra.OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE";

    /**
     * URI of the running request; volatile because onStartCommand reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile String fromUri;
    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read by onHandleIntent once
     * the download returns.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download so that onStartCommand and onDestroy can flag the one that is
     * running.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts for one request and carries its own
     * cancel flag back to Downloader.
     */
    private final class ProgressListener implements Downloader.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        /**
         * Set from the main thread and read on each progress report, so a cancel takes effect at
         * the next report.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no further progress is broadcast.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MB.
        @Override
        public final int getProgressInterval() {
            // Worked example: for 100 MB, 5% is 5242880 bytes, above 2 MB, so reports come every 5
            // MB; for 10 MB, 5% is 524288, so the 2 MB floor applies; an unset total of 0 also
            // gives 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Returns the target file, or null when an argument is null or the download throws
     * IOException; a cancelled download still returns the file, so the caller checks the cancel
     * flag first.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        } else {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URI; without one the request
            // fails with IllegalArgumentException.
            if (file.isDirectory()) {
                File dir = file;
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(dir, filename);
            }

            if (!overwrite && file.exists()) {
                return file;
            } else {
                WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps Wi-Fi awake for the download; not reference counted, so one release frees
                // it however often it was acquired.
                WifiManager.WifiLock lock =  wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");
                try {
                    if (lock != null) {
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged and the download goes on without the
                            // lock.
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, file.getAbsolutePath(), requestIntent);

                    // The listener gets its own copy of the request intent for the progress
                    // broadcasts.
                    progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An error broadcast and null result mean onHandleIntent sends no DOWNLOADED
                    // broadcast.
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                    return null;
                } finally {
                    // Runs after success, IOException or any other exception, so the lock is not
                    // left held.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }

                return file;
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this one copies extras only when the request has some.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, as every broadcast method needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so an in-progress download stops at its
        // next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Read before the null check so that all request values are taken from the same intent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // The request intent is passed so the error broadcast still carries whatever extras it
            // had.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED and not
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an error was already broadcast or the arguments were missing.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Worked example: with a running timestamp of 1000, a cancel stamped 900 is
                // ignored, while one stamped 1000, 1500 or 0 passes; a running timestamp of 0
                // accepts any cancel.
                boolean isNewer = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

                // A null URI cancels whatever is running; an empty URI cancels nothing; otherwise
                // it must equal the running request's URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && isNewer)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents are queued too, which is why onHandleIntent returns early on
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
