/*
 * Background service that loads, expands and saves a playlist on its IntentService worker thread,
 * one queued intent at a time, and reports each outcome as a local broadcast. LOAD, EXPAND and
 * SAVE intents go through onHandleIntent, which records a PlaylistStatus through setStatus, in a
 * field and in shared preferences, before it calls loadPlaylist or savePlaylist. The static
 * currentPlaylist passes results between actions: a successful LOAD or EXPAND stores its result
 * there, and EXPAND and SAVE read from it. CANCEL is caught in onStartCommand on the main thread
 * so it can flag the running loader or expander. The static readStatus, isLoading, isSaving and
 * isExpanding helpers let other code query the last stored status without a service instance.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272758_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and by static callers; it is set on a successful LOAD or EXPAND, or
     * through setCurrentPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so once it is true, every later LOAD or EXPAND
     * handled by this instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast copy
     * it into their STATUS extra, so it must be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272758_PlaylistManager() {
        super("Audio272758_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness test in loadPlaylist, which only applies when the max
     * age is above zero; without this extra, onHandleIntent would use 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.LOAD", null, context, Audio272758_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on each failure, leaving the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader returns null without a new status, so status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the age compares the file's timestamp with the
            // start of this call.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            long age = now - this.loader.timestamp;
            // Example: with a max age of 86400000 and a timestamp 25 hours old, age is 90000000
            // and the playlist is rejected as STALE; a timestamp later than now gives a negative
            // age and is rejected too.
            if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told only after FRESH is stored, and only about playlists that
            // passed the age test.
            Playlist playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e2) {
            e2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so it can return a value left by an earlier run of the service;
     * Enum.valueOf throws if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast strings start with this prefix; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments end in ERROR_SAVING and an error broadcast before any file work.
     * Status is SAVING while the new loader runs, which makes onDestroy leave that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // PLAYLIST_SAVED is sent only after save returns without an IOException; its FILENAME
            // extra lets receivers match it to their request.
            this.setStatus(PlaylistStatus.SAVED);
            Intent successIntent = new Intent();
            successIntent.setAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            successIntent.addCategory("android.intent.category.DEFAULT");
            successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(successIntent);
        }
        catch (IOException e2) {
            e2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences entry; commit writes before it returns, so a
     * later readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field at call time, so callers set the failure status first; FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent successIntent = new Intent();
        successIntent.setAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.ERROR");
        successIntent.addCategory("android.intent.category.DEFAULT");
        successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(successIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio272758_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio272758_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio272758_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any onStartCommand or onHandleIntent call
        // that broadcasts.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; a pending or running load is marked CANCEL,
        // and a running or pending expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSeconds = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name fails at once with ERROR_LOADING, and no loader is
            // created.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
            // Cancellation wins over the result: even a loaded playlist is dropped here, and the
            // broadcast is an error carrying CANCELLED_LOADING.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The not-loaded broadcast carries whatever status loadPlaylist left, such as STALE or
            // NOT_FOUND.
            if (playlist == null) {
                Intent successIntent = new Intent();
                successIntent.setAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                successIntent.addCategory("android.intent.category.DEFAULT");
                successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
                successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(successIntent);
                return;
            }
            if (playlist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_LOADED");
                successIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast is sent, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.localBroadcastManager.sendBroadcast(successIntent);
            }
            return;
        }
        if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; with
            // none, it fails with ERROR_EXPANDING and sends no ids.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String basePlaylistId = basePlaylist.id;
            Playlist newPlaylist = null;
            // The four ids must name string array resources; each defaults to 0, which is no valid
            // resource id, so callers send all four.
            int filesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
            // A missing FILENAME still passes the empty-string test, so saving can be requested
            // with a null name; savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The expander starts from the base playlist's id and name and takes its
                    // author, artwork, description and image URL before expanding with the four
                    // arrays.
                    this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.author = basePlaylist.author;
                        this.expander.artwork = basePlaylist.artwork;
                        this.expander.description = basePlaylist.description;
                        this.expander.imageUrl = basePlaylist.imageUrl;
                        newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived while expand ran is caught here; the built result is dropped
            // and CANCELLED_EXPANDING is broadcast with the base id.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, basePlaylistId);
                return;
            }
            if (newPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the base playlist, and currentPlaylist switches to the
                // expanded one only after that call.
                AudioService.onPlaylistExpanded(basePlaylist);
                if (newPlaylist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    successIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = newPlaylist;
                    successIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(successIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
                // and then PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding) {
                    this.savePlaylist(newPlaylist, saveFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, basePlaylistId);
            }
            return;
        }
        if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; a null playlist or file name ends in
            // ERROR_SAVING.
            Playlist newPlaylist = currentPlaylist;
            String saveFilename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
            this.savePlaylist(newPlaylist, saveFilename);
            return;
        }
        if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then cancels again any loader or
            // expander that is still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
