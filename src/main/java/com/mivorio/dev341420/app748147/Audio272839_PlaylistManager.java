/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a named playlist file, SAVE
 * writes the shared current playlist, EXPAND rebuilds the current playlist from four string-array
 * resources and can save the result, and CANCEL is caught earlier in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static status checks can read it from any Context without a service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. The static currentPlaylist
 * links the actions: a successful load or expansion replaces it, and save and expand read it.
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

   /**
    * Intents are handled one at a time in arrival order on a single worker thread, so a SAVE or
    * EXPAND queued after a LOAD sees the playlist that load set.
    */
   public class Audio272839_PlaylistManager extends IntentService {
     public Audio272839_PlaylistManager() {
      super("Audio272839_PlaylistManager");
     }
   
     private static final String PACKAGE_NAME = "com.mivorio.dev341420.app748147";
     private static final String CLASS_NAME_PREFIX = "Audio272839";
   
     /**
      * Yields "com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.", the prefix for every
      * action. Extras use a prefix without the Audio272839 segment, so senders must use these
      * constants.
      */
     public static String getActionPrefix() {
       return PACKAGE_NAME + "." + CLASS_NAME_PREFIX + "." + "PlaylistManager" + ".";
     }
     
     /**
      * Request actions accepted by onHandleIntent; CANCEL is instead matched in onStartCommand
      * against a literal with the same value.
      */
     private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
     private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
     private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
     private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   
     private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
     private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
     private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
     private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
     private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
     private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
     private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
   
     /**
      * Broadcast actions sent through broadcastManager; NOT_LOADED and ERROR carry EXTRA_STATUS
      * with the PlaylistStatus name at the time of sending.
      */
     private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
     private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
     private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
     private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
     private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
   
     /**
      * Read by the LOAD branch; if the extra is absent the limit is 24 hours, and zero or a
      * negative value turns the staleness test off.
      */
     private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
   
     /**
      * Preferences file holding the last status under SHARED_PREFERENCE_STATUS, written by
      * setStatus and read by getStatus.
      */
     private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + "." + CLASS_NAME_PREFIX + ".PlaylistManager";
     private static final String SHARED_PREFERENCE_STATUS = "STATUS";
   
     /**
      * Builds a LOAD request for this service; max age 0 means the file is accepted however old
      * its timestamp is.
      */
     static Intent createLoadIntent(Context context, String filename) {
       Intent intent = new Intent(ACTION_LOAD, null, context, Audio272839_PlaylistManager.class);
       intent.putExtra(EXTRA_FILENAME, filename);
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       return intent;
     }
   
     /**
      * Mirror of the persisted status, used in broadcasts and in onDestroy; volatile because
      * onStartCommand and onDestroy run on the main thread while intents run on the worker.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     /**
      * Set only by a CANCEL request and not reset in this class, so once set it marks later loads
      * and expansions in this instance as cancelled.
      */
     private volatile boolean cancelled = false; 
     /**
      * Static, so it outlives a single service instance and is shared with callers of
      * setCurrentPlaylist and getCurrentPlaylist; SAVE and EXPAND read it, LOAD and EXPAND replace
      * it on success.
      */
     private static Playlist currentPlaylist;
     /**
      * Assigned in onCreate, before any intent is handled; broadcasts stay inside the app's
      * process.
      */
     private android.support.v4.content.LocalBroadcastManager broadcastManager;
     /**
      * Holds the latest loader, whether made to load or to save, so a cancel request reaches the
      * one in progress.
      */
     private volatile Playlist.PlaylistLoader loader;
     private volatile Playlist.PlaylistExpander expander;
   
     /**
      * Returns the playlist only when the load is neither cancelled nor failed and passes the age
      * test; otherwise returns null and, for stale, missing or unreadable files, records STALE,
      * NOT_FOUND or ERROR_LOADING. A cancelled or failed loader leaves the status the caller set.
      */
     private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
       Playlist playlist = null;
       loader = new Playlist.PlaylistLoader();
       if (loader != null) {
         try {
           // The clock is read before loading, so age is measured from the start of the request.
           // Example: with the 24-hour default of 86,400,000 ms, a timestamp 25 hours old gives
           // diff 90,000,000, which exceeds the limit and marks the playlist STALE.
           long now = System.currentTimeMillis();
           loader.load(this, filename);
           if (!loader.isCancelled() && !loader.hasFailed()) {
             long diff = now - loader.timestamp;
             // A positive max age makes older (or future-dated) playlists stale
             if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
             } else {
               playlist = loader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told of the new playlist here, before onHandleIntent checks for
               // cancellation and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
             }
           } 
         } catch (FileNotFoundException e) {
           // FileNotFoundException extends IOException, so it must be caught first to be told
           // apart from other read errors.
           setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
           e.printStackTrace();
           setStatus(PlaylistStatus.ERROR_LOADING);
         } 
       } 
       return playlist;
     }
   
     /**
      * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
      * broadcast; otherwise moves SAVING then SAVED and broadcasts PLAYLIST_SAVED with the
      * filename, or ERROR_SAVING on an IOException.
      */
     private void savePlaylist(Playlist playlist, String filename) {
       if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
       } else {
         setStatus(PlaylistStatus.SAVING);
   
         // Storing the saving loader in the shared field lets a CANCEL reach it too, while
         // onDestroy leaves it alone as long as status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
           try {
             loader.save(this, filename);
             setStatus(PlaylistStatus.SAVED);
             Intent intent = new Intent();
             intent.setAction(ACTION_PLAYLIST_SAVED);
             intent.addCategory(Intent.CATEGORY_DEFAULT);
             intent.putExtra(EXTRA_FILENAME, filename);
             broadcastManager.sendBroadcast(intent);
           } catch (IOException e) {
             e.printStackTrace();
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(filename, null);
           } 
         } 
       }
     } 
   
     static void setCurrentPlaylist(Playlist playlist) {
       currentPlaylist = playlist;
     }
   
     static Playlist getCurrentPlaylist() {
       return currentPlaylist;
     }
   
     /**
      * Defaults to UNKNOWN when nothing has been written; the stored string comes from name() in
      * setStatus, so valueOf maps it back to the same constant.
      */
     static PlaylistStatus getStatus(ContextWrapper context) {
       PlaylistStatus result = PlaylistStatus.UNKNOWN;
       SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
       if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS)) {
         String statusName = sharedPreferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusName);
       }
       return result;
     }
   
     /**
      * commit() writes synchronously, so a getStatus call right after this returns sees the new
      * value.
      */
     private void setStatus(PlaylistStatus s) {
       status = s;
       SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
       if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
           editor.putString(SHARED_PREFERENCE_STATUS, s.name());
           editor.commit();
         }
       }
     } 
   
     /**
      * Sends ACTION_ERROR with the current status name; filename and playlist id are added only
      * when non-null.
      */
     private void broadcastError(String filename, String playlistId) {
       Intent intent = new Intent();
       intent.setAction(ACTION_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_STATUS, status.name());
       if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
       }
       if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       }
       broadcastManager.sendBroadcast(intent);
     } 
   
     /**
      * These checks read the persisted value, so they report the last status written by any
      * instance, not only by a running one.
      */
     static boolean isLoadingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
     }
   
     static boolean isExpanding(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return (status == PlaylistStatus.EXPANDING);
     }
   
     static boolean isSavingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
     }
   
     /**
      * Runs on the worker thread; each branch sets a status before doing work, so the static
      * checks see LOADING, SAVING or EXPANDING while the request runs.
      */
     @Override
     protected void onHandleIntent(final Intent intent) {
       if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
           setStatus(PlaylistStatus.LOADING);
           final String filename = intent.getStringExtra(EXTRA_FILENAME);
           // The 24-hour default applies only when the extra is absent; createLoadIntent always
           // sets 0.
           long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
   
           if (filename == null || "".equals(filename)) {
             setStatus(PlaylistStatus.ERROR_LOADING);
             broadcastError(filename, null);
           } else {
             Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
             // Cancellation is checked after loading and outranks a successful result: the
             // playlist is dropped and currentPlaylist stays as it was.
             if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
             } else {
               if (playlist != null) {
                 if (playlist != null) { 
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   // currentPlaylist is replaced before the broadcast goes out, so receivers
                   // calling getCurrentPlaylist see the new one.
                   currentPlaylist = playlist;
                   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                   broadcastManager.sendBroadcast(broadcastIntent);
                 } 
               } else {
                 // Reached for stale, missing, unreadable or failed loads; the status extra
                 // carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed
                 // without an exception.
                 Intent broadcastIntent = new Intent();
                 broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                 broadcastManager.sendBroadcast(broadcastIntent);
               }
             }
           }
         } else if (ACTION_SAVE.equals(action)) {
           setStatus(PlaylistStatus.SAVING);
   
           String filename = intent.getStringExtra(EXTRA_FILENAME);
           // Saves whatever currentPlaylist holds now; savePlaylist handles a null playlist or
           // filename.
           savePlaylist(currentPlaylist, filename);
         } else if (ACTION_EXPAND.equals(action)) {
           setStatus(PlaylistStatus.EXPANDING);
   
           Playlist expandedPlaylist = null;
           Playlist playlist = currentPlaylist;
           if (playlist == null) {
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, null);
           } else {
             String playlistId = playlist.id;
     
             // Each id must name a string-array resource; a missing extra yields 0, for which
             // getStringArray throws Resources.NotFoundException.
             int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
             int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
             int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
             int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
             String filename = intent.getStringExtra(EXTRA_FILENAME);
             // Saving after expansion needs the boolean extra and a filename that is not empty; a
             // null filename passes this test and savePlaylist then reports ERROR_SAVING.
             boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
               "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
               false
             );
   
             // A CANCEL handled before this point stops the expansion before any resources are
             // read.
             if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
             } else if (playlist != null) {
               Resources resources = getResources();
               if (resources != null) {
                 expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                 if (expander != null) {
                   String[] files = resources.getStringArray(filesResId);
                   String[] titles = resources.getStringArray(titlesResId);
                   String[] descriptions = resources.getStringArray(descriptionsResId);
                   String[] types = resources.getStringArray(trackTypesResId);
                   // The expander starts from the current playlist's id and name and copies its
                   // description, artwork, author and image URL, so only the tracks come from the
                   // resources.
                   expander.description = playlist.description;
                   expander.artwork = playlist.artwork;
                   expander.author = playlist.author;
                   expander.imageUrl = playlist.imageUrl;
                   expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                 }
               }
             }
             // A cancelled expander outranks any result, leaving currentPlaylist unchanged.
             if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
             } else {
               if (expandedPlaylist != null) {
                 setStatus(PlaylistStatus.EXPANDED);
                 AudioService.onPlaylistExpanded(playlist);
                 if (expandedPlaylist != null) { 
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   currentPlaylist = expandedPlaylist;
                   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                   broadcastManager.sendBroadcast(broadcastIntent);
                 }
                 // The save runs after the EXPANDED broadcast and moves the status on to SAVING
                 // and then SAVED or ERROR_SAVING.
                 if (saveAfterExpanding) {
                   savePlaylist(expandedPlaylist, filename);
                 }
               } else {
                 setStatus(PlaylistStatus.ERROR_EXPANDING);
                 broadcastError(null, playlistId);
               }
             }
           }
         } else if (ACTION_CANCEL.equals(action)) {
           // Cancelling is handled in onStartCommand
         }
       }
     }   
   
     @Override
     public void onCreate() {
       super.onCreate();
       broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
     }
   
     /**
      * A loader still running or pending is switched to CANCEL unless status is SAVING, and a
      * running or pending expander is cancelled, before the service is torn down.
      */
     @Override
     public void onDestroy() {
       if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
           if (loader.isRunning() || loader.isPending()) {
             loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
           }
         }
       }
       if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
           expander.cancel();
         }
       }
       super.onDestroy();
     }
   
     /**
      * Runs on the main thread before the intent is queued, so CANCEL takes effect while the
      * worker is still busy with an earlier request; the literal equals ACTION_CANCEL. The intent
      * is still passed on to onHandleIntent, where CANCEL does nothing.
      */
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null && "com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
           loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
         }
         if (expander != null) {
           expander.cancel();
         }
         // stopSelf() ends the service; IntentService then quits its worker looper, so requests
         // still queued are dropped.
         stopSelf();
       }
   
       return super.onStartCommand(intent, flags, startId);
     }
   }
