/*
 * Shows a list of audio tracks, drives a bound AudioService through play, pause, seek, previous
 * and next controls, and persists shuffle and repeat modes in shared preferences. The track list
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Audio272816_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and a refreshed adapter. onStart binds the
 * service and registers three local receivers, and onStop saves the list, unbinds and unregisters
 * them, so every binding and registration lives between those two calls. Track info is fetched
 * when progress dialog 3 is prepared and then shown in dialog 2. Setting a ringtone passes through
 * a write-settings step and a storage-permission step, then hands the track to SetRingtoneService.
 */
package com.mivorio.dev341420.app748147;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio272816 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True when the track list comes from the playlist manager instead of being built in onCreate;
	 * onStop then saves the list and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and onServiceConnected play track 0; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Shared by every instance and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker ();

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean configurationChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu keeps its refresh item, and null again when refreshNeeded
	 * removes it; showRefreshAction and hideRefreshAction check it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * apply it once the item is created; it is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * The activity's own list; it can be swapped for the manager's loaded or expanded list or for
	 * the service's instance when both describe the same list.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is open; saved so the dialog state and load timeout can be chosen after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Non-null while a track info fetch is running; saved so a recreated activity can carry the
	 * request over.
	 */
	AudioItem gettingTrackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info request failed with a code other than -2;
	 * isNewBadHtml compares against it to skip repeating that request.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor and share texts pass
	 * it to AppInfo.getAppName.
	 */
	int defaultIconId = -1;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Values 1 to 3 serve three roles: pendingPermissionType, the request code given to
	 * requestPermissions, and the key onRequestPermissionsResult maps back to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_REQUEST_FILE_SAVE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_FILE_SAVE_ALARM = 3;
	/**
	 * The pending pair holds -1 when nothing is pending; it is set when a permission step starts
	 * and reset once that step is granted, denied or cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text put in the title view; saved across recreation and compared to the no_track string
	 * to decide whether a new title may replace it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Named preferences file holding the shuffle and repeat modes as enum names under the two keys
	 * below.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev341420.app748147.AudioActivity";
	private static final String ENABLE_SHUFFLE_PREF = "PLAYLIST_MODE";
	private static final String ENABLE_REPEAT_PREF = "REPEAT_MODE";
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors are replaced by applyToolbarTheme during onCreate and by onToolbarSwatchReady.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks for null because
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is true once connected; bindRequested is true from bindService until onStop, so
	 * a second bind is not made while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Switches for the context menu entries and the share action; onCreateItemContextMenu and
	 * onCreateOptionsMenu read them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Set by cacheConnection; while it is null, cache actions are sent to AudioCacheService as
	 * startService intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * File name passed to the playlist manager for every load, save and expand request.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio272816_playlist.json";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created during construction, so it posts to the looper of the thread that built the
	 * activity; task callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler ();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once acted on so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Used to build the package: URI that opens this app's page in the write-settings screen.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev341420.app748147";

	/*
	 * Overridden methods.
	 */

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		// Saves the track-info and refresh state that onCreate reads back under the same keys.
		super.onSaveInstanceState (outState);

		// Only stored when a fetch is running; onCreate treats its presence as restoring track
		// info.
		if (gettingTrackInfoItem != null)
			outState.putParcelable ("GettingTrackInfo", gettingTrackInfoItem);

		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view so onPrepareDialog can scroll the
		// recreated dialog back to the same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById (R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		// A spinner request still waiting for its menu item survives recreation under this key.
		outState.putBoolean ("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean ("NeedRefreshAction", refreshNeeded);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		outState.putString ("StatusText", statusText);
	}

	/**
	 * Completes a storage permission request started by requestRingtonePermission; the request
	 * code is the permission type, and on a grant setRingtone runs for the remembered track with
	 * the matching RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
			if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
				setRingtone (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
				setRingtone (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_FILE_SAVE_ALARM:
			if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
				setRingtone (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			break;
		}

		// Cleared for grants, denials and unrelated request codes alike, so a stale track index
		// cannot be reused by a later request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, and either builds the
	 * playlist from resources or asks the playlist manager for it.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Needed before onStart registers the three local receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Audio272816_activity_title);

		// Inflate the music controls ViewStub.

		final ViewStub stub = (ViewStub)findViewById (R.id.music_controls);

		// The stub becomes the music controls layout; NO_ID lets the inflated root keep the id
		// from its own layout, which onToolbarSwatchReady looks up.
		if (stub != null)
		{
			stub.setLayoutResource (R.layout.music_controls);
			stub.setInflatedId (View.NO_ID);

			// A failed inflation hides the stub so no empty area is left.
			if (stub.inflate () == null)
				stub.setVisibility (View.GONE);
		}

		// Get music control buttons.

		if (playButton == null)
			playButton = (ImageButton)findViewById (R.id.play);

		if (playButton != null)
			playButton.setOnClickListener (this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById (R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener (this);

		final ImageButton prev = (ImageButton)findViewById (R.id.prev);

		if (prev != null)
			prev.setOnClickListener (this);

		final ImageButton next = (ImageButton)findViewById (R.id.next);

		if (next != null)
			next.setOnClickListener (this);

		final ImageButton indicatorShuffle = (ImageButton)findViewById (R.id.indicator_shuffle);

		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener (this);

		final ImageButton indicatorRepeat = (ImageButton)findViewById (R.id.indicator_repeat);

		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener (this);

		// Build recycler view.

		recyclerView = (RecyclerView)findViewById (R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so layout passes can skip measuring
		// it.
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		if (defaultIconId == -1)
			defaultIconId = AppInfo.getThemeColor (this);

		// Handle retained instance state.

		boolean restoringTrackInfo;

		// Restores what onSaveInstanceState stored; a missing key yields false, null or 0.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable ("GettingTrackInfo");

			// Restore getting track info state.

			if (gettingTrackInfoItem != null)
				restoringTrackInfo = true;

			// Restore track info dialog text.

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			// Restore the current track display.

			statusText = savedInstanceState.getString ("StatusText");

			// Puts the saved title back into the title view before the service reconnects.
			if (statusText != null)
				setTrackTitle (statusText);

			refreshAnimating = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Handle intent.

		final Intent intent = getIntent ();

		if (intent != null)
		{
			// The AutoPlayTrack extra is consumed later by refreshAdapter or onServiceConnected.
			autoPlayTrackIndex = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", false);
		}

		autoPlayPending = false;

		// Build song list.

		if (!Audio272816_PlaylistManager.isLoadingOrExpanding (this))
		{
			// Expand the track list if needed.

			playlistExpandable = Playlist.isExpandable (this, R.array.Audio272816_track_types, R.array.Audio272816_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The max age is 86400000 ms, which is 24 hours, for a fresh start and 0 when
				// track info is shown or being restored. For example, a restart with dialog 2 open
				// passes 0.
				final long timeoutInMs = (!showingTrackInfo && !restoringTrackInfo)? 86400000L : 0L;
				loadPlaylist (timeoutInMs);
			}
			else
			{
				// Non-expandable lists are built here from the four resource arrays with modes
				// read from preferences, and the adapter is filled at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
				expander.name = "Audio272816/playlist_748147_341420_272816";

				final Playlist.PlaylistExpander resourceExpander = expander.fromResources (this, R.array.Audio272816_track_files, R.array.Audio272816_track_titles,
						R.array.Audio272816_track_descriptions, R.array.Audio272816_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode ();
				resourceExpander.repeatMode = getRepeatMode ();
				resourceExpander.ownerClassName = getClass ().getName ();
				playlist = resourceExpander.build ();

				refreshAdapter ();
			}
		}
		else
		{
			// With the manager busy, flags are recomputed only on a fresh start; after recreation
			// the restored values stand, and PlaylistManagerReceiver supplies the list when the
			// manager finishes.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable (this, R.array.Audio272816_track_types, R.array.Audio272816_track_files);

			// An expansion already running shows the spinner, or records the request if the menu
			// is not built yet.
			if (Audio272816_PlaylistManager.isExpanding (this))
				showRefreshAction ();
		}

		// Handle volume control stream.

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// Load content banner ad if available.

		final LinearLayout contentAdLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdManager.loadContentAd (this, contentAdLayout);

		// Get display rotation.

		final WindowManager windowManager = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay ();

		if (display != null)
			rotation = display.getRotation ();

		// -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
		applyToolbarTheme (-1);
	}

	/**
	 * Called after the write-settings screen closes. The result code is ignored; canWriteSettings
	 * is checked again, and when the permission is now held the pending request moves on to the
	 * storage permission step.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS_PERMISSION:
	        if (canWriteSettings ())
	        {
	        	if (pendingPermissionType != -1 && pendingTrackIndex != -1)
	        		requestRingtonePermission (pendingPermissionType, pendingTrackIndex);
	        }
	        else
	        {
				// Without the setting the pending request is dropped.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
	        }
			break;
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();
		// Stores the list position and playback state before the activity may be stopped.
		savePlaylistState ();
		configurationChanging = false;
	}

	/**
	 * Binds the player service, registers the local receivers, and refreshes the controls from the
	 * service state known so far.
	 */
	@Override
	protected void onStart ()
	{
		super.onStart ();

		streamType = PodcastPreferences.getPlayerType (this);

		// Bind to player service.

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			final Intent startIntent = new Intent ("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
			// Player type 0 is also sent with play requests from this screen.
			startIntent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

			bindService (startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from audio service.

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			filter.addAction ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev341420.app748147.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
		}

		// Register for broadcasts from set ringtone service.

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
		}

		// Register for broadcasts from playlist manager.

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
		}

		// With no service reference yet the controls show the stopped, no-track state;
		// onServiceConnected refreshes them again once bound.
		updatePlaybackUi ();
	}

	/**
	 * Saves the list when needed and releases everything onStart acquired, so a later onStart
	 * starts from a clean state.
	 */
	@Override
	protected void onStop ()
	{
		super.onStop ();

		// Save the playlist.

		if (playlistExpandable && !Audio272816_PlaylistManager.isSavingOrExpanding (this))
			savePlaylist ();

		// Stop cache sync task.

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}

		// Unbind service.

		if (serviceBound || bindRequested)
		{
			unbindService (playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Clean up broadcast receivers.

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking ();

		// Views are dropped so setTrackTitle and updatePlaybackUi look them up again; a null
		// seekBar also ends the progress loop.
		titleView = null;
		seekBar = null;

		// Also clears refreshAnimating, so a spinner request is not carried over the stop.
		hideRefreshAction ();
	}

	/**
	 * Cancels a running info task; the service reference is cleared here and not in onStop.
	 */
	@Override
	protected void onDestroy ()
	{
		// Cancel retrieving track info.

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy ();
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart ();

		// Only manager-built lists are refreshed: an EXPANDED status triggers expandPlaylist and a
		// SAVED status reloads with a 24-hour max age.
		if (playlistExpandable)
		{
			AdManager.refresh ();

			// Update the playlist if necessary.

			final PlaylistStatus status = Audio272816_PlaylistManager.getStatus (this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist ();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long timeoutInMs = 86400000L; // 24 hours.
				loadPlaylist (timeoutInMs);
			}
		}
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog whose preparation starts the
	 * info fetch.
	 */
	@Override
	protected Dialog onCreateDialog (final int id)
	{
		switch (id)
		{
		case 2:
			{
				// Kept in a field because onPrepareDialog fills the same view each time the dialog
				// is shown.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder (this)
						.setTitle (R.string.audio_context_menu_track_info)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
							@Override
							public void onClick (DialogInterface dialog, int which)
							{
								// Both the OK button and cancelling clear the flag, so a closed
								// dialog is not reopened after recreation.
								Audio272816.this.showingTrackInfo = false;
							}})
						.setOnCancelListener (new DialogInterface.OnCancelListener () {
							@Override
							public void onCancel (DialogInterface dialog)
							{
								Audio272816.this.showingTrackInfo = false;
							}})
						.create ();

				return builder;
			}

		case 3:
			{
				// Indeterminate because the fetch reports no progress.
				final ProgressDialog dialog = new ProgressDialog (this);
				dialog.setMessage (getString (R.string.getting_track_info));
				dialog.setIndeterminate (true);

				dialog.setOnCancelListener (new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel (DialogInterface arg0)
					{
						// Cancelling stops the fetch, forgets its item and removes the dialog so
						// its callbacks have nothing left to update.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog (3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog (id);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch for
	 * gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog (final int id, final Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		// Each section below (artist, album, year, stream details, description) shows its heading,
		// rule and text only when the text is non-empty; otherwise all three are GONE.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;

				text = (TextView)trackInfoView.findViewById (R.id.title_text);

				if (text != null)
				{
					// An empty or null title falls back to the track_has_no_title string.
					text.setText (trackInfoTitle != null && trackInfoTitle.length () > 0? trackInfoTitle : getString (R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById (R.id.artist_line);
				text = (TextView)trackInfoView.findViewById (R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);

					if (text != null)
					{
						text.setText (trackInfoArtist);
						text.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById (R.id.album_heading);
				final View albumLine = trackInfoView.findViewById (R.id.album_line);
				text = (TextView)trackInfoView.findViewById (R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);

					if (text != null)
					{
						text.setText (trackInfoAlbum);
						text.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.GONE);
					if (albumLine != null)
						albumLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById (R.id.year_heading);
				final View yearLine = trackInfoView.findViewById (R.id.year_line);
				text = (TextView)trackInfoView.findViewById (R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);

					if (text != null)
					{
						text.setText (trackInfoYear);
						text.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.GONE);
					if (yearLine != null)
						yearLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);

					if (text != null)
					{
						text.setText (trackInfoShoutcast);
						text.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById (R.id.description_line);
				text = (TextView)trackInfoView.findViewById (R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);

					if (text != null)
					{
						text.setText (trackInfoDescription);
						text.setVisibility (View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);

						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog lays out its
							// content; before layout there is no content height to scroll into.
							scrollView.post (new Runnable () {
								@Override
								public void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE);
                    if (text != null)
						text.setVisibility (View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfoItem;

			if (item != null)
			{
				// A live stream is queried unless its URI matches lastBadHtml, in which case the
				// info opens at once with empty metadata. For example, once stream X failed with
				// code 5, the next request for X makes no request and shows only title and
				// description.
				if (item.type.isLiveStream ())
				{
					if (isNewBadHtml (item.uri))
					{
						gettingTrackInfoItem = item;

						final StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener ()
						{
							@Override
							public void onResult (final StreamMetadata metadata)
							{
								showTrackInfo (item, metadata);
							}

							@Override
							public void onError (final String html, final int code)
							{
								// The URL is remembered, not the HTML, and saved across recreation
								// under "LastBad7Html". No answer at all (code -2) is not bad HTML.
								if (code != -2)
									lastBadHtml = item.uri;
							}
						};

						// Execute.

						trackInfoTask = new StreamInfoTask2 (listener);
						trackInfoTask.execute (new String[] { item.uri });
					}
					else
					{
						showTrackInfo (item, StreamMetadata.empty ());
					}
				}
				else
				{
					// File tracks read their tags through a TrackInfoListener; a null result is
					// routed to onError so the progress dialog still closes.
					gettingTrackInfoItem = item;

					final TrackInfoListener listener = new TrackInfoListener () {
						@Override
						public void onTrackInfo (final TrackInfo metadata)
						{
							// A null result means the tags could not be read.
							if (metadata == null)
							{
								onError (item.uri);
								return;
							}

							// Task state is cleared before posting so a cancel arriving meanwhile
							// finds nothing to stop.
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post (new Runnable () {
									public void run ()
									{
										Audio272816.this.removeDialog (3);

										// An empty tag title falls back to the playlist title;
										// stream details are blanked and the scroll resets to the
										// top.
										trackInfoTitle = metadata.title != null && metadata.title.length () > 0? metadata.title : item.title;
										trackInfoAlbum = metadata.album;
										trackInfoArtist = metadata.artist;
										trackInfoYear = metadata.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										Audio272816.this.showDialog (2);
									}
								});
							}
						}

						public void onError (String url)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post (new Runnable () {
									public void run ()
									{
										Audio272816.this.removeDialog (3);
									}
								});
							}
						}
					};

					// Execute.

					if (item.isAsset ())
					{
						trackInfoTask = new AssetInfoTask (listener);

						try
						{
							String file = item.uri;

							final String folder = playlist != null? playlist.folder : null;
							if (folder != null && !"".equals (folder))
								file = folder + "/" + file;

							AssetFileDescriptor descriptor = getAssets ().openFd (file);
							trackInfoTask.execute (new AssetFileDescriptor[] { descriptor });
						}
						catch (IOException e)
						{
							e.printStackTrace ();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post (new Runnable () {
									public void run ()
									{
										removeDialog (3);
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are read by URI through StreamInfoTask.
						trackInfoTask = new StreamInfoTask (listener);
						trackInfoTask.execute (new String [] { item.uri } );
					}
				}
			}
			else
			{
				// With no item left, for example after the fetch was cancelled, the progress
				// dialog is simply removed.
				if (handler != null)
				{
					handler.post (new Runnable () {
						public void run ()
						{
							removeDialog (3);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the options menu; the share and refresh items are kept or removed according to the
	 * flags.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		final MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		final android.view.MenuItem shareAction = menu.findItem (R.id.share);

		// Share stays as an always-visible action with the share icon when enabled; otherwise it
		// is removed.
		if (shareActionEnabled)
		{
			if (shareAction != null)
			{
				shareAction.setShowAsAction (android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null)
				{
					shareAction.setShowAsAction (android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		// The refresh item is kept only for manager-built lists, and a spinner requested before
		// the menu existed is applied now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem (R.id.refresh);

			if (refreshAnimating)
				showRefreshAction ();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		final MenuItem shuffleModeMenuItem = menu.findItem (R.id.shuffle_mode);

		if (shuffleModeMenuItem != null)
		{
			final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu ();

			if (shuffleModeSubMenu != null)
			{
				final Playlist.ShuffleMode mode = getShuffleMode ();
				final int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				final MenuItem menuItem = shuffleModeSubMenu.findItem (id);
				if (menuItem != null)
					menuItem.setChecked (true);
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem (R.id.repeat_mode);

		if (repeatModeMenuItem != null)
		{
			final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu ();

			if (repeatModeSubMenu != null)
			{
				final Playlist.RepeatMode mode = getRepeatMode ();
				int id;

				switch (mode)
				{
				// An unexpected mode checks the Off entry.
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				final MenuItem menuItem = repeatModeSubMenu.findItem (id);
				if (menuItem != null)
					menuItem.setChecked (true);
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * Handles menu choices; those that set handled return true, the rest are also passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId ();

		switch (id)
		{
		// The shuffle choices leave handled false, so the item also reaches the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat choices take effect only once a playlist exists; without one they fall through to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			{
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
				startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
			handled = true;
			break;

		// Saves the list position, then asks the manager to rebuild the list and shows the spinner
		// until PLAYLIST_EXPANDED or an expansion error arrives.
		case R.id.refresh:
			{
				savePlaylistState ();
				expandPlaylist ();

				getAnalyticsEvent ();
				getActivityTitleForAnalytics ();

				handled = true;
			}
			break;

		// Builds the share text from what the service plays; failing that from this list's current
		// track; failing that from the app name.
		case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.hasTrack ())
				{
					final String title = audioService.getNowPlayingText ();

					// A now-playing text equal to no_track is not shared. Title Song with a remote
					// URI gives the listening_to text for Song, then a space and the URI.
					if (title != null && title.length () > 0 && !title.equals (getString (R.string.no_track)))
						text = getString (R.string.listening_to, title);

					final AudioItem currentItem = audioService.getCurrentItem ();

					if (currentItem != null)
					{
						if (currentItem.isRemote ())
						{
							if (text.length () > 0)
								text += " ";

							text += currentItem.uri;
						}
					}
				}
				else
				{
					final int currentIndex = playlist != null? playlist.getCurrentIndex () : -1;

					if (currentIndex != -1)
					{
						final AudioItem currentItem = playlist.getCurrentItem ();
						text = buildShareText (currentItem);
					}
				}

				if (text.length () == 0)
					text = getString (R.string.listening_to, AppInfo.getAppName (this, defaultIconId));

				final Intent sendIntent = new Intent (Intent.ACTION_SEND);
				sendIntent.setType ("text/plain");
				sendIntent.putExtra (Intent.EXTRA_TEXT, text);
				startActivity (sendIntent);

				handled = true;
			}
			break;
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected (item);
	}

	/**
	 * The item id is the track position and the group id selects the action; unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		final int itemId = item.getItemId ();

		// An item without its own id is not one of the track actions.
		if (itemId == -1)
			return super.onContextItemSelected (item);

		final int groupId = item.getGroupId ();

		// Track info.

		if (groupId == 6)
		{
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem (itemId);

				if (track != null)
				{
					track.type.isLiveStream ();
					gettingTrackInfoItem = track;
					showDialog (3);
				}
			}

			return true;
		}

		switch (groupId)
		{
		// Ringtone, notification and alarm share one path: write-settings permission first where
		// required, then the storage permission, then setRingtone.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings ())
					requestRingtonePermission (PERMISSION_REQUEST_FILE_SAVE_RINGTONE, itemId);
				else
					requestWriteSettingsPermission (PERMISSION_REQUEST_FILE_SAVE_RINGTONE, itemId);

				return true;
			}
			break;

		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings ())
					requestRingtonePermission (PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, itemId);
				else
					requestWriteSettingsPermission (PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, itemId);

				return true;
			}
			break;

		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings ())
					requestRingtonePermission (PERMISSION_REQUEST_FILE_SAVE_ALARM, itemId);
				else
					requestWriteSettingsPermission (PERMISSION_REQUEST_FILE_SAVE_ALARM, itemId);

				return true;
			}
			break;

		case 4:
			if (shareMenuEnabled)
			{
				Intent sendIntent = null;

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem (itemId);

					if (track != null)
					{
						final String text = buildShareText (track);
						final String shareText = text.length () == 0? getString (R.string.listening_to, AppInfo.getAppName (this, defaultIconId)) : text;

						sendIntent = new Intent (Intent.ACTION_SEND);
						sendIntent.setType ("text/plain");
						sendIntent.putExtra (Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}

				if (sendIntent != null)
				{
					startActivity (sendIntent);
					return true;
				}
			}
			// A disabled entry or an action that cannot run breaks out and still returns true, so
			// the item is consumed.
			break;

		// Download-and-play: the play request is wrapped in a PendingIntent that the cache service
		// fires when the download completes.
		case 11:
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem (itemId);

				if (track != null && track.isCacheable () && !track.type.isLiveStream ())
				{
					// Each PendingIntent gets a fresh request code; with flag 0, a matching
					// earlier one would otherwise be returned with its old extras.
					final int requestCode = IdGenerator.nextId ();
					final String title = track.title;

					final Intent playIntent = new Intent ("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", itemId);
					playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

					if (playlist != null)
						playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);

					playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272816_PlaylistManager.getActionPrefix ());

					if (title != null && !title.isEmpty ())
						playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.TITLE", title);

					final Intent loadIntent = Audio272816_PlaylistManager.newLoadIntent (this, PLAYLIST_FILE_NAME);
					// A load request for the saved playlist file travels with the play request as
					// a PendingIntent.
					playIntent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.nextId (), loadIntent, 0));

					final PendingIntent playPendingIntent = PendingIntent.getService (this, requestCode, playIntent, 0);

					if (playPendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload (track.uri, false, true, playPendingIntent);
						}
						else
						{
							final Intent downloadIntent = new Intent ("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							downloadIntent.putExtra ("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
							downloadIntent.putExtra ("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
							downloadIntent.putExtra ("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService (downloadIntent);
						}

						getAnalyticsEvent ();
						getActivityTitleForAnalytics ();
						return true;
					}

					Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
					return true;
				}
			}
			break;

		// Download only: the same two paths as above without autoplay.
		case 12:
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem (itemId);

				if (track != null && track.isCacheable () && !track.type.isLiveStream ())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile (track.uri);
						return true;
					}

					final Intent downloadIntent = new Intent ("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
					downloadIntent.putExtra ("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
					downloadIntent.putExtra ("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
					startService (downloadIntent);
					return true;
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the item falls through and is
		// consumed.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem track = playlist.getItem (itemId);

				if (track != null)
				{
					audioCacheService.cancelDownload (track.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			playTrack (itemId);

			getAnalyticsEvent ();
			getActivityTitleForAnalytics ();
			return true;

		// Pause and stop apply only when the service plays this list and the chosen track is its
		// current one.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume (false);
				startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
				return true;
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume (false);
				startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				return true;
			}
			break;

		// Restart from the beginning: the current track of this list seeks to 0 in the service,
		// and the saved cache progress of the track is reset to 0 either way when the cache
		// service is bound.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean updated = false;

				if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume (false);
					audioService.seekTo (0);

					if (audioCacheService != null)
						audioCacheService.setProgress2 (playlist.getUri (itemId), 0);

					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2 (playlist.getUri (itemId), 0);
					updated = true;
				}

				// The list is redrawn so the rows show the reset progress.
				if (updated)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter ();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file through the bound service, or through a DELETE intent when
		// unbound.
		case 19:
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem (itemId);

				if (track != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache (track.uri);
						return true;
					}

					final Intent deleteIntent = new Intent ("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
					deleteIntent.putExtra ("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
					startService (deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected (item);
		}

		return true;
	}

	/*
	 * Protected methods,
	 */

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	/**
	 * A buttonColor of -1 means no swatch color; the control bar background then stays as is, and
	 * the text color is still passed to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady (int buttonColor, int normalTextColor)
	{
		if (buttonColor != -1)
		{
			toolbarColor = buttonColor;

			final LinearLayout musicControls = (LinearLayout)findViewById (R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor (toolbarColor);
		}

		applyToolbarTheme (normalTextColor);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return sharedHelper.isReachable (this, "material");
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Audio272816_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();

		final LinearLayout layoutContent = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdManager.loadContentAd (this, layoutContent);
	}

	/*
	 * Interface PlaylistAdapter.ItemClickListener.
	 */

	@Override
	public final void onItemClick (int position)
	{
		// Negative positions, such as the no-position value RecyclerView reports, are ignored.
		if (position < 0)
			return;

		playTrack (position);

		getAnalyticsEvent ();
		getActivityTitleForAnalytics ();
	}

	/*
	 * Interface PlaylistAdapter.ContextMenuListener.
	 */

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position)
	{
		// The track position becomes each entry's item id and the group id identifies the action,
		// matching onContextItemSelected.
		if (playlist != null && playlist.isValidIndex (position))
		{
			final AudioItem item = playlist.getItem (position);

			if (item != null)
			{
				menu.setHeaderTitle (item.title);
				menu.add (6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices isPhone accepts.
			if (ringtoneMenuEnabled && isPhone ())
				menu.add (1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add (4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/*
	 * Interface View.OnClickListener.
	 */

	@Override
	public void onClick (View view)
	{
		// Buttons act only through the service when it is bound; prev and next fall back to moving
		// the local list.
		if (view == null)
			return;

		final int id = view.getId ();

		if (id == R.id.play)
		{
			// Hands this list to the service and plays its current index, or index 0 when no list
			// exists.
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.startPosition = 0;

				final Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				final int trackIndex = playlist != null? playlist.getCurrentIndex () : 0;
				intent.putExtra ("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
				intent.putExtra ("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				startService (intent);

				getAnalyticsEvent ();
				getActivityTitleForAnalytics ();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
				startService (pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list it moves to the previous track; otherwise only the
			// local current index moves and the rows are redrawn, without playback.
			if (isPlayingCurrentPlaylist ())
			{
				final Intent prevIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
				startService (prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous ();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();

				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else
			{
				Toast.makeText (Audio272816.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist ())
			{
				final Intent nextIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
				startService (nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance (Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();

				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else
			{
				Toast.makeText (Audio272816.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes and shows a toast.
			final Playlist.ShuffleMode mode = getShuffleMode ();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			else
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			final Playlist.RepeatMode mode = getRepeatMode ();

			switch (mode)
			{
			case OFF:
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Private methods.
	 */

	private void updatePlaybackUi ()
	{
		// Looks the seek bar up again on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById (R.id.seekbar);

		if (seekBar != null)
		{
			// Only a service playing this list drives the controls; in any other state everything
			// is reset to the stopped, no-track display.
			if (audioService != null && isPlayingCurrentPlaylist ())
			{
				seekBar.setEnabled (true);

				if (audioService.hasTrack ())
				{
					// The seek bar maximum is the service duration, so progress values are in the
					// same unit as getPosition.
					seekBar.setMax (audioService.getDuration ());

					// A title is taken from the service only when none is shown yet or the
					// no_track text is shown.
					if (titleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
						setTrackTitle (audioService.getNowPlayingText ());

					int position = audioService.getPosition ();

					// -1 marks an unknown position and is displayed as 0 and 0:00.
					if (position != -1)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.format (position));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}

					position = audioService.getDuration ();

					if (position != -1)
						setTotalTime (TimeFormatter.format (position));
					else
						setTotalTime ("0:00");

					// Starts the once-per-second progress loop, which keeps rescheduling itself
					// while the service plays.
					if (audioService.isPlaying ())
						seekBar.postDelayed (progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress (0);
				}

				// Only drags made by the user seek, and only while the service plays this list;
				// programmatic progress updates are ignored.
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
					@Override
					public void onStopTrackingTouch (SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist ())
								audioService.seekTo (progress);

							setCurrentTime (TimeFormatter.format (progress));
						}
					}});

				updatePlayPauseButtons (audioService.isPlaying ());
			}
			else
			{
				seekBar.setEnabled (false);
				seekBar.setProgress (0);

				updatePlayPauseButtons (false);

				setCurrentTime ("0:00");
				setTotalTime ("0:00");
				setTrackTitle (getString (R.string.no_track));

				stopBlinking ();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();

				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
		}
	}

	private void setTrackTitle (String text)
	{
		// Stored so the text survives recreation and can be compared with no_track.
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById (R.id.track_title);

		if (titleView != null)
			titleView.setText (text);
	}

	private void setCurrentTime (String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById (R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText (text);
	}

	private void setTotalTime (String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById (R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText (text);
	}

	private void savePlaylist ()
	{
		// The manager takes the list from setCurrentPlaylist, so it must be set before the SAVE
		// intent is started.
		final Intent saveIntent = new Intent ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.action.SAVE", null, this, Audio272816_PlaylistManager.class);
		saveIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio272816_PlaylistManager.setCurrentPlaylist (playlist);
		startService (saveIntent);
	}

	private boolean isPlayingCurrentPlaylist ()
	{
		// Compares lists with isSameAs rather than by reference, so a copy describing the same
		// list also counts.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs (audioService.getPlaylist ());
	}

	private void updatePlayPauseButtons (boolean playing)
	{
		// Exactly one of the two buttons is visible; pause shows only while playing this list.
		boolean enablePause = playing && isPlayingCurrentPlaylist ();

		if (playButton == null)
			playButton = (ImageButton)findViewById (R.id.play);

		if (playButton != null)
		{
			if (enablePause)
				playButton.setVisibility (View.GONE);
			else
				playButton.setVisibility (View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById (R.id.pause);

		if (pauseButton != null)
		{
			if (enablePause)
				pauseButton.setVisibility (View.VISIBLE);
			else
				pauseButton.setVisibility (View.GONE);
		}
	}

	/**
	 * Each tick of BlinkTimer flips the current-time view between visible and invisible; it runs
	 * while paused and stopBlinking makes the view visible again.
	 */
	final private BlinkTimer blinkHandler = new BlinkTimer (new Runnable () {
		public void run ()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void stopBlinking ()
	{
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop ();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	private static String getAnalyticsEvent ()
	{
		// Returns audio_event.
		String event = "Audio";
		event = event.toLowerCase ();
		event = event + "_event";
		return event;
	}

	private void expandPlaylist ()
	{
		// Seeds the manager with an empty list carrying name, source, modes and owner class, then
		// asks it to fill the list from the four resource arrays and save the result to the
		// playlist file.
		final Intent expandIntent = new Intent ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio272816_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
		expander.name = "Audio272816/playlist_748147_341420_272816";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode ();
		expander.repeatMode = getRepeatMode ();
		expander.ownerClassName = getClass ().getName ();

		Audio272816_PlaylistManager.setCurrentPlaylist (expander.build ());

		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272816_track_files);
		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272816_track_titles);
		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272816_track_descriptions);
		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272816_track_types);

		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (expandIntent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
		// arrives.
		showRefreshAction ();
	}

	private void loadPlaylist (long maxAgeMilliSecs)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		final Intent loadIntent = new Intent ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.action.LOAD", null, this, Audio272816_PlaylistManager.class);
		loadIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService (loadIntent);
	}

	private void savePlaylistState ()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; when no row is fully visible, -1 is stored as
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();

			if (listIndex == -1)
				listIndex = 0;

			// Activity-private preferences, separate from getPrefs; refreshAdapter reads listIndex
			// back to scroll the list.
			final SharedPreferences prefs = getPreferences (0);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit ();

				if (editor != null)
				{
					editor.putInt ("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString ("playerState", playlist.playbackState.name ());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}

					editor.commit ();
				}
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs ()
	{
		return getSharedPreferences (PREFS_NAME, 0);
	}

	/**
	 * Applies the mode to the local list and the service's list, updates the indicator, stores the
	 * mode name and shows the message when one is given.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle ();
		}

		Playlist servicePlaylist = audioService != null? audioService.getPlaylist () : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local one; when
			// the orders already match, the shuffle just done locally is not repeated.
			boolean newPlaylist = playlist != null? !servicePlaylist.hasSameOrder (playlist) : true;

			if (mode == Playlist.ShuffleMode.SHUFFLE && newPlaylist)
				servicePlaylist.shuffle ();
		}

		updateShuffleIndicator (mode);

		SharedPreferences prefs = getPrefs ();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();

			if (editor != null)
			{
				editor.putString (ENABLE_SHUFFLE_PREF, mode.name ());
				editor.commit ();
			}
		}

		if (message != null && message.length () > 0)
			showToast (message);
	}

	private Playlist.ShuffleMode getShuffleMode ()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs ();

		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf (prefs.getString (ENABLE_SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name ()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode ();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById (R.id.indicator_shuffle);

		if (indicator != null)
		{
			int color;

			switch (mode)
			{
			// Sequential shows the accent color and shuffle the normal color; shuffle keeps the
			// current image.
			case SEQUENTIAL:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter (color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		// The service and the local list both get the mode, so playback and the next saved list
		// agree.
		if (audioService != null)
			audioService.setRepeatMode (mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator (mode);

		SharedPreferences prefs = getPrefs ();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();

			if (editor != null)
			{
				editor.putString (ENABLE_REPEAT_PREF, mode.name ());
				editor.commit ();
			}
		}

		if (message != null && message.length () > 0)
			showToast (message);
	}

	private Playlist.RepeatMode getRepeatMode ()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs ();

		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf (prefs.getString (ENABLE_REPEAT_PREF, Playlist.RepeatMode.OFF.name ()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode ();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private void updateRepeatIndicator (Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById (R.id.indicator_repeat);

		if (indicator != null)
		{
			int color;

			switch (mode)
			{
			// OFF uses the accent color; ONE_TRACK and ALL_TRACKS use the normal color, with
			// ONE_TRACK showing its own icon.
			case OFF:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter (ThemeUtils.getAttrColor (this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				indicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter (color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast (String message)
	{
		if (message != null && message.length () > 0)
		{
			if (toast == null)
				toast = Toast.makeText (Audio272816.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}
		}
	}

	private boolean isNewBadHtml (String url)
	{
		// True for a non-null URL that differs from the last failed one; a null URL yields false.
		return url != null && !url.equals (lastBadHtml);
	}

	/**
	 * With -1 the normal color comes from the toolbar theme's primary color when the theme
	 * attribute exists, otherwise the current normalColor stays.
	 */
	private void applyToolbarTheme (int buttonColor)
	{
		if (buttonColor == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				buttonColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, toolbarTheme));
				normalColor = buttonColor;
			}
		}
		else
		{
			normalColor = buttonColor;
		}

		accentColor = normalColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);

		// The accent is the themed secondary color, with normalColor passed as its fallback.
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemedContext (this, toolbarTheme), normalColor);

		// Transport buttons and time texts get the normal color and the two mode indicators get
		// the accent color.
		final ImageView play = (ImageView)findViewById (R.id.play);

		if (play != null)
			play.setColorFilter (normalColor, PorterDuff.Mode.SRC_IN);

		final ImageView pause = (ImageView)findViewById (R.id.pause);

		if (pause != null)
			pause.setColorFilter (normalColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView)findViewById (R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor (normalColor);

		final TextView timeCurrent = (TextView)findViewById (R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setTextColor (normalColor);

		final ImageView prev = (ImageView)findViewById (R.id.prev);

		if (prev != null)
			prev.setColorFilter (normalColor, PorterDuff.Mode.SRC_IN);

		final ImageView next = (ImageView)findViewById (R.id.next);

		if (next != null)
			next.setColorFilter (normalColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffle = (ImageView)findViewById (R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeat = (ImageView)findViewById (R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);

		final TextView timeTotal = (TextView)findViewById (R.id.time_total);

		if (timeTotal != null)
			timeTotal.setTextColor (normalColor);
	}

	private boolean canWriteSettings ()
	{
		boolean result = true;

		// Before API 23 the write-settings check does not exist, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite (this);

		return result;
	}

	private boolean isPhone ()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is counted as a phone; only a reported PHONE_TYPE_NONE rules
		// it out.
		return telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult continues the request afterwards.
	 */
	private void requestWriteSettingsPermission (int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener () {
			public void onClick (android.content.DialogInterface dialog, int which)
			{
				switch (which)
				{
				case android.content.DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData (Uri.parse ("package:" + PACKAGE_NAME));
						startActivityForResult (intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					}
					break;

				// Any other button, including negative, drops the pending request.
				default:
				case android.content.DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
			public void onCancel (DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog (getString (R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks the storage permission; when it is missing it asks with a rationale dialog or
	 * directly, using the permission type as the request code; when it is already granted it sets
	 * the sound at once.
	 */
	private void requestRingtonePermission (int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener () {
					public void onClick (android.content.DialogInterface dialog, int which)
					{
						switch (which)
						{
						case android.content.DialogInterface.BUTTON_POSITIVE:
							// Uses the pending field because the dialog may outlive the method's
							// arguments.
							ActivityCompat.requestPermissions (Audio272816.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						default:
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
					public void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog (getString (R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
			case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
				setRingtone (trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
				setRingtone (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_FILE_SAVE_ALARM:
				setRingtone (trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The request finished here, so the pending pair is cleared.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index; live streams and, on
	 * non-phone devices, the ringtone type are rejected with a toast.
	 */
	private void setRingtone (int trackIndex, int ringtoneType)
	{
		if ("mounted".equals (Environment.getExternalStorageState ()))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex (trackIndex)? playlist.getItem (trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream ())
					{
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
						return;
					}

					if (!isPhone () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type.
					final Intent intent = new Intent (this, SetRingtoneService.class);
					intent.putExtra ("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra ("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService (intent);
					return;
				}

				Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
				return;
			}

			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			return;
		}

		Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
	}

	private String getRingtoneTypeName (int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used by this screen are accepted.
			throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
		}

		return getString (resId);
	}

	private void showConfirmDialog (String message,
									android.content.DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (this);

		// Both buttons share the listener, which tells them apart by the which argument.
		builder
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, listener)
			.setNegativeButton (android.R.string.cancel, listener)
			.setOnCancelListener (cancelListener).create ().show ();
	}

	/**
	 * Examples: title Song with artist A and year 1999 gives Song (A, 1999); with only album B it
	 * gives Song (B); with only year 1999 it gives Song (1999).
	 */
	private String buildShareText (AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length () > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length () > 0;
				final boolean hasAlbum = album != null && album.length () > 0;
				final boolean hasYear = year != null && year.length () > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details = details + artist;

						if (hasAlbum)
							details = details + ", " + album;

						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;

						if (hasYear)
							details = details + ", " + year;
					}

					title = details + ")";
				}

				// Remote tracks add a space and their URI; a track without a title shares its URI
				// alone.
				text = item.isRemote ()? (title.length () > 0? title + " " : title) + item.uri : title;
			}
			else
			{
				final String url = item.uri;

				if (url != null && url.length () > 0)
					text = item.uri;
			}
		}

		// Wrapped in the listening_to string; an empty text is returned as is.
		return text.length () > 0? getString (R.string.listening_to, text) : "";
	}

	/**
	 * Fills the dialog fields for a live stream; stream metadata has no artist, album or year, so
	 * those are blanked.
	 */
	private void fillTrackInfo (AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;

		// The empty metadata instance is compared by identity and produces only the title and
		// description.
		if (metadata != null && metadata != StreamMetadata.empty ())
		{
			final String separator = System.getProperty ("line.separator");

			// A non-empty song title is added after a blank line, for example the station name, a
			// blank line, then the current song.
			trackInfoTitle = metadata.getSongTitle ().length () > 0? item.title + separator + separator + metadata.getSongTitle () : item.title;

			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate.
			shoutcastInfo = new StringBuilder ()
					.append (getString (metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline)).append (separator)
					.append (getString (R.string.metadata_current_listeners, Integer.valueOf (metadata.currentListeners), Integer.valueOf (metadata.uniqueListeners))).append (separator)
					.append (getString (R.string.metadata_peak_listeners, Integer.valueOf (metadata.peakListeners))).append (separator)
					.append (getString (R.string.metadata_max_listeners, Integer.valueOf (metadata.maxListeners))).append (separator)
					.append (getString (R.string.metadata_bitrate, Integer.valueOf (metadata.bitrate))).toString ();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
	{
		// Cleared before posting so a cancel arriving meanwhile finds nothing to stop.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post (new Runnable () {
				@Override
				public void run ()
				{
					Audio272816.this.removeDialog (3);
					fillTrackInfo (item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio272816.this.showDialog (2);
					isNewBadHtml (item.uri);
				}
			});
		}
	}

	private boolean isCachedFileValid (String path)
	{
		// The cache file name is mapped to a path by the cache service, and the file must exist
		// there.
		return audioCacheService != null && path != null && path.length () > 0 && new File (audioCacheService.getPath (path)).exists ();
	}

	/**
	 * Sets the local current index even when nothing can play, then plays only when the adapter
	 * has a row at that index and the service is known.
	 */
	private void playTrack (int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex (trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();

		if ((adapter != null? (AudioItem)adapter.getItem (trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume (false);

			final Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			intent.putExtra ("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
			startService (intent);

			// Dropped so setTrackTitle looks the view up again.
			titleView = null;

			// When the connection was lost, the same play intent is used to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi ();
		}
	}

	/**
	 * Hands a new list to the service, keeping its current track and playback state where the
	 * service already plays the same list.
	 */
	private void mergeServicePlaylist (Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist ();

			if (servicePlaylist != null)
			{
				Playlist.checkState ();

				if (!servicePlaylist.isIdenticalTo ((Object)playlist))
				{
					// A service playing a different list is left untouched.
					if (!servicePlaylist.isSameAs (newPlaylist))
						return;

					// Find the service's current track in the new playlist.

					int currentTrackIndex = servicePlaylist.getCurrentIndex ();

					// The service's own index is kept while it still points to the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by URI. For example, a track at index 4 of the old list and
					// index 2 of the new one yields 2.
					if (currentTrackIndex == -1 || !AudioItem.areSame (servicePlaylist.getItem (currentTrackIndex), audioService.getCurrentItem ()))
					{
						final AudioItem serviceTrack = audioService.getCurrentItem ();

						if (serviceTrack != null)
						{
							currentTrackIndex = newPlaylist.indexOf (serviceTrack);

							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri (serviceTrack.uri);
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex (currentTrackIndex))
						newPlaylist.setCurrentIndex (currentTrackIndex);
				}

				// The new list takes over the service's playback state before the service adopts
				// it.
				newPlaylist.playbackState = audioService.getState ();
			}

			audioService.setPlaylist (newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates or updates the adapter, restores the saved scroll position, and performs any pending
	 * autoplay once both the list and the service exist.
	 */
	private void refreshAdapter ()
	{
		if (recyclerView == null)
			return;

		// Update the recycler adapter.

		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio272816));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();

			if (adapter != null)
				adapter.setPlaylist (playlist);
		}

		// Restore list position.

		final SharedPreferences prefs = getPreferences (0);

		if (prefs != null)
		{
			int listIndex = prefs.getInt ("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition (listIndex);
		}

		// Maybe autoplay.

		if (playlist != null && audioService != null)
		{
			// An explicit index plays only when the service is stopped or is paused on another
			// list, and it is then cleared either way.
			if (autoPlayTrackIndex >= 0)
			{
				// Play the requested track.

				final boolean samePlaylist = playlist.isSameAs (audioService.getPlaylist ());

				if (audioService.isStopped () || (audioService.isPaused () && !samePlaylist))
					playTrack (autoPlayTrackIndex);

				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				final boolean samePlaylist = playlist.isSameAs (audioService.getPlaylist ());

				if (audioService.isStopped () || (audioService.isPaused () && !samePlaylist))
					playTrack (0);
			}
			else
			{
				// Nothing is pending, so the flag reset below is skipped.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void showRefreshAction ()
	{
		// Without the menu item the request is recorded, and onCreateOptionsMenu applies it later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void hideRefreshAction ()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, (View) null);

		refreshAnimating = false;
	}

	/*
	 * Nested class: PlaylistManagerReceiver.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from the playlist manager: a loaded or expanded list replaces the
		 * current one, a missing saved list triggers expansion, and expansion errors end the
		 * spinner.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// Worked out before the list is replaced: true when the service has no list or
				// plays the same list the activity had.
				boolean mustRepairService = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));

				// Get repeat and shuffle mode from settings.

				final Playlist.RepeatMode repeatMode = getRepeatMode ();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode ();

				// Get loaded playlist.

				final Playlist loadedPlaylist = Audio272816_PlaylistManager.getCurrentPlaylist ();

				// Set the current playlist to the loaded one.

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply repeat and shuffle modes.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge current with service playlist if necessary.

					mergeServicePlaylist (playlist);

					refreshAdapter ();

					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					// The loaded list is saved again under the current file name.
					savePlaylist ();

					if (mustRepairService)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi ();

					// Maybe restart blink timer.

					if (audioService != null && isPlayingCurrentPlaylist ())
					{
						if (audioService.getState () == AudioService.PlaybackState.Paused)
						{
							if (blinkHandler != null)
								blinkHandler.start ();
						}
					}
				}
			}
			else if ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// With no loaded list the manager is asked to build one from resources.
				expandPlaylist ();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// Same handling as a load, except that no save is requested here because the
				// expand request already asked for saving after expanding.
				boolean mustRepairService = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));

				// Get repeat and shuffle mode from settings.

				final Playlist.RepeatMode repeatMode = getRepeatMode ();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode ();

				// Get expanded playlist.

				final Playlist loadedPlaylist = Audio272816_PlaylistManager.getCurrentPlaylist ();

				// Set the current playlist to the expanded one.

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply repeat and shuffle modes.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge current with service playlist if necessary.

					mergeServicePlaylist (playlist);

					refreshAdapter ();

					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					if (mustRepairService)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction ();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
			{
				// Ignore.
			}
			else if ("com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.broadcast.ERROR".equals (action))
			{
				String status = intent.getStringExtra ("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for a status name it does not know; only expansion errors
					// change the UI.
					PlaylistStatus s = PlaylistStatus.valueOf (status);

					switch (s)
					{
					case ERROR_SAVING:
						// Ignore.
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction ();
						break;
					}
				}
			}
		}
	}

	/*
	 * Nested class: SetRingtoneReceiver.
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals (action))
				"com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals (action);
		}
	}

	/*
	 * Nested class: AudioServiceReceiver.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors AudioService broadcasts into the controls; every action is ignored unless the
		 * service plays this list.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			// Ignore broadcasts unless the service plays this playlist.

			if (!isPlayingCurrentPlaylist ())
				return;

			// State changed.

			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals (action))
			{
				String state = intent.getStringExtra ("com.mivorio.dev341420.app748147.extra.STATE");
				intent.getIntExtra ("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

				// Update button and text views based on state.

				switch (AudioService.PlaybackState.valueOf (state))
				{
				case Stopped:
					{
						// Reset the track time display.

						if (seekBar == null)
							seekBar = (SeekBar)findViewById (R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress (0);

						setCurrentTime ("0:00");

						updatePlayPauseButtons (false);

						stopBlinking ();

						// The title is blanked on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
							setTrackTitle ("");
					}
					break;

				// The pause button appears as soon as preparation starts, before audio plays.
				case Preparing:
					// Update the track title.

					if (audioService != null)
						setTrackTitle (audioService.getNowPlayingText ());

					// Set the play icon to the pause icon.

					updatePlayPauseButtons (true);

					stopBlinking ();

					if (seekBar != null)
						seekBar.setProgress (0);

					setCurrentTime ("0:00");
					break;

				case Playing:
					// The full refresh also restarts the progress loop.
					updatePlaybackUi ();

					// Set the play icon to the pause icon.

					updatePlayPauseButtons (true);

					stopBlinking ();
					break;

				case Paused:
					{
						// Set the play icon on the pause button.

						updatePlayPauseButtons (false);

						// Set the timer to blinking

						if (blinkHandler != null)
							blinkHandler.start ();
					}
					break;

				default:
					break;
				}

				// Ensure the highlighted track is up to date.

				RecyclerView.Adapter adapter = recyclerView.getAdapter ();

				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}

			// Update the track time.

			else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int progress = intent.getIntExtra ("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
					seekBar.setProgress (progress);
					setCurrentTime (TimeFormatter.format (progress));
				}
			}

			// Update the track title.

			else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String text = intent.getStringExtra ("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty text arriving while stopped blanks the
				// title unless it shows no_track.
				if (text == null || text.length () == 0)
				{
					text = getString (R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
							text = "";
				}

				setTrackTitle (text);
			}

			else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals (action))
			{
			}

			else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals (action))
			{
				String messageStr = intent.getStringExtra ("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");

				if (messageStr != null)
					setTrackTitle (messageStr);
			}
		}
	}

	/*
	 * Nested class: AudioCacheServiceReceiver.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/*
	 * Runnable that updates the seek bar and track time while playing.
	 */

	private Runnable progressRunnable = new Runnable () {
		// Runs once a second while playing; it stops rescheduling when the service stops playing,
		// and exits when the service or seek bar is gone, which after onStop ends the loop.
		@Override
		public void run ()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getPosition ();

			if (position != -1)
			{
				seekBar.setProgress (position);
				setCurrentTime (TimeFormatter.format (position));
			}
			else
			{
				// A position of -1 is given to the seek bar, which clamps it to its minimum, while
				// the time shows 0:00.
				seekBar.setProgress (position);
				setCurrentTime ("0:00");
			}

			if (audioService.isPlaying ())
				seekBar.postDelayed (this, 1000);
		}
	};

	/*
	 * Nested class: CacheSyncTask.
	 */

	final class CacheSyncTask extends AsyncTask
	{
		Audio272816 activity;

		/**
		 * Reconciles the cache service's records for each track with the files on disk and with
		 * what the service plays; the result tells onPostExecute whether rows need redrawing.
		 */
		@Override
		protected final Object doInBackground (Object[] args)
		{
			boolean changed = false;

			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
				}
			}
			else
			{
				final boolean caching = CachePrefs.isOfflineEnabled ();
				final boolean offline = CachePrefs.isOfflineEnabled ();

				// Playback-related states are adjusted only when the service is known; otherwise
				// only the file checks below run.
				if (activity.audioService != null)
				{
					final boolean activePlaylist = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
					final AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();

					final int count = activity.playlist.size ();

					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled (); ++i)
					{
						final AudioItem item = activity.playlist.getItem (i);

						if (item != null)
						{
							final String url = item.uri;
							final boolean isCurrentTrack = item.matches (currentTrack);

							if (activity.audioCacheService.hasItem (url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem (url);

								// A track marked cached whose file is missing, or with caching
								// off, loses its cached flag.
								if (cacheItem.cached)
								{
									final boolean valid = caching && activity.isCachedFileValid (cacheItem.fileName);

									if (!valid)
									{
										// Invalidate.

										activity.audioCacheService.setItemFlag (url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									final boolean valid = caching && activity.isCachedFileValid (cacheItem.fileName);

									if (valid)
									{
										// Valid.

										activity.audioCacheService.setItemFlag (url, true);
									}
									else
									{
										// No file exists; back to invalid state.

										activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// In offline mode, queued tracks that can be cached and are not
								// live streams start downloading.
								if (offline && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable () && !item.type.isLiveStream ())
										activity.audioCacheService.downloadFile (item.uri);
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!activePlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's live state.
							if (activePlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying ())
								{
									if (activity.audioService.isStreaming ())
										activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (activity.audioService.isPaused ())
								{
									activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					final int count = activity.playlist.size ();

					for (int i = 0; i < count && !isCancelled (); ++i)
					{
						final AudioItem item = activity.playlist.getItem (i);

						if (item != null)
						{
							final String url = item.uri;

							if (activity.audioCacheService.hasItem (url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem (url);

								if (cacheItem.cached)
								{
									final boolean exists = caching && activity.isCachedFileValid (cacheItem.fileName);

									if (!exists)
									{
										// Invalidate.

										activity.audioCacheService.setItemFlag (url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									final boolean exists = caching && activity.isCachedFileValid (cacheItem.fileName);

									if (exists)
									{
										// Valid.

										activity.audioCacheService.setItemFlag (url, true);
									}
									else
									{
										// No file exists; back to invalid state.

										activity.audioCacheService.setItemStatus (url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed because onPostExecute receives an Object and unboxes it.
			return new Boolean (changed);
		}

		@Override
		protected final void onCancelled ()
		{
		}

		@Override
		protected final void onPostExecute (Object arg)
		{
			boolean changed = ((Boolean)arg).booleanValue ();

			// A cancelled task redraws nothing; otherwise the list is redrawn only when a record
			// changed.
			if (!isCancelled ())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();

						if (adapter != null)
							adapter.notifyDataSetChanged ();
					}
				}
			}
		}
	}

	/*
	 * AudioServiceConnection: the connection to the AudioService.
	 */

	private ServiceConnection playerConnection = new ServiceConnection ()
	{
		// Takes the service from the binder's reference, refreshes the controls and then
		// reconciles the activity's list with the service's.
		@Override
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The reference may yield null, so later steps check audioService again.
			audioService = (AudioService)binder.serviceRef.get ();
			serviceBound = true;

			updatePlaybackUi ();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist ())
				{
					if (audioService.getState () == AudioService.PlaybackState.Paused)
					{
						if (blinkHandler != null)
							blinkHandler.start ();
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist ();

					// Set the activity playlist in the service.

					if (servicePlaylist == null || servicePlaylist.size () == 0)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume (false);
					}
					else if (playlist.isSameAs (servicePlaylist))
					{
						// Use service playlist as new activity playlist.

						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume (false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();

						if (adapter != null)
							adapter.setPlaylist (servicePlaylist);
					}

					// Maybe play a specific track or the first track.

					if (autoPlayTrackIndex >= 0)
					{
						if (audioService.isStopped () || (audioService.isPaused () && !playlist.isSameAs (audioService.getPlaylist ())))
							playTrack (autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack (0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are refreshed from preferences whether or not the service was obtained.
			updateShuffleIndicator (getShuffleMode ());
			updateRepeatIndicator (getRepeatMode ());
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/*
	 * AudioCacheServiceConnection: the connection to the AudioCacheService.
	 */

	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		@Override
		public void onServiceConnected (ComponentName arg0, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// Takes the cache service from the binder, switches it to the shared cache data file
			// and preloads this screen's own cache file.
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get ();
			cacheBound = true;

			audioCacheService.switchFile ("audio_cache.dat");
			audioCacheService.preload ("Audio272816_cache.dat");
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0)
		{
			// Clears the bound flag and the loader reference.
			cacheBound = false;
			playlistLoader = null;
		}
	};
}
