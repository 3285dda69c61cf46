/*
 * Loads a saved cache file on the IntentService worker and reports back over
 * LocalBroadcastManager. onHandleIntent calls the static read and registers the map only if
 * reading finished. It then sends exactly one reply naming the outcome. AudioCacheUpdater also
 * calls read when no map is registered for its file.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME, registers the map with
 * AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR, echoing
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app748147.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when no such private file exists; the buffer
        // serves readFrom's many small field reads.
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed, and false when the request lacked it; acting on it is left to
        // the receiver.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
