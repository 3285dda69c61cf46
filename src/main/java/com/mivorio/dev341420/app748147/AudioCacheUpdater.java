package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one: marks EXTRA_KEY
 * downloaded at EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME (the registered one, else the
 * file's), writes the file and replies SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev341420.app748147.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app748147.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev341420.app748147.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev341420.app748147.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among the request's extras.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
