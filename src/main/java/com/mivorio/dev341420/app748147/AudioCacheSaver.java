/*
 * Persists a cache map off the main thread. onStartCommand puts the service in the foreground
 * before IntentService queues each request. onHandleIntent looks the map up in AudioCacheService
 * and writes it with the static write. onDestroy, reached once the queue is drained, removes the
 * notification. AudioCacheUpdater reuses both write and buildNotification.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under EXTRA_FILENAME to the app-private file of that
 * name and replies SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache file writers show while in the foreground. */
    static Notification buildNotification(Context context) {
        // The notification is built on AudioCacheService's channel and marked ongoing, so the user
        // cannot swipe it away while a write runs.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start with the same id, so queued requests share one notification.
        // The superclass call must still run, because it queues the intent for onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR unless write returns; a name with no registered map sends ERROR without
        // touching the file.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
