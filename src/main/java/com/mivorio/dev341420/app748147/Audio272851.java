/*
 * Presents a fixed list of audio tracks and plays them through a bound playback service, with
 * per-track actions for track info, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by a playlist manager service that replies with local broadcasts.
 * Playback commands go to the service as intents, and its state, position and title changes return
 * through broadcasts that update the controls. Most paths share the playlist and audioService
 * fields and check both for null, because the service connects only some time after onStart binds
 * it.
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

/**
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so every user action funnels into the methods below.
 */
public class Audio272851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu group ids; onContextItemSelected switches on the group while the item id
	 * carries the playlist position, so one group id serves every row.
	 */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int AUDIO_CONTEXT_MENU_INFO_GROUP = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int AUDIO_CONTEXT_MENU_UNPIN_GROUP = 13;
	private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_NOW_GROUP = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
	private static final int AUDIO_CONTEXT_MENU_RESET_POSITION_GROUP = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_FROM_CACHE_GROUP = 19;

	/**
	 * Managed dialog ids: showing the progress dialog makes onPrepareDialog start the metadata
	 * fetch, and showTrackInfo later swaps it for the info dialog.
	 */
	private static final int AUDIO_CONTEXT_TRACK_INFO = 2;
	private static final int AUDIO_CONTEXT_TRACK_INFO_PROGRESS = 3;

	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null field means "not registered".
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set only when playerConnection connects and cleared in onDestroy; many methods treat null as
	 * "no player yet" and quietly do nothing.
	 */
	private AudioService audioService;
	/**
	 * Filled when cacheConnection connects; while it is null the download and delete actions fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	/**
	 * True from the bind request until connection or onStop, so onStart does not bind twice and
	 * onStop still unbinds a bind that has not finished.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Track info dialog state; onSaveInstanceState writes these and onCreate reads them back so
	 * the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Track whose metadata is being fetched; non-null means the progress dialog is up, and it is
	 * saved so a fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	InfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose fetch gave no metadata; onPrepareDialog skips a new
	 * network fetch for that same URI and shows the empty result at once.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager (load or expand); such playlists are
	 * also saved in onStop and resynced in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service exist; it is reset to false in
	 * onCreate and consumed by onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the menu has been created; onCreateOptionsMenu
	 * then starts the spinner on the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistLoader cacheMonitor;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position kept across the
	 * asynchronous permission dialogs; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Filled once in onCreate from AppInfo.getThemeColor and later passed to AppInfo.getAppName to
	 * build the fallback share text.
	 */
	int appTitleId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so rapid mode toggles replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the controls; applyThemeColors replaces both values from the toolbar theme
	 * or the swatch color.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * Flags that gate which context menu items and whether the share action are offered; the
	 * handlers check them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;

	/**
	 * Flipped on every blink tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Main-thread handler used to post dialog work from task callbacks and from inside
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is cleared after
	 * the first attempt whether or not playback started.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connection stores the service, refreshes the controls, blinks the time if our playlist is
	 * paused, reconciles playlists, runs any pending auto-play and redraws the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The reference may come back null; the null checks below then skip playlist work,
			// though serviceBound is still set.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// An empty service gets our playlist from position 0 without auto-resume, so nothing
			// plays until the user asks.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// When the service already holds this playlist, the activity adopts the
					// service's instance so current index and playback state are shared, and the
					// adapter is rebound to it; a different playlist in the service is left
					// untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (currentAdapter != null)
							currentAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Play now?
				if (autoPlayTrack >= 0) {
					// Auto-play never interrupts other audio: it starts only when the service is
					// stopped, or paused on another playlist; if it is playing anything, the
					// request is simply dropped.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators read the modes from preferences, so they reflect the saved choice rather
			// than the service playlist's fields.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Selects the cache data file first and only then preloads the per-activity track cache file,
	 * so the preload runs against the switched file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");

			// Preload track cache
			audioCacheService.preload("Audio272851_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Without the cache service the cache monitor is dropped too.
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};


	/**
	 * Timer for time text blinking
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	/**
	 * Runnable that makes periodic calls to update the seek bar and track position
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service or seek bar there is no tick; onStop nulls seekBar, which also
			// ends the chain.
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means no position is known, so the time text falls back to
				// 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// If playing, we need another tick
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};


	/**
	 * Builds the share text for a track: title, then album, artist and year in parentheses, then
	 * the URI for remote tracks. Example: title Song, no album, artist Band, year 1999, remote URI
	 * u gives "Song (Band, 1999) u", then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String summary = "";
		if (track != null) {
			// Only look at title if set
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean bAlbum = album != null && album.length() > 0;
				boolean bArtist = artist != null && artist.length() > 0;
				boolean bYear = year != null && year.length() > 0;

				// Parentheses are added only if at least one of album, artist or year is
				// non-empty, so a bare title stays as is.
				if (bAlbum || bArtist || bYear) {
					String st = title + " (";

					if (bAlbum) {
						st += album;

						if (bArtist) {
							st += ", " + artist;
						}

						if (bYear) {
							st += ", " + year;
						}
					}
					else {
						if (bArtist) {
							st += artist;

							if (bYear) {
								st += ", " + year;
							}
						}
						else if (bYear) {
							st += year;
						}
					}

					st += ")";
					title = st;
				}

				if (track.isRemote()) {
					// Add URI
					if (title.length() > 0) {
						title += " ";
					}

					title += track.uri;
				}

				summary = title;
			}
			else {
				// Without a title the URI alone is used; with neither, summary stays empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					summary = track.uri;
				}
			}
		}

		// An item with no title and no URI gives an empty summary and an empty result.
		return summary.length() > 0 ? getString(R.string.listening_to, summary) : "";
	}


	/**
	 * Set audio item as app's ringtone, possibly after getting permission
	 *
	 * @param type     Type of ringtone: 1=Ringtone 2=Notification sound 3=Alarm
	 * @param position Position within playlist of item to save
	 */
	private void setRingtoneOrRequestPermission(int type, int position) {
		// Stored first because the storage permission result arrives later in
		// onRequestPermissionsResult, which reads pendingTrackPosition; the request code passed is
		// the type 1 to 3 so that callback knows which sound to set.
		pendingRingtoneType = type;
		pendingTrackPosition = position;

		// Let's look for file save permission
		if (ContextCompat.checkSelfPermission(this,
		                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public void onClick(DialogInterface dialog,
					                                      int which)
					                  {
						                  // The same listener serves OK and Cancel, so the button
						                  // id decides; anything but OK drops the pending request.
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE:
								                  // Prompt the user once explanation has been shown
								                  ActivityCompat.requestPermissions(Audio272851.this,
								                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    pendingRingtoneType);
								                  break;

							                  case DialogInterface.BUTTON_NEGATIVE:
								                  // Do nothing
								                  pendingRingtoneType = -1;
								                  pendingTrackPosition = -1;
								                  break;

							                  default:
								                  // Do nothing
								                  pendingRingtoneType = -1;
								                  pendingTrackPosition = -1;
								                  break;
						                  }
					                  }

				                  },
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public void onCancel(DialogInterface dialog) {
						                  // Do nothing
						                  pendingRingtoneType = -1;
						                  pendingTrackPosition = -1;
					                  }
				                  });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
			}
		}
		else {
			// Got permission: Go for it
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}


	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it as Audio272851_playlist.json; the result returns as a PLAYLIST_EXPANDED broadcast
	 * and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.EXPAND", null,
		                                  getApplicationContext(), Audio272851_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio272851/playlist_748147_341420_272851";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The descriptor is parked in the manager's static slot before the service starts, so the
		// EXPAND action can pick up name, modes and owner class.
		Audio272851_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
		                       R.array.Audio272851_track_files);
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
		                       R.array.Audio272851_track_titles);
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                       R.array.Audio272851_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                       R.array.Audio272851_track_types);
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272851_playlist.json");
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}


	/**
	 * Refresh playlist items and start any pending auto-play
	 */
	private void refreshPlaylistView() {
		// Nothing happens until onCreate has found the RecyclerView.
		if (recyclerView == null)
			return;

		// Always refresh list
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					Audio272851.this, Audio272851.this, Audio272851.this, playlist, R.layout.audio_list_row_audio272851));
		} else {
			PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (currentAdapter != null)
				currentAdapter.setPlaylist(playlist);
		}

		// The scroll position lives in the activity's own preferences, not the shared mode file
		// from getPrefs; savePlaylistState writes it.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}


		if (playlist != null && audioService != null) {
			// Auto-play soonest
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}


	/**
	 * Get repeat mode from shared preferences
	 *
	 * @return RepeatMode value
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the mode from the shared preference file, defaulting to OFF; valueOf throws if the
		// stored text is not a RepeatMode name. setRepeatMode writes the same key.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat = null;
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(value);
		}
		// Fallback order is the local playlist, then the service, then OFF.
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Get shuffle mode from shared preferences
	 *
	 * @return ShuffleMode value
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL;
		// setShuffleMode writes the key.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffle = null;
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}


	/**
	 * Read activity state preferences
	 */
	private SharedPreferences getPrefs() {
		// A fixed file name, not derived from this class, holds the shuffle and repeat choices.
		return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Save current activity state
	 */
	private void savePlaylistState() {
		// Without the layout manager there is no position to save.
		if (layoutManager == null)
			return;

		// -1 comes back when no row is completely visible, such as an empty list; it is stored as
		// 0 so restoring scrolls to the top.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are on disk before the activity goes
				// further into the background.
				editor.commit();
			}
		}
	}


	/**
	 * Set playlist playback mode
	 *
	 * @param mode    New mode
	 * @param message Text to display
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Shuffling reorders the local playlist at once; switching back to SEQUENTIAL only changes
		// the mode field and does not restore order here.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when it does not already have the same order as
			// the local list, so when both refer to one shared playlist the order is not scrambled
			// a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Set playlist repeat mode
	 *
	 * @param mode    New mode
	 * @param message Toast message to display
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter while the local playlist field is set
		// directly, then the choice is saved under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Empty or null messages are ignored, which lets menu actions pass null to change modes
	 * silently.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272851_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Play always hands this playlist to the service, replacing whatever it held, and starts
		// at the playlist's current index (0 without a playlist); the service starts through
		// startService so it outlives the binding.
		if (view.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// start service
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio272851.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				String event = getEventName();
				String label = getActivityTitleForAnalytics();
			}
		} else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent;
				serviceIntent = new Intent(audioService.getPauseAction(), null, Audio272851.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (view.getId() == R.id.stop) {
			if (audioService != null) {

				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio272851.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (view.getId() == R.id.prev) {
			// Jump back? Or go to prev in playlist
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent;
				serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio272851.this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					// Select prev
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(Audio272851.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (view.getId() == R.id.next) {
			// Skip ahead? Or advance to next in playlist
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent;
				serviceIntent = new Intent(audioService.getNextAction(), null, Audio272851.this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					// Select next
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(Audio272851.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		else if (view.getId() == R.id.indicator_shuffle) {
			// Toggle
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (view.getId() == R.id.indicator_repeat) {
			// Cycle mode
			Playlist.RepeatMode repeat = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and toasted
			// by setRepeatMode.
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as a row no longer bound to data, is ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		// Register event
		String event = getEventName();
		String label = getActivityTitleForAnalytics();
	}


	/**
	 * Makes the position current, looks the track up through the adapter, then hands the playlist
	 * to the service with a play intent for that index; if the adapter has no item the method
	 * returns after the index already changed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track == null)
			return;

		// Without a bound service nothing plays; the new current index only shows in the list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio272851.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Reset title
			trackTitleView = null;

			// Bind service if not already
			if (!serviceBound) {
				// Binding with the play intent lets the next onServiceConnected refresh the
				// controls; when already bound the refresh happens at once.
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {						// Refresh display info
				refreshPlayerUi();
			}
		}
	}


	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Handle context menu
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);

			menu.add(AUDIO_CONTEXT_MENU_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Only add menu items if configuration allows it and feature supported
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult then retries setRingtoneOrRequestPermission, which still has to check
	 * storage permission.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(DialogInterface dialog,
			                                      int which)
			                  {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE:
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
						                  startActivityForResult(intent, 50);
						                  break;

					                  case DialogInterface.BUTTON_NEGATIVE:
						                  // Do nothing
						                  pendingRingtoneType = -1;
						                  pendingTrackPosition = -1;
						                  break;

					                  default:
						                  // Do nothing
						                  pendingRingtoneType = -1;
						                  pendingTrackPosition = -1;
						                  break;
				                  }
			                  }

		                  },
		                  new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialog) {
				                  // Do nothing
				                  pendingRingtoneType = -1;
				                  pendingTrackPosition = -1;
			                  }
		                  });
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 matches the code used in requestWriteSettingsPermission; if the user granted nothing,
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
					// We have pending ringtone setting needs
					setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 cannot be a playlist position, so the base class handles it.
		final int menuIndex = item.getItemId();
		if (menuIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Info is handled before the switch: the progress dialog is shown, and its onPrepareDialog
		// starts the fetch for pendingTrackItem.
		if (groupId == AUDIO_CONTEXT_MENU_INFO_GROUP) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(menuIndex);
				if (track != null) {

					// Getting meta data takes time so show progress while it loads
					pendingTrackItem = track;
					showDialog(AUDIO_CONTEXT_TRACK_INFO_PROGRESS);
				}
			}

			return true;
		}

		switch (groupId) {
			// Each of the three sound entries goes straight to the storage step when settings can
			// be written, otherwise first through the write-settings screen; the number passed is
			// the sound type 1 to 3.
			case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					// See if we can write to settings directly
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(1, menuIndex);
					}
					else {
						// Request permission
						requestWriteSettingsPermission(1, menuIndex);
					}

					return true;
				}
				else {
					break;
				}

			case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					// See if we can write to settings directly
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(2, menuIndex);
					}
					else {
						// Request permission
						requestWriteSettingsPermission(2, menuIndex);
					}

					return true;
				}
				else {
					break;
				}

			case AUDIO_CONTEXT_MENU_ALARM_GROUP:
				if (alarmMenuEnabled) {
					// See if we can write to settings directly
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(3, menuIndex);
					}
					else {
						// Request permission
						requestWriteSettingsPermission(3, menuIndex);
					}

					return true;
				}
				else {
					break;
				}

			case AUDIO_CONTEXT_MENU_SHARE_GROUP: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(menuIndex);
						if (track == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// An empty summary, from an item with no title and no URI, is replaced
							// by the app name in the listening_to text.
							String msg = buildNowPlayingText(track);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
								                AppInfo.getAppName(this, appTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// Cacheable, non-live tracks are downloaded and then played: a PendingIntent for the
			// service's PLAY action carries track index, playlist id, manager prefix, title and a
			// second PendingIntent that reloads the saved playlist, so the service can start the
			// track after the download even without this activity.
			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuIndex);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct; with an equal
						// intent and the same code, getService with flags 0 would return the
						// existing one.
						int requestCode = IdGenerator.nextId();

						// Build play intent
						Playlist thePlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", menuIndex);
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
						if (thePlaylist != null) {
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
						                    Audio272851_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
						}

						// Lets the service reload the playlist
						Intent loadIntent = Audio272851_PlaylistManager.createLoadIntent(this, "Audio272851_playlist.json");
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
						                    PendingIntent.getService(this, IdGenerator.nextId(),
						                                             loadIntent, 0)
						);

						PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (startIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(track.uri, false, true, startIntent);
							}
							else {
								// Queue download of track, playing it on completion
								Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
								                                   getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", startIntent);
								startService(downloadIntent);
							}

							String event = getEventName();
							String label = getActivityTitleForAnalytics();
							return true;
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
							return true;
						}
					}
				}

				break;

			// Plain download without playback, again direct when bound or through a DOWNLOAD
			// intent with AUTOPLAY false.
			case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuIndex);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						}
						else {
							// Queue download of track
							Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
							                                  getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}

						return true;
					}
				}

				break;

			// Cancelling a download needs the bound cache service; there is no intent fallback.
			case AUDIO_CONTEXT_MENU_UNPIN_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(menuIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_PLAY_GROUP:
			case AUDIO_CONTEXT_MENU_PLAY_NOW_GROUP: {
				playTrackAt(menuIndex);

				String event = getEventName();
				String label = getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop apply only when the service plays this playlist and the chosen row is
			// its current track.
			case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio272851.this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}

				break;

			case AUDIO_CONTEXT_MENU_STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio272851.this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}

				break;

			// For the current track the service seeks to 0 and the cache progress is reset; for
			// any other track only the cached progress is reset, which needs the bound cache
			// service.
			case AUDIO_CONTEXT_MENU_RESET_POSITION_GROUP: {
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						// Update state of cached item
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
						}

						refresh = true;
					} else if (audioCacheService != null) {
						// Update state of cached item
						audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Deletes the cached copy directly when bound, otherwise through a DELETE intent to
			// the cache service.
			case AUDIO_CONTEXT_MENU_DELETE_FROM_CACHE_GROUP:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(menuIndex);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(track.uri);
						}
						else {
							// Queue delete of track
							Intent serviceIntent;
							serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						}

						return true;
					}
				}

				break;


			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every case that breaks out of the switch ends here, so the selection is reported as
		// handled.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused by showDialog until removeDialog; the
		// info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
		switch (id) {
			case AUDIO_CONTEXT_TRACK_INFO:

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onPrepareDialog from refilling the
								// dialog and onSaveInstanceState from saving its scroll offset.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case AUDIO_CONTEXT_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel anything going on
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(AUDIO_CONTEXT_TRACK_INFO_PROGRESS);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the info dialog is refilled from the current fields each
		// time it appears.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case AUDIO_CONTEXT_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								           ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist?
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					// Each section shows heading, divider and text only when its value is
					// non-empty, otherwise hides all three with GONE so no blank row remains.
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Album?
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Year?
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Shoutcast info?
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Any description to display?
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Set scroll position once the view has been laid out
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;

			case AUDIO_CONTEXT_TRACK_INFO_PROGRESS: {
				// Chooses a fetch by track kind: live streams use StreamInfoTask2 for stream
				// metadata, assets use AssetInfoTask on a file descriptor, other files use
				// StreamInfoTask for tags; every path ends in showTrackInfo or in an error toast.
				final AudioItem track = pendingTrackItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// A live stream whose URI matches lastBadHtml is shown at once with empty
						// metadata instead of fetching again.
						if (hasChangedHtml(track.uri)) {
							// Getting meta data takes time so launch the info task
							// and display as soon as we have it
							pendingTrackItem = track;
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
								@Override
								public void onResult(StreamMetadata metadata) {
									showTrackInfo(track, metadata, null);
								}
							};

							StreamInfoTask2 stask = new StreamInfoTask2(listener);
							trackInfoTask = stask;
							stask.execute(new String[]{track.uri});
						} else {
							// Same page as the last failed request; show what we have
							showTrackInfo(track, StreamMetadata.empty(), null);
						}
					} else {
						pendingTrackItem = track;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(track, StreamMetadata.empty(), metadata);
							}
						};
						if (track.isAsset()) {
							AssetInfoTask atask = new AssetInfoTask(listener);
							trackInfoTask = atask;

							try {
								String filename = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
								// null or empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								atask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// openFd throws IOException when the asset cannot be opened; the
								// dialog removal is posted to run after the current prepare call
								// returns.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(AUDIO_CONTEXT_TRACK_INFO_PROGRESS);
											Toast.makeText(Audio272851.this, R.string.error_cannot_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							StreamInfoTask stask = new StreamInfoTask(listener);
							trackInfoTask = stask;
							stask.execute(new String[]{track.uri});
						}
					}
				}
				else {
					// Without a pending track, for example after the item was cleared, the
					// progress dialog is removed and an error shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(AUDIO_CONTEXT_TRACK_INFO_PROGRESS);
								Toast.makeText(Audio272851.this, R.string.error_cannot_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}
		}
	}


	/**
	 * False for a null URI, so such a stream never starts a fetch.
	 */
	private boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}


	/**
	 * Maps the cache file name to a path through the cache service; false when the service is
	 * unbound or the name is empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}


	/**
	 * Clears the fetch state right away, then posts the dialog work to the main handler because
	 * the callback may come from a task thread.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Create dialog
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_CONTEXT_TRACK_INFO_PROGRESS);

					// Metadata is compared by reference with StreamMetadata.empty(), which acts as
					// the "no stream data" marker.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");

						// Example: track title Radio and song Tune give "Radio", two line
						// separators, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = ((metadata.getSongTitle().length() > 0)
								? track.title + lineSep + lineSep + metadata.getSongTitle() : track.title);
						// Builds the stream statistics block: online or offline from a non-zero
						// status, then current and unique listeners, peak, maximum and bitrate,
						// one per line.
						trackInfoShoutcast = new StringBuilder()
								.append(getString(metadata.status != 0
										                  ? R.string.metadata_status_online
										                  : R.string.metadata_status_offline)).append(lineSep)
								.append(getString(R.string.metadata_current_listeners,
								                  Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSep)
								.append(getString(R.string.metadata_peak_listeners,
								                  Integer.valueOf(metadata.peakListeners))).append(lineSep)
								.append(getString(R.string.metadata_max_listeners,
								                  Integer.valueOf(metadata.maxListeners))).append(lineSep)
								.append(getString(R.string.metadata_bitrate,
								                  Integer.valueOf(metadata.bitrate))).toString();

					} else {
						trackInfoTitle = track.title;

						trackInfoShoutcast = "";
					}

					// Artist, album and year come from a file's tags; without tags they are
					// cleared, so their rows are hidden by onPrepareDialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";

					trackInfoDescription = track.description;

					// A new result always opens scrolled to the top; only recreation restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_CONTEXT_TRACK_INFO);

					// A live stream that produced no metadata is remembered so the next info
					// request for it skips the fetch.
					if (track.type.isLiveStream() && (metadata == null || metadata == StreamMetadata.empty())) {
						lastBadHtml = track.uri;
					}
				}
			});
		}
	}


	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.share: {
				String text = "";
				// The service's now-playing text is used, unless it is the no_track text, even
				// when it plays another playlist; remote tracks append their URI.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// If current track when not playing, format with details
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
					                 AppInfo.getAppName(this, appTitleId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// Saves the scroll position first, then rebuilds the playlist through the manager.
			case R.id.refresh: {
				// Save state
				savePlaylistState();

				expandPlaylist();
				String event = getEventName();
				String label = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast toast = Toast.makeText(this,
				                             R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// start service
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio272851.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			// Shuffle items leave handled false, so the base class still sees the selection after
			// the mode changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items only count as handled when a playlist exists; without one the mode is
			// not changed.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		// Unhandled items go to the base class, whose true result is passed through.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return handled;
	}


	/**
	 * Create options menu
	 *
	 * @param menu menu to populate
	 * @return true if menu successfully created; false otherwise
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action is always shown in the bar with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuItemEnabled) {
			// Only display share if configured
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}


		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	/**
	 * Check the current shuffle and repeat modes before the menu displays
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle_mode
		MenuItem subMenuItem;
		// Ticks the radio item matching the saved shuffle and repeat modes each time the menu
		// opens.
		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int resId;
				switch (repeat) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the content ad into the same layout used in onCreate once the base class signals
		// a delayed load.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}


	/**
	 * Discover if our audio service is playing the current playlist
	 *
	 * @return true if the service is using this activity's playlist
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Controls, commands and broadcasts treat the service as ours only when its playlist
		// isSameAs the local one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}


	/**
	 * Set text of Time Total portion of Track Title line
	 */
	private void setTotalTime(String timeStamp) {
		// The time views are looked up lazily and cached; onStop does not clear these two.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStamp);
		}
	}


	/**
	 * Set text of Time Current portion of Track Title line
	 */
	private void setCurrentTime(String timeStamp) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStamp);
		}
	}


	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * One listener serves both buttons and tells them apart by button id; the cancel listener
	 * covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
		                                    .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Checks mounted external storage, a valid index, a non-live track and, for ringtones,
	 * telephony, then hands track, folder and type to SetRingtoneService, which copies the file
	 * and sets it; each failed check shows a toast instead.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						// Cannot set live stream as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						               Toast.LENGTH_LONG).show();
					}
					else {
						// Check for telephone support if setting ringtone
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Fire off worker to copy file and set it
							Intent serviceIntent;
							serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", track);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are valid here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Request codes are the context menu choices 1-3
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Got permission: Go for it
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Got permission: Go for it
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Got permission: Go for it
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Done with pending request
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	private boolean canWriteSettings() {
		boolean flag;
		// From API 23 the app must hold the write-settings grant; below that no check is made and
		// true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			flag = Settings.System.canWrite(this);
		} else {
			flag = true;
		}

		return flag;
	}

	/**
	 * Determine if we can set ringtone.
	 *
	 * @return true unless the device has no telephony
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE hides the
		// ringtone action.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio272851_activity_title);

		// Player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The RecyclerView is required; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppInfo.getThemeColor(this);
		}

		boolean restoring = false;
		// Restores the track info state; a non-null pending item means a fetch was running, which
		// forces the saved playlist to be reloaded below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			restoring = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title text is shown again before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an expand. A
		// non-expandable one is built right here from the resource arrays.
		if (!Audio272851_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check which playlist type to use
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272851_track_types, R.array.Audio272851_track_files);
			if (playlistExpandable) {
				// Show refresh button
				needRefreshAction = true;

				// Reload immediately when restoring track info, otherwise once a day
				long maxAge = !(showingTrackInfo || restoring) ? 86400000L : 0L;
				// 86400000 ms is 24 hours; a 0 limit is passed when restoring track info.
				loadPlaylist(maxAge);

			} else {
				// Build the playlist from the static track data
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio272851/playlist_748147_341420_272851";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio272851_track_files,
				                                                       R.array.Audio272851_track_titles,
				                                                       R.array.Audio272851_track_descriptions,
				                                                       R.array.Audio272851_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy: on a fresh start the flags are computed again, and its
			// pending result arrives through the broadcast receivers.
			if (savedInstanceState == null) {
				boolean staticPlaylist = Playlist.isExpandable(this, R.array.Audio272851_track_types, R.array.Audio272851_track_files);
				playlistExpandable = staticPlaylist;
				needRefreshAction = staticPlaylist;
			}

			// Re-display spinner if we're in the middle of expanding
			if (Audio272851_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);


		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}


		// Apply theme colors
		applyThemeColors(-1);
	}


	/**
	 * Ask the playlist manager to load the saved playlist
	 *
	 * @param maxAgeMillis maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED when a saved file younger than the limit
		// exists, otherwise PLAYLIST_NOT_LOADED.
		Intent managerIntent = new Intent(
				"com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.LOAD", null, this, Audio272851_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272851_playlist.json");
		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}


	@Override
	protected void onToolbarSwatchReady(int statusBarColorPrimary, int toolbarColor) {
		// -1 means no status bar color; the field keeps the status bar color while the parameter
		// toolbarColor, which shadows the field, drives the tints below.
		if (statusBarColorPrimary != -1) {
			// Set background color of music controls
			this.toolbarColor = statusBarColorPrimary;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarColor);
	}


	private void applyThemeColors(int color) {
		// A -1 color takes the primary color of the toolbar theme; when that attribute is missing,
		// activeTint keeps its earlier value.
		if (color == -1) {
			// Use the text color of the toolbar theme
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				activeTint = color;
			}
		}
		else {
			activeTint = color;
		}

		// The inactive tint is derived from the active one through the toolbar theme, or equals it
		// when the theme attribute is missing.
		inactiveTint = activeTint;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeTint);
		}

		// Set new color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; the update indicator methods switch
		// them to the active tint when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}


		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}


	/**
	 * Display shuffle indicator icon
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;

			// SEQUENTIAL restores the plain icon and dims it; SHUFFLE only changes the tint to
			// active.
			switch (shuffle) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;

				case SHUFFLE:
					color = activeTint;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Display repeat mode indicator icon
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;

			// ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon and differs
			// from OFF by ending with the active tint.
			switch (repeat) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Set text of current track portion of Track Title line
	 */
	private void setTrackTitle(String title) {
		// Save
		statusText = title;

		// Kept in statusText so refreshPlayerUi and the receivers can tell whether the no_track
		// text is shown, and so it survives recreation.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	@Override
	protected void onDestroy() {
		// Stops any metadata fetch and the blinker; unbinding happens in onStop, here the service
		// reference is only dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		// Clear members
		audioService = null;

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing, since only then
		// does its view hold a meaningful position.
		if (showingTrackInfo && trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped activity resyncs an expandable playlist: EXPANDED status expands
		// again, SAVED reloads with the 24 hour limit.
		if (playlistExpandable) {
			// Refresh ad
			AdManager.refresh();

			PlaylistStatus status = Audio272851_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference before binding.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service if not already
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}


		// Set up local broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
			// Set the category on the filter
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			// Set the category on the filter
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.ERROR");
			// Set the category on the filter
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Usually runs before the service connects and so shows the reset state;
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist unless a save is already running
		if (playlistExpandable && !Audio272851_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or still binding, so an unfinished bind is not leaked.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so they are looked up again; a null seekBar also stops the progress
		// ticks.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * Synchronize the cache service with the current playlist
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio272851 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean listChanged = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both flags come from the same offline preference.
				boolean keepCache = CachePrefs.isOfflineEnabled();
				boolean autoDownload = CachePrefs.isOfflineEnabled();

				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist no track counts as current; the
					// checks below only use isCurrentTrack together with isCurrent.
					AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						boolean isCurrentTrack = track.matches(currentTrack);

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Remove cache pin flag if not found on device
							if (cacheItem.cached) {
								if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									listChanged = true;
								}
							}
							// Remove cache status if not found on device
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}

							// The status is read from the item fetched before the updates above.
							CacheItem.CacheState status = cacheItem.state;

							// Start queued downloads if auto download is on
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(track.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !isCurrentTrack)) {
								// Clear playing or streaming state of tracks no longer playing
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}

						// Streaming or playing if this is current track
						if (isCurrent && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(uri,
								                                         activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										                                         : CacheItem.CacheState.PLAYING);
								listChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only pins and downloaded states are reconciled; continue
					// skips unchanged items without flagging a redraw.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Remove cache pin flag if not found on device
							if (cacheItem.cached) {
								if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							}
							// Remove cache status if not found on device
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							listChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(listChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			// A cancelled task never touches the views; otherwise the rows are redrawn only if
			// something changed.
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}


	/**
	 * Save current playlist
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.SAVE", null, this, Audio272851_PlaylistManager.class);

		managerIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272851_playlist.json");
		Audio272851_PlaylistManager.setCurrentPlaylist(playlist);

		// Save now
		startService(managerIntent);
	}


	/**
	 * Keep the current track and playback state when replacing the service's playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Replaces the service's playlist with a reloaded one while keeping its current track and
		// playback state; a service playing an unrelated playlist is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// Locate current track in new list
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index not found in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and playlist state on every pause.
		savePlaylistState();

		retainingInstance = false;
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * Without the refresh menu item, the spinner is only requested and onCreateOptionsMenu starts
	 * it once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean pendingStart;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pendingStart = false;
		} else {
			pendingStart = true;
		}

		startProgressWhenReady = pendingStart;
	}

	/**
	 * Clearing the request keeps a later menu creation from starting a spinner that is no longer
	 * needed.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}


	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Only acts when the time view is known; forcing it visible keeps a blink from leaving the
		// time hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Show track title, position and duration if the service plays this playlist;
	 * otherwise reset the player controls.
	 */
	private void refreshPlayerUi() {
		// Looks the seek bar up again each time, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// See if player is ready
			if (audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Maximum progress bar value
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title is shown or it says no_track, so
					// other title text, such as an error message, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Track position
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					// Total track length
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Keep updating the position while playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress ticks while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Seek to new value
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(value);
							}

							// Display new track position
							setCurrentTime(TimeFormatter.format(value));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Reset
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this playlist; otherwise play is shown.
		final boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			// A loaded playlist replaces the local one, keeps the saved modes, is synced into the
			// service, shown, saved again and reflected in the controls.
			if ("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it is not playing another one
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// Update playlist
				Playlist loadedPlaylist = Audio272851_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// Update services
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			// Without a usable saved file the playlist is rebuilt from the resources.
			if ("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// An expanded playlist is handled like a loaded one but is not saved here, since the
			// expand request asked the manager to save; the spinner stops whether or not a
			// playlist arrived.
			if ("com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// Update playlist
				Playlist loadedPlaylist = Audio272851_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update services
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Turn off spinner
				stopRefreshAnimation();
				return;
			}

			// Only ERROR broadcasts reach the status handling; an expand error stops the spinner,
			// and valueOf throws if the status text is not a PlaylistStatus name.
			if (!"com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = i.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
		}
	}


	/**
	 * Reflect player state changes in the views
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = i.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
				i.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a state name; valueOf throws on a missing or unknown
				// one.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop the progress is reset and the title cleared, unless it already shows
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing runs a full refresh, which also restarts the progress ticks.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						// Start blinking time indicator
						startTitleBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts move the seek bar and time directly, between the regular
				// ticks.
				if (seekBar != null) {
					int position = i.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = i.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped with a title shown, the text is
				// cleared instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
				String errorMessage = i.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
