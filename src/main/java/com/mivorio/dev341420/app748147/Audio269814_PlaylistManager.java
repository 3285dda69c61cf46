/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand. Each step records a PlaylistStatus both in
 * memory and in SharedPreferences under "STATUS", so the static readStatus and is* helpers can
 * report progress to other components. Loaded or expanded playlists become the static
 * currentPlaylist, which EXPAND reads as its source and SAVE writes out. Results go out as local
 * broadcasts that share the action prefix and carry filename, playlist id or status extras.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269814_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared by every instance of the service. It is replaced after a successful
    * load or expand, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;
   private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
   /**
    * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
    * reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loadTask = null;
   private volatile Playlist.PlaylistExpander expandTask = null;
   private volatile boolean cancelled = false;
   /**
    * In-memory copy of the status; broadcastError and the not-loaded broadcast read this field
    * rather than the stored preference.
    */
   private volatile PlaylistStatus status;

   public Audio269814_PlaylistManager() {
      super("Audio269814_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent that lacks
    * this extra gets one day instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent;
      (intent = new Intent("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.LOAD", null, context, Audio269814_PlaylistManager.class)).putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the loader succeeds and the data is fresh enough. It returns
    * null when the loader is cancelled or has failed (status left unchanged), when the data is
    * stale (STALE), or on an I/O error (NOT_FOUND or ERROR_LOADING).
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.loadTask = new Playlist.PlaylistLoader();
      if(this.loadTask != null) {
         PlaylistStatus failure;
         try {
            // Taken before load, so the age is measured from the moment the request started.
            long now = System.currentTimeMillis();
            this.loadTask.load(this, filename);
            if(this.loadTask.isCancelled() || this.loadTask.hasFailed()) {
               return playlist;
            }

            // A non-positive maximum age accepts a saved playlist of any age.
            long age;
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
            // 90000000 exceeds the limit, so the result is STALE. A timestamp in the future gives
            // a negative age and is also STALE.
            if(maxAgeMillis > 0L && ((age = now - this.loadTask.timestamp) < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loadTask.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return playlist;
   }

   /**
    * Gives UNKNOWN when the preferences or the key are absent; the stored text must be a
    * PlaylistStatus name, as setStatus writes.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences;
      if((preferences = wrapper.getSharedPreferences("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager", 0)) != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Prefix shared by the action and broadcast names used below.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Reuses the loadTask field for the save. A CANCEL during a save therefore marks the saver as
    * cancelled, whereas onDestroy leaves it alone while the status is SAVING. Success broadcasts
    * PLAYLIST_SAVED with the filename; an empty filename, a null playlist or an IOException gives
    * ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
         if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
         }

         this.setStatus(PlaylistStatus.SAVING);
         this.loadTask = new Playlist.PlaylistLoader(playlist);
         if(this.loadTask == null) {
            return;
         }

         try {
            this.loadTask.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(savedIntent);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
   }

   // Keeps the status in memory and persists it so other components can query it.
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager", 0)) != null) {
         SharedPreferences.Editor editor;
         if((editor = preferences.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Sends the current in-memory status, so callers set the failure status first. The filename and
    * playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent;
      (errorIntent = new Intent()).setAction("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current;
      return (current = readStatus(wrapper)) == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current;
      // EXPANDING also counts as saving.
      return (current = readStatus(wrapper)) == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so it has to exist before any intent is
      // handled.
      this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // The loader is not cancelled while a save is in progress, so a pending write can finish.
      if(this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
         this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCEL;
      }

      if(this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
         this.expandTask.cancel();
      }

      super.onDestroy();
   }

   /**
    * Dispatches on the action. Each branch sets an in-progress status first and ends with a
    * broadcast.
    */
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action;
         if("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.LOAD".equals(action = intent.getAction())) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the extra is missing.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
               // instead of PLAYLIST_NOT_LOADED.
               if(this.cancelled || this.loadTask != null && this.loadTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               // The status extra is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
               // loader failed without throwing.
               if(playlist == null) {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                  this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = playlist;
                  loadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.localBroadcastManager.sendBroadcast(loadedIntent);
               }

               return;
            }

            // Reached only for a missing or empty filename.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         // Builds a new playlist from four string-array resources. It keeps the source's id, name,
         // author, artwork, description and image URL.
         if("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source;
            if((source = currentPlaylist) != null) {
               String sourceId = source.id;
               int filesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
               // An empty filename disables saving, but a null filename passes this check, and
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded = null;
               if(!this.cancelled) {
                  if(source != null) {
                     Resources resources;
                     if((resources = this.getResources()) != null) {
                        this.expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                        if(this.expandTask != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander expander = this.expandTask;
                           expander.author = source.author;
                           expander.artwork = source.artwork;
                           expander.description = source.description;
                           expander.imageUrl = source.imageUrl;
                           expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               }

               // Cancellation during expansion wins over a null result, giving CANCELLED_EXPANDING
               // rather than ERROR_EXPANDING.
               if(this.expandTask != null && this.expandTask.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourceId);
                  return;
               }

               if(expanded == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, sourceId);
                  return;
               }

               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the source playlist, and it does so before currentPlaylist
               // is replaced by the expanded one.
               AudioService.onPlaylistExpanded(source);
               if(expanded != null) {
                  Intent expandedIntent;
                  (expandedIntent = new Intent()).setAction("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.localBroadcastManager.sendBroadcast(expandedIntent);
               }

               // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
               // the expanded playlist is what gets written.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, filename);
               }
            } else {
               // EXPAND needs a current playlist from an earlier load, expand or
               // setCurrentPlaylist.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }

            return;
         }

         if("com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME"));
            return;
         }

         "com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.CANCEL".equals(action);
      }

   }

   /**
    * Runs for every start before the intent is queued. The CANCEL intent still goes to super, so
    * it is also queued and later handled.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancellation is handled here because onHandleIntent only runs after the current work finishes.
      if(intent != null && "com.mivorio.dev341420.app748147.Audio269814.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // Never cleared in this class, so any LOAD or EXPAND this instance handles afterwards
         // reports cancellation.
         this.cancelled = true;
         if(this.loadTask != null) {
            this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCEL;
         }

         if(this.expandTask != null) {
            this.expandTask.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
