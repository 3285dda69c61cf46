/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * skip and seek commands to a bound AudioService, and mirrors the service's state from local
 * broadcasts. The playlist is either built at once from resource arrays or obtained from the
 * Audio272832_PlaylistManager service, which loads a saved JSON file or expands the arrays and
 * replies by broadcast to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both. The shared playlist and audioService fields, compared by
 * isPlayingCurrentPlaylist, decide whether the controls follow playback. Shuffle and repeat modes
 * persist in SharedPreferences, and the row context menu leads to track info dialogs, sharing,
 * cache actions and a permission chain for setting a track as a system sound.
 */
package com.mivorio.dev341420.app748147;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as its own click listener for the player buttons, and as the item-click and context-menu
 * listener that refreshAdapter hands to PlaylistAdapter.
 */
public class Audio272832 extends MivorioActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one ParentChecker serves every instance; isParentReachable asks it about this
	 * activity with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A background colour of -1 means none was supplied, so the control bar keeps its colour. The
	 * title colour is always passed on to applyThemeColors, which treats -1 as a request to read
	 * the toolbar theme's primary colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarBackgroundColor, int titleBarColor) {
		if (titleBarBackgroundColor != -1) {
			statusColor = titleBarBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(statusColor);
			}
		}
		applyThemeColors(titleBarColor);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether to blank the title, and it is saved
	 * and restored across recreation as "StatusText".
	 */
	private String statusText;
	private int statusColor;

	// Local broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Turns AudioService broadcasts into UI updates. Every action is dropped unless the
		 * service is playing this activity's own playlist, so playback of another playlist never
		 * moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean canManageService = isPlayingCurrentPlaylist();
			if (!canManageService) return;

			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
				int playerId = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				String stateStr = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant,
				// so the sender must use the exact constant names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// A new track is loading: its title comes from the service, and the bar and
					// clock are zeroed so the previous track's position does not linger.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused, the blinker flips the elapsed-time label on and off; the other
					// three states call stopBlinking, which leaves the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;

					case Stopped:
						// onStop nulls seekBar and only updatePlayerUi fetches it again, so it is
						// looked up here before being reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Only a real track title is cleared; a title that already shows the
						// no_track text stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Whatever the new state, the list is redrawn so the rows reflect it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is unknown. The value is fed
				// straight to the bar, whose max updatePlayerUi sets from getDuration.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
				// Empty or null text becomes no_track. Non-empty text is blanked when the service
				// is stopped and the label currently shows a real title. For example, a stopped
				// service with statusText "Song A" gives "", so a stale title does not come back
				// after stop.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))
						)
					{
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without a message leaves the
				// title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles replies from Audio272832_PlaylistManager after loadPlaylist, expandPlaylist or
		 * savePlaylist; PLAYLIST_SAVED needs no UI work.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced. The service gets the new playlist only if
				// it has none or holds the same playlist as the old local one, so a different
				// playlist the service is playing is left alone.
				boolean needUpdateService = (audioService != null);
				if (needUpdateService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needUpdateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
				}

				// The modes are read from preferences and copied onto the loaded playlist, so the
				// user's current choice wins over whatever the file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio272832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergeLoadedPlaylist carries the service's current index and playback state
					// onto the new object before the adapter is pointed at it.
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back with the applied modes. The expanded branch has no
					// such call, since expandPlaylist already sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (needUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// If the service is paused on this playlist, the blinking time label that
					// marks the pause is restarted.
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}

				}
			} else if ("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist could be loaded, one is built by
				// expansion instead, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without saving and without a full player
				// refresh. The spinner stops even when the manager returned no playlist.
				boolean needUpdateService = (audioService != null);
				if (needUpdateService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needUpdateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio272832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();

			} else if ("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs handling, because the spinner is started only for
				// expansion; load and save errors leave the UI as it is. valueOf throws on a
				// status string that names no PlaylistStatus constant.
				String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 until onCreate fills it from AppInfo.getThemeColor. The share actions pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int shareAppId = -1;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission. -1 in both means nothing is pending, and the two are always written as a pair.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single reusable toast for mode messages; see showToast.
	 */
	private Toast toast = null;

	/**
	 * Color.WHITE is 0xffffffff, so masking with 0xdfffffff keeps white but lowers alpha to 0xdf
	 * (223 of 255, about 87% opaque). applyThemeColors replaces both values once a theme colour is
	 * known.
	 */
	private int accentColor = Color.WHITE & 0xdfffffff;
	private int tintColor = Color.WHITE & 0xdfffffff;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * serviceBound becomes true in onServiceConnected, and serviceBindRequested is set whenever
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the pause blink: the next tick shows the label when true and hides it when false.
	 */
	private boolean blinkVisible = false;
	final private Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by onServiceConnected or refreshAdapter, whichever first has both a playlist and the
	 * service, and it is reset to -1 whether or not the track played.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and applied again in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so a recreated activity resumes the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	InfoTask   infoTask;
	/**
	 * URI that isNewHtml compares against, so a live stream's metadata is not fetched again for
	 * the same URI. It is volatile so that a write on one thread is seen by the others.
	 */
	volatile String lastHtmlUrl;

	/**
	 * True when the playlist comes from the manager (loaded from file or expanded) rather than
	 * being built directly from resources. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean resumedFromRetain;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null while the menu has not been created or after the item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * start the spinner later; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is, or should be, on screen. It also makes onCreate load the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheBinding;

	/**
	 * Null until onServiceConnected reads it from the binder, and cleared in onDestroy; nearly
	 * every playback path checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Texts for track info dialog 2. setTrackInfo fills them, and they are kept in the saved state
	 * so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// The service is read through the binder's serviceRef. updatePlayerUi and the blocks below
		// check audioService for null before using it.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// A service already paused on this playlist shows the blink at once, before any state
			// broadcast arrives.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}

			// Reconciles the two playlists. An empty service gets the local playlist. A service
			// holding the same playlist keeps it, and its instance is adopted locally and by the
			// adapter, so index and state are shared. A service on a different playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playlist);
				}

				// Autoplay starts only when nothing would be interrupted: the service is stopped,
				// or it is paused on another playlist. Example: with autoPlayTrack 2 while the
				// service plays another list, neither holds and nothing plays. The request is
				// still cleared, so it cannot fire later.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn now that the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared; serviceBindRequested stays set, so onStop still calls
			// unbindService.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect, the cache service is pointed at audio_cache.dat and asked to preload this
		// activity's own cache file.
		public final void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio272832_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time label's visibility; stopBlinking stops the timer and
		// forces the label visible again.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service for the position once a second. It reschedules itself only while
			// the service is playing, so the loop ends by itself on pause or stop. A position of
			// -1 shows 0:00.
			if (audioService == null) return;
			if (seekBar == null) return;
			int currentTime = audioService.getPosition();
			if (currentTime != -1) {
				seekBar.setProgress(currentTime);
				setCurrentTime(TimeFormatter.format(currentTime));
			} else {
				seekBar.setProgress(currentTime);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public final void onItemClick(int trackNumber) {
		if (trackNumber >= 0) {
			playTrack(trackNumber);
			sendPlaybackEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		// Play hands the service this playlist and starts it at the current index, replacing
		// whatever the service held. Example: a current index of 3 sends TRACK_INDEX 3; with no
		// playlist, 0 is sent.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				startService(intent);
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service is playing this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list redraws, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast toast = Toast.makeText(Audio272832.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast toast = Toast.makeText(Audio272832.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and the current track before the activity leaves the
		// foreground.
		savePlaylistState();
		resumedFromRetain = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending info lookup with interruption, drops the item and the service
		// reference, and stops the blinker before the superclass tears the activity down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores these keys, so a recreated activity can resume an info lookup or
		// reopen the info dialog.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// A spinner still waiting for its menu item is saved, so onCreate and onCreateOptionsMenu
		// can restart it.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(Audio272832.this);

		setToolbarTitle(R.string.Audio272832_activity_title);

		// The control bar is inflated from a ViewStub. Passing NO_ID as the inflated id lets the
		// inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields; the other buttons are only wired to
		// onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain R.id.recycler, because later methods use recyclerView without a
		// null check. A fixed size lets the list skip re-measuring itself when its contents
		// change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareAppId == -1) {
			shareAppId = AppInfo.getThemeColor(Audio272832.this);
		}

		boolean showingTrackInfoRestore = false;

		if (savedInstanceState != null) {
			// A lookup that is still pending counts as showing track info, so the playlist below
			// is loaded with a max age of 0.
			showingTrackInfo = showingTrackInfoRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtmlUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showingTrackInfoRestore = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is written back at once, so the label survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read on every creation, and autoPlayPending is always reset.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, for instance after recreation in the
		// middle of an operation, no second request is made. The result arrives by broadcast to
		// the receiver that onStart registers.
		boolean expanding = Audio272832_PlaylistManager.isLoadingOrExpanding(Audio272832.this);

		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(Audio272832.this, R.array.Audio272832_track_types, R.array.Audio272832_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. With track
				// info showing or being restored it becomes 0, and it is sent to the manager as
				// MAX_AGE_MILLISECS.
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || showingTrackInfoRestore) maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the saved modes and is shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio272832/playlist_748147_341420_272832";
				Playlist.PlaylistExpander tracks = expander.fromResources(Audio272832.this, R.array.Audio272832_track_files, R.array.Audio272832_track_titles, R.array.Audio272832_track_descriptions, R.array.Audio272832_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshAdapter();
			}
		} else {
			// On a first creation the flags are computed here; after recreation they come from the
			// saved state. The spinner restarts only if the busy operation is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272832_track_types, R.array.Audio272832_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio272832_PlaylistManager.isExpanding(Audio272832.this)) {
				startRefreshSpinner();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Audio272832.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's primary colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio272832.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is shown as an action with its icon; otherwise it
		// is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed. It is expanded again if
		// the manager's last status is EXPANDED, or reloaded with a one-day max age if the status
		// is SAVED; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio272832_PlaylistManager.readStatus(Audio272832.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound once per start, and BIND_AUTO_CREATE creates it if it is not
		// running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, Audio272832.this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters the
		// receivers and nulls the fields, so each start and stop pair registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio272832.SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio272832.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Brings the controls in line with whatever the service is doing before any broadcast
		// arrives.
		updatePlayerUi();
	}

	private void updatePlayerUi() {
		// The seek bar is looked up afresh because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without a service, or with the service on another playlist, everything resets to
			// idle: a disabled bar, the play button, 0:00 times, the no_track title and no blink.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);

			// A service without a track leaves the bar at 0 and keeps the existing title and
			// times.
			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when there is no cached label, no status text, or the
				// no_track text, so an error or cleared title set by a broadcast stays while the
				// view is cached. playTrack nulls titleView to force this update.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				// -1 from the service means the position or duration is unknown, shown as 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormatter.format(totalTime));
				} else {
					setTotalTime("0:00");
				}

				// Polling starts only for an active track; from then on, progressUpdater keeps
				// itself going.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this activity's playlist; the clock
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						boolean canManageService = isPlayingCurrentPlaylist();
						if (canManageService) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// writes the file itself.
		if (playlistExpandable) {
			if (!Audio272832_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A running cache scan is cancelled, so its onCancelled runs instead of onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never completed, and
		// resets both flags for the next onStart.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that later lookups use the current layout, and the
		// spinner is stopped with its pending request cleared.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context item uses the track position as its item id and the action as its group id;
		// -1 marks an item that is not a track row.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids: 6 info, 1 to 3 system sounds, 4 share, 11 download then play, 12 download, 13
		// cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete cache.
		// Every handled group returns true, even when its checks fail.
		switch (item.getGroupId()) {
			case 6:
				// Showing progress dialog 3 is what starts the info lookup, in onPrepareDialog.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			case 1:
				// Setting a sound first needs write-settings access, which is always granted below
				// API 23, and then storage permission. The group and the position travel along, so
				// either step can resume the request.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;

			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// showTrackText returns an empty string when the item has neither a
							// title nor a URI, and the app-name text is used then.
							String text = showTrackText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(Audio272832.this, shareAppId));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						} else {
							Toast.makeText(Audio272832.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio272832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			case 11:
				// Download the track and play it once the download completes
				if (playlist != null) {
					// Only cacheable items that are not live streams can be downloaded.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Android ignores extras when it matches PendingIntents, so each one gets
						// a fresh request code from IdGenerator. Without distinct codes, a second
						// download-and-play could reuse an earlier intent with its old track
						// index.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272832_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
						}
						Intent loadIntent = Audio272832_PlaylistManager.newLoadIntent(this, "Audio272832_playlist.json");
						playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(Audio272832.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent carrying AUTOPLAY and the autoplay PendingIntent starts the
						// service.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						sendPlaybackEvent();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Plain download without autoplay: a direct call when the service is
						// bound, otherwise a DOWNLOAD intent with AUTOPLAY set to false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(position);
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only when the service is playing this playlist and the row is
				// its current track. The start position is zeroed and auto-resume disabled first.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			case 18:
				// Resets progress. For the current track the player also seeks to 0; for other
				// rows only the stored progress is cleared, which needs the bound cache service.
				// The list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:
				// Deletes the cached copy: a direct call when the service is bound, otherwise a
				// DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no menu. Track info is offered only for rows with an item,
		// and the ringtone entry also needs a device with telephony.
		if (playlist == null) return;

		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Dialog 2 is built around trackInfoView, which onPrepareDialog fills. Both ways
				// of closing it clear showingTrackInfo, so it does not reopen after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3: {
				// Dialog 3 is an indeterminate wait while info is fetched. Cancelling it while a
				// lookup runs cancels the lookup and removes the dialog, so the next showDialog(3)
				// builds a fresh one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog. For dialog 2 it refreshes the fields from the
		// trackInfo values, and for dialog 3 it starts the lookup.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle;
				// A missing title shows track_has_no_title instead.
				if (title == null || title.length() == 0) title = getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// For each optional section (artist, album, year, stream status and description), an
			// empty value hides the heading, divider and text, and a non-empty value shows all
			// three.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied in a posted runnable, so it runs after
					// the dialog's layout pass.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3 && pendingItem != null) {
			// Starts the lookup for the pending item. A live stream is queried only when its URI
			// differs from lastHtmlUrl; otherwise the dialog opens with empty metadata.
			final AudioItem audioItem = pendingItem;
			if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					pendingItem = audioItem;
					Audio272832$16 listener = new Audio272832$16(this, audioItem);
					StreamInfoTask2 task = new StreamInfoTask2(listener);
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				} else {
					showTrackInfo(audioItem, StreamMetadata.empty());
				}
			} else {
				pendingItem = audioItem;
				Audio272832$17 listener = new Audio272832$17(this, audioItem);
				// Assets are read through an AssetFileDescriptor, with the playlist folder
				// prefixed: folder "music" and uri "a.mp3" give "music/a.mp3". Other files go to
				// StreamInfoTask with their URI.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String assetPath = audioItem.uri;
						if (playlist != null && playlist.folder != null &&
							!"".equals(playlist.folder))
						{
							assetPath = playlist.folder + "/" + assetPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and a handler
						// message is posted instead of a task being started.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio272832$18(this, audioItem));
						}
					}
				} else {
					StreamInfoTask task = new StreamInfoTask(listener);
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				}
			}
		} else if (id == 3) {
			if (handler != null) {
				handler.post(new Audio272832$19(this));
			}
		}
	}

	private boolean isNewHtml(String html) {
		// A null URI is never new; any other URI is new unless it equals lastHtmlUrl.
		return html != null && !html.equals(lastHtmlUrl);
	}

	// Fills the track info fields shown by the track info dialog
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcast;
		// Metadata counts only when it is not the shared empty instance, compared by identity. The
		// song title follows the item title after a blank line, so "Radio" and "Tune" give
		// "Radio", an empty line, then "Tune". The stream block has five lines: status, current
		// and unique listeners, peak, max and bitrate. Artist, album and year are always cleared.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clears the lookup state at once, then posts the dialog switch to the handler. The
		// handler was created on the thread that built the activity, so the dialogs change there
		// even when this is called from a task callback.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		// Makes the loaded playlist continue the service's session. The receiver has already
		// assigned it to playlist, so the identity check compares the service's playlist and the
		// loaded one directly.
		if (audioService == null || loadedPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			if (!servicePlaylist.isIdenticalTo(playlist)) {
				// A service on a different playlist is left alone.
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}

				// The service's index is trusted only if its item at that index is the one
				// playing. Otherwise the playing item is searched in the loaded playlist by item,
				// then by URI. Example: service index 4, with the playing item at 2 in the loaded
				// list, gives 2.
				int currentIndex = servicePlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						currentIndex = loadedPlaylist.indexOf(playingItem);
						if (currentIndex == -1) {
							currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}

				// An index that was not found (-1) keeps the loaded playlist's own index.
				if (loadedPlaylist.isValidIndex(currentIndex)) {
					loadedPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The loaded playlist takes the service's playback state and replaces the service's
			// playlist; a service with no playlist simply receives it.
			loadedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * One Toast is reused, so quick mode changes replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int c) {
		// -1 means the accent comes from the toolbar theme's primary colour. Without a
		// toolbar_theme attribute, the previous accent (initially translucent white) stays.
		if (c == -1) {
			int themeId = ThemeUtils.getAttrResourceId(Audio272832.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				c = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio272832.this, themeId));
				accentColor = c;
			}
		} else {
			accentColor = c;
		}

		// The tint for shuffle and repeat starts as the accent and becomes the theme's secondary
		// colour when a theme exists. updateShuffleIndicator and updateRepeatIndicator later pick
		// the tint for off and the accent for on.
		tintColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(Audio272832.this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio272832.this, themeId), accentColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(accentColor);

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.next);
		if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(accentColor);
	}

	/**
	 * Background scan that reconciles AudioCacheService records with the playlist and with the
	 * files on disk. It returns whether anything changed, so onPostExecute can redraw the list.
	 * The activity field must be set before execute, since all state is read through it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio272832 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean ret = false;

			// Per-item rules. A cached flag is cleared when enableCache is false, the file name is
			// empty or the file is missing. A DOWNLOADED item that is not flagged is flagged if
			// its file exists, else reset to NONE. With cacheAll, QUEUED items that are cacheable
			// and not live are downloaded. PLAYING or STREAMING on an item that is not playing
			// becomes STOPPED.
			if (playlist != null && activity.audioCacheService != null) {
				boolean enableCache = CachePrefs.isOfflineEnabled();
				boolean cacheAll = CachePrefs.isRetryEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean stillPlaying;

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							stillPlaying = item.matches(playingItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean cacheComplete;
								if (cacheItem.cached) {
									cacheComplete = enableCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!cacheComplete) {
										activity.audioCacheService.setItemFlag(url, false);
										ret = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										cacheComplete = enableCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
										if (cacheComplete) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										ret = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (cacheAll && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !stillPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										ret = true;
									}
								}
							}

							// The item being played is then marked STREAMING or PLAYING while
							// playback runs, or PAUSED while it is paused.
							if (samePlaylist && stillPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									ret = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									ret = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the cached-flag checks run; no playing
					// states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean mustUpdate;
								if (cacheItem.cached) {
									mustUpdate = enableCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!mustUpdate) {
										activity.audioCacheService.setItemFlag(url, false);
										ret = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										mustUpdate = enableCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
										if (mustUpdate) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										ret = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The change flag is boxed into a Boolean for AsyncTask's Object result.
			return new Boolean(ret);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}


	private void setAsSound(int trackIndex, int type) {
		// Checks run in this order, and each failure shows a toast and returns: storage is
		// mounted, a playlist exists, the index is valid, the track is not a live stream, and for
		// ringtones the device has telephony. Only then does SetRingtoneService get the item, the
		// playlist folder and the RingtoneManager type.
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!external) {
			String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast toast = Toast.makeText(Audio272832.this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist == null) {
			Toast toast = Toast.makeText(Audio272832.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}

		if (audioItem == null) {
			Toast toast = Toast.makeText(Audio272832.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			String text = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
			Toast toast = Toast.makeText(Audio272832.this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast toast = Toast.makeText(Audio272832.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		Intent intent = new Intent(Audio272832.this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private String soundTypeName(int type) {
		// Maps the three RingtoneManager types to display names. Any other value throws; the
		// callers here pass only those three.
		int nameRes;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameRes);
	}

	private String showTrackText(AudioItem audioItem) {
		// Builds "title (artist, album, genre)" from the parts present, then adds the URI for
		// remote items. Example: title "Song", artist "A", no album, genre "Rock" gives "Song (A,
		// Rock)", and a remote item at uri u gives "Song (A, Rock) u". Without a title, the URI
		// alone is used.
		String ret = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String genre = audioItem.genre;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				if (hasArtist || hasAlbum || hasGenre) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasGenre) title += ", " + genre;
					} else if (hasAlbum) {
						title += album;
						if (hasGenre) title += ", " + genre;
					} else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				ret = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				ret = audioItem.uri;
			}
		}

		// The result is wrapped in the listening_to string; without a title or URI it stays empty.
		return ret.length() > 0 ? getString(R.string.listening_to, ret) : "";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		// Handled items set processed and return true. The shuffle cases leave it false, so after
		// the mode is applied the item also goes to the superclass.
		switch (item.getItemId()) {
			// Refresh saves the scroll position, then asks the manager to expand the playlist
			// again.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				processed = true;
				break;
		case R.id.goto_current_track:
				Toast.makeText(Audio272832.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

		case R.id.share: {
			String text = "";

			// The share text prefers the service's now-playing text (unless it is no_track), plus
			// the URI of a remote item. Next comes the local current item, and last the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = showTrackText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(Audio272832.this, shareAppId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			return true;
		}

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio entries matching the current shuffle and repeat
		// modes are checked.
		MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuShuffleMode != null) {
			SubMenu subMenu = menuShuffleMode.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null) {
			SubMenu subMenu = menuRepeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Defaults to the off entry.
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built from an expander that has only its name, source,
		// modes and owner set. It then asks the manager to expand the four resource arrays and
		// save the result as Audio272832_playlist.json; a PLAYLIST_EXPANDED or ERROR broadcast
		// follows.
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272832_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio272832/playlist_748147_341420_272832";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio272832_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272832_track_files);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272832_track_titles);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272832_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272832_track_types);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272832_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file under PLAYLIST_MODE and REPEAT_MODE. It
		// is separate from the activity's getPreferences file, which holds the scroll and track
		// state.
		return this.getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Preferences win, and an unset value defaults to OFF; valueOf throws if the stored name
		// is not a RepeatMode. The playlist, service and OFF fallbacks apply only when no
		// preferences object is returned.
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else {
				if (audioService != null) {
					ret = audioService.getRepeatMode();
				} else {
					ret = Playlist.RepeatMode.OFF;
				}
			}
		}
		return ret;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same resolution as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					ret = audioService.getShuffleMode();
				} else {
					ret = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return ret;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Shuffles the local playlist. The service's playlist is shuffled only when its order
		// differs from the local one, or when there is no local playlist, so two lists already in
		// the same order stay in step. The mode is committed synchronously.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applied to the service, the local playlist and preferences; unlike shuffle, nothing is
		// reordered.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylistState() {
		// Saves the first fully visible row (0 when there is none) for refreshAdapter to scroll
		// back to, along with the playlist's playback state and current index.
		if (layoutManager == null) return;

		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service holds the same playlist as this activity; most controls and
		// receivers act on the service only then.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Write-settings access needs a runtime check only from API 23; earlier versions always
		// allow it.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean isPhoneCapable() {
		// Without a TelephonyManager the device is treated as phone-capable; otherwise any phone
		// type other than NONE counts.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return true;

		int phoneType = tm.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String sendPlaybackEvent() {
		// Returns "audio_event": the lower-cased activity type plus "_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen. If access is now granted
		// and a request is pending, the storage step continues with the saved group and position.
		// If access is still missing, the pending request is dropped.
		switch (requestCode) {
			case 50:
				boolean canWriteSettings = canWriteSettings();
				if (!canWriteSettings) {
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				} else if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(int requestCode, int arg) {
		// The pending request is stored before the dialog opens, so onActivityResult can resume
		// it. The positive button opens this package's write-settings page with request code 50.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				}
		);
	}

	private void requestRingtonePermission(int requestCode, int type) {
		// Despite its name, type receives the track position from the context menu. requestCode
		// carries the group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
		// request code, so onRequestPermissionsResult can map it back.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = type;

		if (ContextCompat.checkSelfPermission(Audio272832.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					Audio272832.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
			// When a rationale is due, the explanation dialog asks first and its positive button
			// raises the system prompt; otherwise the prompt appears directly.
			if (shouldProvideRationale) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionArg = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio272832.this,
												new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;

									default:
										pendingPermissionRequest = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(
						Audio272832.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Storage permission is already granted, so the sound is set right away and the
			// pending state cleared.
			switch (requestCode) {
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant for codes 1 to 3 sets the sound for the stored position; a denial does nothing.
		// The pending state is cleared after every result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Off shows the plain repeat icon in the tint colour. One-track shows the repeat-one icon
		// and all-tracks the plain icon, both ending in the accent colour.
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Sequential uses the shuffle icon in the tint colour; shuffle keeps the current drawable
		// and only switches to the accent colour.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing flag counts only when the service is on this playlist; after that, exactly one
		// of play and pause is visible.
		if (playing) playing = isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		// The views are cached lazily; onStop nulls titleView and seekBar but not the time views.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the value still
		// reaches the saved state.
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up; otherwise it stops the timer and
		// leaves the label visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void loadPlaylist(long maxFileAge) {
		// Asks the manager to load Audio272832_playlist.json with the given age limit. The outcome
		// arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.action.LOAD", null, Audio272832.this, Audio272832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272832_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	private PlaylistCacheTask cacheTask;

	private void playTrack(int trackNumber) {
		// The item comes from the adapter, so trackNumber must be valid there; without an item or
		// a service, only the local index changes.
		if (playlist != null) playlist.setCurrentIndex(trackNumber);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackNumber) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio272832.this, audioService.getClass());

			intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			// Nulling titleView makes updatePlayerUi replace the title with the service's
			// now-playing text.
			titleView = null;

			// If the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) return;

		// The adapter is created once; later calls only swap in the current playlist. The scroll
		// position saved by savePlaylistState is restored afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        Audio272832.this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio272832));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		// Consumes a pending autoplay by the same rule as onServiceConnected: play only when the
		// service is stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			boolean canManageService;
			if (autoPlayTrack >= 0) {
				canManageService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canManageService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				canManageService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canManageService)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylist() {
		// The playlist is handed over through Audio272832_PlaylistManager.setCurrentPlaylist
		// before the SAVE request is started.
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.action.SAVE", null, Audio272832.this, Audio272832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272832_playlist.json");
		Audio272832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshSpinner() {
		// Without a menu item, the request is only recorded for onCreateOptionsMenu. With one, the
		// spinner layout replaces the action view and no request is kept.
		refreshSpinnerActive = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	private void stopRefreshSpinner() {
		// Clears the action view and any recorded request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinnerActive = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
