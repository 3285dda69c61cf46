/*
 * Runs as an Android service that tracks which remote audio URIs have local copies, using one
 * in-memory AudioCacheMap for the open cache file, and hands the real work to separate downloader,
 * loader, saver and updater services through intents. Callers drive it with action intents in
 * onStartCommand or through the public methods on a bound instance. Results come back as local
 * broadcasts to four inner receivers, which update the map, re-send the outcome under this
 * service's own broadcast actions and keep a count of active downloads. When that count reaches
 * zero, the map is saved if lastChangeTime is newer than lastSaveTime and the foreground
 * notification is removed. Maps are shared with the worker services through a static table keyed
 * by cache file name, and savingFile and loadingFile stop a second save or load of the same file
 * from starting while one runs.
 */
package com.mivorio.dev341420.app748147;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the PlaylistLoader for the rest of the app, so every status change in the open map is
 * also passed to listener when one is set.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Actions read by onStartCommand; START and SET_ITEM are accepted but do nothing beyond
     * starting the service.
     */
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev341420.app748147.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev341420.app748147.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev341420.app748147.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.mivorio.dev341420.app748147.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev341420.app748147.AudioCache.action.SET_ITEM";

    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT, so receivers
     * must include that category in their filters.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev341420.app748147.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev341420.app748147.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev341420.app748147.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev341420.app748147.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivorio.dev341420.app748147.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev341420.app748147.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev341420.app748147.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev341420.app748147.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared by both directions: the same FROM_URI and TO_PATH keys are read from
     * worker broadcasts and written into this service's own broadcasts and requests.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app748147.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app748147.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app748147.extra.ACCEPT_HEADER";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app748147.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev341420.app748147.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev341420.app748147.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app748147.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev341420.app748147.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_KEY = "com.mivorio.dev341420.app748147.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev341420.app748147.extra.PATH";

    /**
     * Extras used only on intents sent to the worker services; AUDIO_CACHE_FILENAME tags a
     * download with the cache file that was open when it started, which the receiver later
     * compares with currentFile.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app748147.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app748147.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app748147.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app748147.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app748147.extra.TOTAL_BYTES";

    /**
     * Empty means no cache file is open yet; switchFile uses this to decide whether the old file
     * must be saved first.
     */
    private String currentFile = "";
    /**
     * Name of the cache file a save was last started for, cleared to empty when the saver reports
     * back; it is null until onCreate sets it, and equals() against null simply fails.
     */
    private String savingFile;
    /**
     * Name of the cache file being loaded in normal mode; only loader results for this name are
     * acted on, and it is cleared once the load ends.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as a save result arrives; it is cleared when
     * that file starts or finishes loading.
     */
    private String queuedFile = "";

    /**
     * Receivers are created and registered once in onCreate and unregistered in onDestroy; the
     * null fields show whether registration has happened.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static so the worker services can find a map by cache file name; created on the first put as
     * a ConcurrentHashMap because several components may use it.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * hasChanged compares these two stamps; a change stamped at 1000 and a save that started at
     * 1500 and succeeded leave nothing unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Time the running save was started. A successful save counts only changes made before it.
     */
    private long saveStartTime;

    /**
     * Reports deletions carried out by the map itself: success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose message names the path that could not be removed.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(final String fromUri, String toPath, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for the open cache file; onCreate attaches the status listener, and setCurrentFile or a
     * preload merge later replaces it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private PlaylistLoader.Listener listener;
    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the file, then
     * tells local receivers and the optional listener the new state by its enum name.
     */
    private PlaylistLoader.Listener statusListener = new PlaylistLoader.Listener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_STATUS_CHANGE);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Incremented by enqueueDownload and lowered by each final result for a current or pending
     * URI; clamped at zero, and reaching zero triggers a save and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight; set back to null when empty, so every use checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty or null name is ignored, and a null map removes the entry, so putCache(name, null)
     * forgets that file's map.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if ((file != null) && (file.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(file, map);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putCache, or when no map is held under that name.
     */
    public static AudioCacheMap getCache(String file) {
        if ((file != null) && (file.length() > 0) && (caches != null)) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Handles the saver's reports; a report counts only when its file name equals savingFile, so
     * late reports for an earlier or different file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // Uses the save's start time instead of now, so changes made while the save
                    // ran stay unsaved: a change at 1600 during a save begun at 1500 still gives
                    // hasChanged() true, and saveIfChanged below starts another save.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // Must be cleared before saveIfChanged, because startSaver refuses a file name
                    // that equals savingFile.
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                    saveIfChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // lastSaveTime is left alone on cancel or error, so the changes still count as
                    // unsaved for the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's reports; a URI is acted on only when the download was tagged with
     * the open cache file or the open map already holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Worked out once before the actions are checked, because every branch below needs it.
            boolean isCurrent = (filename != null) && filename.equals(currentFile);
            if ("com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending so its later DOWNLOADED, CANCELLED or ERROR report
                        // goes through the active-download bookkeeping.
                        addPending(fromUri);
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_DOWNLOADING);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        localIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Starts playback through the caller's PendingIntent when autoplay was
                        // requested; a PendingIntent that was cancelled meanwhile is skipped
                        // without error.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {/**/}
                            }
                        }
                        // Read before the URI leaves pendingDownloads, since the removal below
                        // would make isPending false.
                        boolean updating = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updating) {
                            // Lowered only for downloads this service counted; at zero the map is
                            // saved if changed and stopForeground(true) also removes the download
                            // notification.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty; this runs even when the open map
                        // also matched, because the download is tagged with another cache file.
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent localIntent = new Intent("com.mivorio.dev341420.app748147.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader's report, then sets the
                                // cache file name, key and path explicitly under the keys the
                                // updater reports back with.
                                localIntent.putExtras(intent.getExtras());
                            }
                            localIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            localIntent.putExtra(EXTRA_KEY, fromUri);
                            localIntent.putExtra(EXTRA_PATH, path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                        }
                    }
                }
            }
            // Updates the download notification; the path is cut to its last segment after the
            // final '/' or, if there is none, the final backslash, so "/data/cache/a.mp3" shows as
            // "a.mp3".
            if ("com.mivorio.dev341420.app748147.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path == null) path = "";
                        else {
                            int i = path.lastIndexOf('/');
                            if (i < 0) i = path.lastIndexOf('\\');
                            if (i >= 0) path = path.substring(i + 1);
                        }
                        // The builder is shared, so the text and progress set here stay on it for
                        // the next notification it builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the content of the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download only changes the item's status; no broadcast goes out, only the
            // pending and active counts are updated.
            if ("com.mivorio.dev341420.app748147.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev341420.app748147.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // Sends the downloader's own message when there is one, otherwise a
                        // generic error with an empty file name.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ERROR);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's reports in two modes: a normal load of the open file, and
     * merge-and-delete for files requested by preload, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = statusListener;
                                // The open map is merged into the loaded one, which then becomes
                                // the open map and is registered under currentFile; an empty
                                // currentFile makes putCache ignore the registration.
                                if ((cache != cacheMap) && (cacheMap != null)) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                putCache(currentFile, cacheMap);
                                // The merged file lives in the app's private files directory and
                                // is deleted in the background; the delete result is not used.
                                File file = getFileStreamPath(filename);
                                final String cachePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onFinished(final boolean deleted) {
                                            // NOP
                                        }
                                    });
                                    deleter.execute(cachePath);
                                }
                                // Flags the file so preload skips it from now on, and drops its
                                // table entry so the merged map is held only under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamps a change so the next saveIfChanged writes the merged
                                // items into the open cache file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load counts only for the open file; if the loader left no map
                        // under this name, setCurrentFile installs an empty one, and its loadFile
                        // call is ignored because loadingFile still equals this name until the
                        // line below.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and file-not-found reports matter only for the file being loaded now.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only flagged so preload stops asking for it; no
                // error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-mode load errors are ignored, so a failed preload leaves the open map
                // untouched.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a "notfound_" flag for the name in the service's private preferences, which preload
     * checks; apply() writes in the background, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the open map to the open file only when there are unsaved changes; startSaver also
     * refuses an empty name, a null map or a save already running for that file.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Puts the map into the static table under that name before starting the saver, because the
     * saver's intent carries only the file name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // Stamped before the saver starts, so any change after this moment stays unsaved until
            // the next save.
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Reuses a map already in the static table, re-attaching this service's listeners and, when
     * refreshProgress is set, merging in the previous map; otherwise it registers an empty map and
     * asks the loader for the file.
     */
    private void setCurrentFile(String file, boolean refreshProgress) {
        AudioCacheMap cache = getCache(file);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(file, cacheMap);
            loadFile(file);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (refreshProgress && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = file;
    }

    /**
     * Strictly greater, so a change stamped at the same millisecond a save started counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Built once and reused, so settings like the title and icon are kept and only content text
     * and progress change per call.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return builder;
    }

    /**
     * Handles reports from the updater, which records downloads that belong to a cache file other
     * than the open one; the key is the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {/**/}
                        }
                    }
                    // A DOWNLOADED broadcast goes out either way; only a pending URI also goes
                    // through the active-download bookkeeping.
                    boolean updating = isPending(key);
                    if (updating) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error reports from the updater change only the pending and active
                // counts; nothing is broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up local broadcasts, the notification channel needed on Android O and later (low
     * importance, hidden on the lock screen, no badge, lights or vibration), the map and the four
     * receivers, then opens audio_cache.dat.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one before the status listener
        // is attached to it.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app748147.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev341420.app748147.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app748147.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app748147.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so startSaver is not blocked by a leftover name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

        // The screens start this service with intents and never bind it, so the shared cache file
        // they would switch to is opened here. Their own switchFile to it then does nothing.
        switchFile("audio_cache.dat");
    }

    /**
     * Skips a file that is already loading; the loader gets only the name, and its report reaches
     * AudioCacheLoaderReceiver, which acts only while loadingFile still holds that name.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Always writes the open map; given another name, it is written to that file and also
     * registered under that name in the static table.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use; adding a URI that is already pending leaves it unchanged.
     */
    private void addPending(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * False for a null URI or when nothing is pending, since the set is null when empty.
     */
    final boolean isPending(String file) {
        return (pendingDownloads != null) && (file != null) && pendingDownloads.contains(file);
    }

    /**
     * Each bind gets a new binder wrapping this service; returning true from onUnbind makes
     * Android call onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first so no worker report arrives after teardown; clearing savingFile
     * lets the final saveIfChanged start even while another save of the same file runs, and
     * detaching the listeners stops the map from calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, every public accessor below returns its empty default.
        cacheMap = null;
        super.onDestroy();
    }
    /**
     * Only defers to the base class.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * filename must not be null, since its length is read first. Switching to the open file does
     * nothing; with a file open, the old map is registered and saved and the new file opened
     * without merging, and with no file open yet the new file is opened with a merge.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // Example: with "a.dat" open, switchFile("b.dat") saves a.dat, then takes b.dat's
                // map from the static table or loads it from disk.
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    putCache(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to merge another cache file into the open one; files flagged not found and
     * the open file itself are skipped, and the receiver's merge branch handles replies that carry
     * the MERGE_AND_DELETE flag.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Used both to create the channel in onCreate and for the builder, so the two must match.
     */
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false with no map, an empty URI, or when CachePrefs.isAvailable() is
     * false. The pending check runs first so repeated calls do not raise activeDownloads twice.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Built before the checks and reset to empty text, because the builder keeps the text from
        // the last progress report.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only skips this cached-file check; a cached entry whose file has vanished
            // falls through and is downloaded again.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    localIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(localIntent);
                    return true;
                }
            }
            if (CachePrefs.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                //noinspection ResultOfMethodCallIgnored
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent localIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                localIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                localIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the file open now; a later switchFile makes the receiver
                // send the result to the updater for this file.
                localIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                localIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (intent != null) {
                    localIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                }
                localIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                localIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                // Each download raises the count and re-posts the same foreground notification id,
                // so there is only ever one notification; the last result to finish removes it.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(localIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no intent.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading items can be cancelled; the request goes to the downloader tagged
     * with the open file, and the result comes back as a CANCELLED report.
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev341420.app748147.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached, whatever the delete later does; the file is deleted
     * in the background, and its result is broadcast from the callback. A file already missing
     * only resets the flags, with no broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)
                && CachePrefs.isAvailable()) {
            if (cacheMap.isInCache(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public final void onFinished(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These setters write straight to the open map and do nothing once onDestroy has cleared it.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    public final void setProgress2(String fromUri, int progress2) {
        if (cacheMap != null) {
            cacheMap.setProgress2(fromUri, progress2);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is open.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null when no map is open.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Generic error with an empty file name and no message, used when there are no details to pass
     * on.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Set in onCreate; LocalBroadcastManager delivers these broadcasts only inside this app's
     * process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    @SuppressWarnings("ConstantConditions")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action; START_NOT_STICKY below stops Android from
        // restarting the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the open file; with ONLY_IF_CHANGED set,
            // the save runs only when hasChanged() is true.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to the open file as for saving; loadFile then ignores a name that is
            // still empty or already loading.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do here
        }
        return Service.START_NOT_STICKY;
    }
}
