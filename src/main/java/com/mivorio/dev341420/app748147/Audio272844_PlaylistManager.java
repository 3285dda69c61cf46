/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Every step records a PlaylistStatus both in a field and in a private
 * SharedPreferences entry, so the static getStatus helpers can read progress from other components
 * without holding the service. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD (or setCurrentPlaylist) must come first.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the worker's
 * loader and expander through volatile fields.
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

public class Audio272844_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast send its name, so it must be set before either is reached.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Used by both loading and saving (savePlaylist replaces it), and read from the main thread by
    * onStartCommand and onDestroy while the worker writes it, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   /**
    * Static so it outlives a single service instance between intents; LOAD and EXPAND replace it,
    * and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;


   public Audio272844_PlaylistManager()
   {
      super("Audio272844_PlaylistManager");
   }

   public static String getActionPrefix()
   {
      return "com.mivorio.dev341420.app748147.Audio272844.PlaylistManager.";
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
    * maxAgeMillis > 0, so a file loaded through this intent is accepted however old it is; the
    * one-day default in onHandleIntent applies only when the extra is absent.
    */
   static Intent buildLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio272844_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",filename);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns the playlist only when the loader finishes without cancel or failure and the saved
    * timestamp is within maxAgeMillis; every other path returns null and leaves the reason in
    * status: NOT_FOUND, ERROR_LOADING, STALE, or still LOADING after a cancel or loader failure.
    */
   private Playlist loadPlaylist(String fileName,long maxAgeMillis)
   {
      Playlist ret = null;

      this.loader = new Playlist.PlaylistLoader();

      if (this.loader != null)
      {
         try
         {
            // Taken before load so the age is measured from when this request started, not from
            // when reading finished.
            long thisTime = System.currentTimeMillis();
            this.loader.load(this,fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed())
            {
               long millisecsSinceSaved = thisTime - this.loader.timestamp;

               // Example: maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago gives STALE
               // and a null result; a negative age, meaning a timestamp later than now, also
               // counts as stale.
               if (maxAgeMillis > 0 && (millisecsSinceSaved < 0 || millisecsSinceSaved > maxAgeMillis))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  ret = this.loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(ret);
               }
            }
         }
         catch (FileNotFoundException ex)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return ret;
   }

   /**
    * errorSaving is cleared only after save returns normally, so a null playlist, a null or empty
    * filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast carrying the
    * filename.
    */
   private void savePlaylist(Playlist playlist,String filename)
   {
      boolean errorSaving = true;

      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so during a save onDestroy and CANCEL see this save loader;
         // onDestroy leaves it alone because status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null)
         {
            try
            {
               this.loader.save(this,filename);
               errorSaving = false;
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(intent);

            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
         }
      }
      if (errorSaving)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   /**
    * The field is set first, then the same name is stored with commit, which writes synchronously,
    * so a getStatus call made after this returns reads the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app748147.Audio272844.PlaylistManager",MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name, plus the filename and playlist id only when each is
    * non-null.
    */
   private void broadcastError(String playlistFilename,String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
      if (playlistFilename != null)
         intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", playlistFilename);
      if (playlistId != null)
         intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the preferences file that setStatus writes and returns UNKNOWN when nothing has been
    * stored yet; the stored string must be a PlaylistStatus constant name because valueOf is used.
    */
   static PlaylistStatus getStatus(ContextWrapper ctx)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272844.PlaylistManager",MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = getStatus(ctx);

      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = getStatus(ctx);

      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = getStatus(ctx);

      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained here because every broadcast sent from onHandleIntent and savePlaylist goes
      // through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A pending or running loader is marked CANCEL unless a save is in progress, so stopping the
      // service does not cancel a save.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
      }
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((getActionPrefix()+"action.LOAD").equals(action))
         {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
            // Default of one day, 24*60*60*1000 = 86,400,000 ms, used only when the intent carries
            // no MAX_AGE_MILLISECS extra.
            long maxAgeMillis = 24L * 60 * 60 * 1000;
            maxAgeMillis = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            if (filename != null && !"".equals(filename))
            {
               Playlist pl = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked first, whether it came from the CANCEL flag or from the
               // loader or expander reporting it, so a cancelled request reports CANCELLED_LOADING
               // even if a playlist came back.
               if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (pl != null)
               {
                  if (pl != null)
                  {
                     Intent statusIntent = new Intent();
                     statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     this.currentPlaylist = pl;
                     statusIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                     statusIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                     this.broadcastManager.sendBroadcast(statusIntent);
                  }
               }
               else
               {
                  // Reached on STALE, NOT_FOUND, ERROR_LOADING or a loader failure; the STATUS
                  // extra carries whichever status loadPlaylist left, LOADING for a plain loader
                  // failure.
                  Intent statusIntent = new Intent();
                  statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  statusIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
                  statusIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(statusIntent);
               }
            }
            else
            {
               // A null or empty filename skips loading altogether.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ((getActionPrefix()+"action.EXPAND").equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPl = null;
            String pl_id = null;
            // Expands the playlist left by an earlier LOAD or setCurrentPlaylist; with none, the
            // request ends in ERROR_EXPANDING with no id.
            Playlist plToExpand = this.currentPlaylist;
            if (plToExpand != null)
            {
               pl_id = plToExpand.id;
               // The four extras name string-array resources and default to 0 when absent.
               int files_resid = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",0);
               int titles_resid = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptions_resid = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int track_types_resid = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String expandedPlFilename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
               // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename other
               // than the empty string.
               boolean saveExpandedPlaylist = !"".equals(expandedPlFilename) && intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plToExpand.id);
                  return;
               }
               else if (plToExpand != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // The expander is seeded with the source playlist's id and name, and below
                     // with its image URL, author, artwork and description, so the built playlist
                     // keeps them.
                     this.expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
                     if (this.expander != null)
                     {
                        String[] files = res.getStringArray(files_resid);
                        String[] titles = res.getStringArray(titles_resid);
                        String[] descriptions = res.getStringArray(descriptions_resid);
                        String[] trackTypes = res.getStringArray(track_types_resid);
                        this.expander.imageUrl = plToExpand.imageUrl;
                        this.expander.author = plToExpand.author;
                        this.expander.artwork = plToExpand.artwork;
                        this.expander.description = plToExpand.description;
                        Playlist.PlaylistExpander expanderOutput = this.expander.expand(files, titles, descriptions, trackTypes);
                        expandedPl = expanderOutput.build();
                     }
                  }
               }
               // Checked after expand returns, so a CANCEL arriving mid-expansion reports
               // CANCELLED_EXPANDING instead of EXPANDED.
               if (this.expander != null && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,plToExpand.id);
               }
               else if (expandedPl != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(plToExpand);
                  if (expandedPl != null)
                  {
                     Intent statusIntent = new Intent();
                     statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast is sent, so a receiver
                     // calling getCurrentPlaylist gets the expanded playlist.
                     this.currentPlaylist = expandedPl;
                     statusIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                     this.broadcastManager.sendBroadcast(statusIntent);
                  }
                  // Runs after PLAYLIST_EXPANDED is sent and moves status on to SAVING, then SAVED
                  // or ERROR_SAVING.
                  if (saveExpandedPlaylist)
                  {
                     this.savePlaylist(expandedPl,expandedPlFilename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, pl_id);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ((getActionPrefix()+"action.SAVE").equals(action))
         {
            // Writes currentPlaylist; savePlaylist reports ERROR_SAVING if none is set or the
            // filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(this.currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME"));
         }
         else if ((getActionPrefix()+"action.CANCEL").equals(action))
         {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
    * CANCEL flags running work at once instead of waiting behind it. The intent is still passed to
    * super, so it is queued and later reaches the empty CANCEL branch.
    */
   @Override
   public int onStartCommand(Intent intent,int flags,int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((getActionPrefix()+"action.CANCEL").equals(action))
         {
            this.cancelled = true;
            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
            if (this.expander != null)
            {
               this.expander.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then repeats the cancel checks.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent,flags,startId);
   }
}
