/*
 * Runs an audio player screen that lists one playlist in a RecyclerView and drives playback
 * through a bound AudioService. The playlist is either built at once from string-array resources
 * or, when it is expandable, loaded or expanded by the Audio272813_PlaylistManager service, whose
 * results arrive as local broadcasts at PlaylistManagerReceiver and replace mAudioPlaylist. Button
 * clicks, list taps and context-menu choices become intents sent to AudioService. Its state,
 * position and now-playing broadcasts flow back through AudioServiceReceiver to the seek bar,
 * title, time labels and play/pause buttons. mAudioPlaylist and mAudioService are the state these
 * callbacks share, and isPlayingThisPlaylist decides whether a control acts on the service or only
 * on the local list. onStart binds the service and registers the receivers and onStop saves,
 * unbinds and unregisters them, so the two must stay paired.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that refreshList hands to PlaylistAdapter, so taps on rows arrive at onItemClick and
 * long presses at onCreateItemContextMenu.
 */
public class Audio272813 extends MivorioActivity
        implements  View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle key for mStatusText; onSaveInstanceState writes it and onCreate reads it back so the
	 * title survives recreation.
	 */
	private static final String statusKey = "StatusText";
	/**
	 * Intent extra holding a track index to start on launch; onCreate reads it into mAutoPlayTrack
	 * with -1 meaning no auto-play.
	 */
	private static final String bundleKey = "AutoPlayTrack";
	/**
	 * Activity-private preference key for the first fully visible list row; savePlaylistState
	 * writes it and refreshList scrolls back to it.
	 */
	private static final String listIndexKey = "listIndex";

	private static boolean sDefaultFlag = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker mAhHelper = new MivorioActivity.ParentChecker();

	/**
	 * The list this screen shows. onCreate builds it from resources, or PlaylistManagerReceiver
	 * replaces it after a load or expansion. onServiceConnected may swap in the service's own
	 * instance when isSameAs matches, so the UI then reads the service's current index and state.
	 */
	private Playlist mAudioPlaylist;

    /**
     * Last text given to setTrackTitle. It is kept even while the title view is missing, is saved
     * across recreation, and is compared with R.string.no_track to decide whether the title may be
     * overwritten.
     */
    private String mStatusText;
    private ImageButton mPlay;

	private ImageButton mPause;
	private TextView mTitle;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private SeekBar mSeekBar;
    /**
     * The refresh menu item, or null when mRefreshNeeded is false or the menu does not exist yet;
     * startProgress defers its spinner while this is null.
     */
    private MenuItem mProgressItem;
    /**
     * Flipped by the blinker on every tick, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean mShowProgressView = false;
	/**
	 * Main-thread handler; info-task callbacks post through it before touching dialogs and dialog
	 * fields.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * True when startProgress ran before the refresh item existed; onCreateOptionsMenu then starts
	 * the spinner. It is saved in the bundle so a pending spinner survives recreation.
	 */
	private boolean mProgressRunning;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists only.
	 */
	private boolean mRefreshNeeded;
	/**
	 * URI of the last live stream whose metadata lookup came back empty; isHtmlChanged compares
	 * against it so the same stream is not queried again, and it is saved across recreation.
	 */
	volatile String mLastBadHtml;
	/**
	 * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
	 * and onCreate uses it to choose how fresh the playlist must be.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; most callers check
	 * it for null first.
	 */
	private AudioService mAudioService;
	private AudioCacheService mAudioCacheService;
	private boolean mCacheServiceBound;
	private PlaylistLoader mCacheStatusListener;
	private boolean mServiceBound = false;
	/**
	 * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts on them.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationsEnabled = true;
	private boolean mAlarmsEnabled = true;
	private boolean mShareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean mShowMenuShare = true;
	private LocalBroadcastManager mBroadcastManager;
	private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound action
	 * waiting on the permission dialogs or the write-settings screen; -1 in both means nothing is
	 * pending.
	 */
	private int mPendingRequestCode = -1;
	private int mPendingIndex = -1;
	private int mToolbarColor;
	/**
	 * Starting widget colour, used until applyToolbarColors replaces it with a theme or swatch
	 * colour.
	 */
	private int mToolbarWidgetColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
	 * derives it from the toolbar theme or copies the primary widget colour.
	 */
	private int mToolbarWidgetSecondaryColor = -536870913;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType mStreamType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast, so rapid mode toggles replace the message instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View mTrackInfoView;
	/**
	 * Scroll offset of the description in the info dialog, restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int mInfoScrollY;
	/**
	 * Texts shown in the info dialog; each section is hidden when its string is null or empty, and
	 * all are saved across recreation.
	 */
	String mInfoTitle;
	String mInfoAlbum;
	String mInfoArtist;
	String mInfoYear;
	String mInfoMetadata;
	String mInfoDescription;
	/**
	 * Track whose information is being fetched; dialog 3 reads it to start the fetch, and it is
	 * parcelled into the bundle so a fetch in progress restarts after recreation.
	 */
	AudioItem mGettingInfoItem;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask mInfoTask;
	/**
	 * -1 until onCreate fills it from AppInfo.getThemeColor; it is passed to AppInfo.getAppName
	 * for the fallback share text.
	 */
	int mShareTitle = -1;

	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time before
	 * onServiceConnected sets mServiceBound.
	 */
	private boolean mBinding = false;

    /**
     * Cache task that onStop cancels if present.
     */
    private CacheSyncTask infoTask;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
    protected RecyclerView mRecycler;
    protected LinearLayoutManager mManager;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mRotation = -1;

	/**
	 * Track to auto-play from the launch intent; onServiceConnected or refreshList consumes it and
	 * resets it to -1 so a later reconnect does not restart it.
	 */
	private int mAutoPlayTrack = -1;
    /**
     * Whether the playlist is built by PlaylistManager expansion; it drives cached loading in
     * onCreate, reloading in onRestart and saving in onStop, and is kept in the bundle.
     */
    private boolean mPlaylistExpandable;
    /**
     * Request to play the first track once both service and playlist exist; onCreate sets it
     * false, and each consumer resets it after acting.
     */
    private boolean mAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
	 * a configuration change, and cleared in onPause.
	 */
	private boolean mConfigChanging;

	/**
	 * Reconciles this screen's playlist with the one the service holds whenever the binding is
	 * made.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; get() can return null, which the
			// later checks on mAudioService guard against.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;
            // The service is now known, so the seek bar, times, title and buttons can be filled
            // from it.
            updateServiceState();
			isProgressLoggingEnabled();
			// Blinking is per-activity state, so a service already paused on this playlist needs
			// the blinker restarted here.
			if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();
			if (mAudioPlaylist != null && mAudioService != null)
			{
				Playlist latestPlaylist = mAudioService.getPlaylist();
				// When the service holds a non-empty playlist that isSameAs ours, ours is dropped
				// in favour of the service's instance so the current index and playback state
				// match. When the service holds an unrelated non-empty playlist, neither branch
				// runs and the service keeps playing it.
				if (latestPlaylist != null && latestPlaylist.size() != 0)
				{
					if (mAudioPlaylist.isSameAs(latestPlaylist))
					{
						mAudioPlaylist = latestPlaylist;
						mAudioService.startPosition = 0;
						// isCacheSyncEnabled always returns false, so auto-resume is switched off
						// here.
						mAudioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(latestPlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so this screen's list becomes
					// the service's.
					mAudioService.setPlaylist(mAudioPlaylist);
					mAudioService.startPosition = 0;
					mAudioService.setAutoResume(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				if (mAutoPlayTrack >= 0)
				{
					// && binds tighter than ||, so this reads as stopped, or paused on a different
					// playlist. Example: the service is playing another list, so nothing plays,
					// but mAutoPlayTrack is still reset below so the request is not retried later.
					if (mAudioService.isStopped() || mAudioService.isPaused() && !mAudioPlaylist.isSameAs(mAudioService.getPlaylist()))
						playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlay = false;
				}
				else if (mAutoPlay)
				{
					playTrack(0);
					mAutoPlay = false;
				}
			}
			// The indicators are redrawn from the saved preferences, which take priority over the
			// service's modes.
			checkRepeatShuffleMode();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; mAudioService still points at the old service object until
			// onDestroy.
			mServiceBound = false;
		}
	};

    /**
     * Cache-service binding; on connect it switches the cache to one data file and preloads
     * another before any cache lookups are made.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            mAudioCacheService.switchFile("audio_cache.dat");
            mAudioCacheService.preload("Audio272813_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mCacheServiceBound = false;
			// The listener belongs to the lost connection and is dropped with it.
			mCacheStatusListener = null;
			isCacheSyncEnabled();
        }
    };

	// Blinks the current time while playback is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable()
	{
        @Override
        public void run()
		{
            // mCurrentTime is looked up lazily by setCurrentTime and may still be null when the
            // blinker ticks.
            if (mCurrentTime != null)
			{
				// Visibility is taken from the flag before flipping it, so consecutive ticks
				// alternate: visible, invisible, visible.
				mCurrentTime.setVisibility(mShowProgressView
					? View.VISIBLE : View.INVISIBLE);
                mShowProgressView = !mShowProgressView;
            }
        }
    });

	/**
	 * Polls the service position once a second while playing and reposts itself on the seek bar;
	 * updateServiceState starts the chain.
	 */
	private Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int pos = mAudioService.getPosition();
					// -1 means the service has no position yet; the bar receives -1, which SeekBar
					// clamps to its minimum, and the label shows 0:00.
					if (pos != -1)
					{
						mSeekBar.setProgress(pos);
						setCurrentTime(formatTime(pos));
					}
					else
					{
						mSeekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Reposting only while playing leaves a paused track's position frozen. After
					// onStop sets mSeekBar to null, the next tick skips this block and does not
					// repost, ending the chain.
					if (mAudioService.isPlaying())
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};

	/**
	 * Reads the saved repeat mode first. getString supplies "OFF" when nothing is stored and
	 * valueOf never returns null, so the fallbacks to the playlist or service run only when
	 * getPrefs returns null. Example: a fresh install yields OFF even if the loaded playlist says
	 * ALL_TRACKS. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences pref = getPrefs();
		Playlist.RepeatMode mode = pref != null
			? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null)
		{
			if (mAudioPlaylist != null)
				return mAudioPlaylist.repeatMode;
			if (mAudioService != null)
				return mAudioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
	 * the same fallback order.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences pref = getPrefs();
		Playlist.ShuffleMode mode = pref != null
			? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null)
		{
			if (mAudioPlaylist != null)
				return mAudioPlaylist.shuffleMode;
			if (mAudioService != null)
				return mAudioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
        return mode;
	}

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour; any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgRepeat.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imgRepeat.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only applies the primary tint, while
     * SEQUENTIAL and any other value reset the icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imgShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgShuffle.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds share text from a track. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". A shareable item gets " " plus its URL appended. Without a title, the URL
     * alone is used and is never added twice. A non-empty result is passed through
     * R.string.listening_to, and an empty one is returned as is.
     */
    private String describeTrack(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				desc = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present fields are joined with ", " inside one pair of parentheses. Example: no
				// artist, album "B" and year "2001" give "Song (B, 2001)"; only a year gives "Song
				// (2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					desc += " (";
					if (hasArtist)
					{
						desc += artist;
						if (hasAlbum)
							desc += (", " + album);
						if (hasYear)
							desc += (", " + year);
					}
					else if (hasAlbum)
					{
						desc += album;
						if (hasYear)
							desc += (", " + year);
					}
					else if (hasYear)
						desc += year;
					desc += ")";
				}
				// Only items for which isRemote is true get their URI appended, after a space, and
				// only in the titled branch.
				if (item.isRemote())
				{
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					desc = item.uri;
			}
		}
		// Returning "" rather than a formatted string lets callers detect an empty description and
		// substitute the app name.
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

    /**
     * Requests storage access before setting a sound and remembers the request in the pending
     * fields. Three paths: already granted runs setRingtone at once, a needed rationale shows a
     * confirm dialog first, and otherwise the system dialog opens. The answer then arrives at
     * onRequestPermissionsResult with the same request code.
     */
    private void checkStoragePermission(final int requestCode, final int index)
    {
        mPendingRequestCode = requestCode;
        mPendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // mPendingRequestCode equals requestCode when the
                                            // dialog was opened, and reading the field lets the
                                            // listener run after the method has returned.
                                            ActivityCompat.requestPermissions(
                                                Audio272813.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRequestCode);
                                            break;
                                        }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        {
                                            // Declining or dismissing clears the pending action,
                                            // so a later result cannot act on a stale index.
                                            mPendingRequestCode = -1;
                                            mPendingIndex = -1;
                                            break;
                                        }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mPendingRequestCode = -1;
                                mPendingIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
			// Request codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code
			// sets nothing.
			switch (requestCode)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
            // The action has run, so nothing is left pending.
            mPendingRequestCode = -1;
            mPendingIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes. On OK the system settings screen opens with
     * request code 50, and onActivityResult then continues into checkStoragePermission with the
     * pending values. The full order is write settings, then storage, then setRingtone.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        mPendingRequestCode = requestCode;
        mPendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    // The package: URI makes the settings screen open on this
                                    // app's own entry.
                                    intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                    startActivityForResult(intent, 50);
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                {
                                    mPendingRequestCode = -1;
                                    mPendingIndex = -1;
                                    break;
                                }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-press or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Before API 23 this permission is granted at install time, so only M and later need the
     * runtime check.
     */
    private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
            return Settings.System.canWrite(this);
        }
		else
		{
            return true;
        }
    }


    /**
     * Treats a missing TelephonyManager as having phone service and otherwise checks for a phone
     * radio; it hides the ringtone entry and rejects ringtones on devices without one.
     */
    private boolean hasPhoneService()
	{
		boolean hasService = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasService;
	}


	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than maxAge milliseconds;
	 * 86400000 is 24 × 60 × 60 × 1000, one day. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.action.LOAD",
			null, this, Audio272813_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272813_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Fills the info-dialog fields for a live stream. A song title from the metadata is added
     * below the item title after two line breaks. The metadata block lists online status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are blanked so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata result)
    {
        String metadata;
        // StreamMetadata.empty() is compared by reference, so the no-data case is detected as that
        // exact instance.
        if (result != null && result != StreamMetadata.empty())
        {
            String ls = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                mInfoTitle = item.title + ls + ls + result.getSongTitle();
            else
                mInfoTitle = item.title;
            metadata = getString(result.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
				getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) + ls +
				getString(R.string.metadata_peak_listeners,
					result.peakListeners) + ls +
				getString(R.string.metadata_max_listeners,
					result.maxListeners) + ls +
				getString(R.string.metadata_bitrate,
					result.bitrate);
        }
        else
        {
            mInfoTitle = item.title;
            metadata = "";
        }
        mInfoMetadata = metadata;
        mInfoArtist = "";
        mInfoAlbum = "";
        mInfoYear = "";
        mInfoDescription = item.description;
    }

    /**
     * Result callback for a stream lookup that may run off the main thread, which is why the
     * dialog work is posted to mHandler. It closes progress dialog 3, fills the fields and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        mInfoTask = null;
        mGettingInfoItem = null;

        if (mHandler != null)
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    mInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no metadata is remembered, so the next request
					// for the same URI shows the dialog without querying again.
					if ((result == null || result == StreamMetadata.empty()) && item.type.isLiveStream() && isHtmlChanged(item.uri))
						mLastBadHtml = item.uri;
                }
            });
    }

    /**
     * The cache service maps a cache file name to a full path; without a bound cache service or
     * with an empty name the file counts as not cached.
     */
    private boolean isFileCached(String path)
    {
        return mAudioCacheService != null && path != null && path.length() > 0
            && new File(mAudioCacheService.getPath(path)).exists();
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Constant switches: state refresh and now-playing text return true, progress logging and
     * cache sync return false, so setAutoResume(isCacheSyncEnabled()) always passes false.
     */
    private static boolean isServiceStateRefreshEnabled()
    {
        return true;
    }

    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist)
    {
        if (mAudioService != null && playlist != null)
        {
            // Nothing needs reconciling when the service has no playlist yet; the new one is
            // simply handed over below.
            Playlist oldPlaylist = mAudioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkState();
                // When the service's list is a different object from ours, it must still be the
                // same list as the new one, or the service keeps its own and the method returns.
                if (!oldPlaylist.isIdenticalTo(mAudioPlaylist))
                {
                    if (!oldPlaylist.isSameAs(playlist))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    // The old playlist's index is trusted only if it still points at the track the
                    // service is playing; otherwise the new list is searched by item and then by
                    // URI. Example: the old index is 3 but the playing track now sits at 5, so
                    // indexOf returns 5.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), mAudioService.getCurrentItem()))
                    {
                        AudioItem item = mAudioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Copies the service's playback state so rows draw the right state before the
                // service reports again.
                playlist.playbackState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action))
            {
			}
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action))
            {
			}
        }
    }

	/**
	 * Receives the outcome of loadPlaylist, expandPlaylist and savePlaylist from the playlist
	 * manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before mAudioPlaylist is replaced, so it records whether the service
				// held nothing or held the previous version of this list.
				boolean replaceService = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mAudioPlaylist));
				// Modes come from the saved preferences, so the user's choice overrides whatever
				// the loaded file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio272813_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mAudioPlaylist = playlist;
					mAudioPlaylist.repeatMode = repeatMode;
					mAudioPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over to the new list
					// before the adapter redraws.
					syncServicePlaylist(mAudioPlaylist);
					refreshList();
					checkRepeatShuffleMode();
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();
					if (replaceService)
					{
						// When the service held this list or nothing, it now gets the new instance
						// even if syncServicePlaylist returned early.
						mAudioService.setPlaylist(mAudioPlaylist);
						mAudioService.startPosition = 0;
					}
					isServiceStateRefreshEnabled();
					updateServiceState();
					isProgressLoggingEnabled();
					if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
					isCacheSyncEnabled();
				}
			}
			else if ("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable cached file, so the list is rebuilt from resources through expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replaceService = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mAudioPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio272813_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mAudioPlaylist = playlist;
					mAudioPlaylist.repeatMode = repeatMode;
					mAudioPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mAudioPlaylist);
					refreshList();
					checkRepeatShuffleMode();
					if (replaceService)
					{
						mAudioService.setPlaylist(mAudioPlaylist);
						mAudioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}
                // Clears the spinner started by expandPlaylist whether or not a playlist was
                // produced.
                stopProgress();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws for an unknown status name; only an expansion error stops the
					// spinner.
					switch (PlaylistStatus.valueOf(statusText))
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
                            stopProgress();
                            break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts, but only while the service's playlist isSameAs this
	 * screen's, so playback of another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					// While preparing, the pause button shows at once and the bar and time reset
					// to zero for the new track.
					case Preparing:
						if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (mStatusText != null
							&& !mStatusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						break;
					case Playing:
						isServiceStateRefreshEnabled();
						// Re-reads duration and position and restarts the once-a-second updater
						// for the track now playing.
						updateServiceState();
						updatePlayPauseButtons(true);
                        stopBlink();
                        break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
                // Rows redraw after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action))
			{
                if (mSeekBar != null)
                {
                    // The position is in milliseconds, the same unit the seek bar range uses and
                    // formatTime expects.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                    isProgressLoggingEnabled();
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While the service is stopped, any
				// other text is blanked unless the title already shows no-track. Example: stopped
				// with title "Song" and incoming "Song" gives "".
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped
					&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one is ignored.
				String error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}


	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * service's current track, returning whether anything changed so onPostExecute can redraw. The
	 * activity field must be assigned before execute, since doInBackground reads everything
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio272813 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.mAudioPlaylist;
			boolean changed = false;
			if (playlist != null && activity.mAudioCacheService != null)
			{
				// Both preferences are read once per run, so a change during the pass takes effect
				// on the next run.
				boolean cachingEnabled = CachePrefs.isOfflineEnabled();
				boolean queueingEnabled = CachePrefs.isRetryEnabled();
				if (activity.mAudioService != null)
				{
					// When the service plays another list, current is the empty item, so no row
					// matches it and every PLAYING or STREAMING row is set to STOPPED.
					boolean isCurrent = activity.mAudioPlaylist.isSameAs(activity.mAudioService.getPlaylist());
					AudioItem current = isCurrent ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

					int count = activity.mAudioPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.mAudioPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean itemIsCurrent = item.matches(current);
							if (activity.mAudioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.mAudioCacheService.getItem(url);
								// A record flagged cached loses the flag when its file is gone or
								// offline caching is off.
								if (cacheItem.cached)
								{
									boolean qruCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
									if (!qruCached)
									{
										activity.mAudioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean qruCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
									if (qruCached)
										activity.mAudioCacheService.setItemFlag(url, true);
									else
										activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED records are downloaded again only when retry is enabled
								// and the item is cacheable and not a live stream.
								if (queueingEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.mAudioCacheService.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A record still marked playing or streaming that is not the
									// service's current track is marked STOPPED.
									if (!isCurrent || !itemIsCurrent)
									{
										activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isCurrent && itemIsCurrent)
							{
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
										activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.mAudioService.isPaused())
								{
									activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; playback statuses are
					// left untouched.
					int count = activity.mAudioPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.mAudioPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.mAudioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.mAudioCacheService.getItem(url);
								boolean qruCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
								if (cacheItem.cached)
								{
									if (qruCached)
										continue;
									activity.mAudioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (qruCached)
										activity.mAudioCacheService.setItemFlag(url, true);
									else
										activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.mAudioPlaylist != null)
			{
				AudioCacheService svc = activity.mAudioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// A cancelled task skips the redraw; onStop cancels the running task.
			if (!isCancelled())
			{
				if (changed && activity.mRecycler != null)
				{
					RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}


	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
        if (position < 0) {
            return;
        }
		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
	}


    /**
     * Each entry's item id carries the row position and its group id the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (mAudioPlaylist != null && mAudioPlaylist.isValidIndex(position))
		{
			AudioItem item = mAudioPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a phone radio.
			if (mRingtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (mNotificationsEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (mAlarmsEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (mShareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();
		// An id of -1 carries no row position, so the base class handles it.
		if (index == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (mAudioPlaylist != null)
			{
				AudioItem item1 = mAudioPlaylist.getItem(index);
				if (item1 != null)
				{
					mGettingInfoItem = item1;
					// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
					// mGettingInfoItem.
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
				if (!mRingtoneEnabled)
					break;
		        // Each set-sound group first needs write-settings access, then storage access; a
		        // disabled group breaks out and still returns true at the end.
		        if (canWriteSettings())
			        checkStoragePermission(1, index);
		        else
			        requestWriteSettingsPermission(1, index);
                return true;
			case 2:
				if (!mNotificationsEnabled)
					break;
		        if (canWriteSettings())
			        checkStoragePermission(2, index);
		        else
			        requestWriteSettingsPermission(2, index);
                return true;
			case 3:
				if (!mAlarmsEnabled)
					break;
		        if (canWriteSettings())
			        checkStoragePermission(3, index);
		        else
			        requestWriteSettingsPermission(3, index);
                return true;

            case 4:
				if (mShareEnabled)
				{
					if (mAudioPlaylist != null)
					{
						AudioItem audioItem = mAudioPlaylist.getItem(index);
						if (audioItem != null)
						{
							String trackDesc = describeTrack(audioItem);
							// describeTrack returns "" when the item has neither title nor URI, so
							// the share text falls back to the app name.
							if (trackDesc.length() == 0)
								trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, mShareTitle));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
                break;

			// Download, then play when done: a PendingIntent for AudioService PLAY is built with
			// the track index, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the playlist file. It goes to the bound cache service, or to a DOWNLOAD
			// intent with AUTOPLAY true when none is bound. IdGenerator ids keep each
			// PendingIntent's request code distinct, so one download's intent does not replace
			// another's.
			case 11:
                {
                    Playlist pl = mAudioPlaylist;
                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", pl.id);
                            autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272813_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                            Intent loadPlaylistIntent = Audio272813_PlaylistManager.createLoadIntent(this,
                                "Audio272813_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pi != null)
                            {
                                if (mAudioCacheService != null)
                                    mAudioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                                else
                                {
                                    Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pi);
                                    startService(serviceIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;

			// Download without playback: live streams and non-cacheable items are skipped, and the
			// request goes to the cache service directly or through a DOWNLOAD intent.
			case 12:
                {
                    Playlist pl = mAudioPlaylist;
                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (mAudioCacheService != null)
                                mAudioCacheService.downloadFile(audioItem.uri);
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                {
                    Playlist pl = mAudioPlaylist;
                    if (pl != null && mAudioCacheService != null)
                    {
                        AudioItem audioItem = pl.getItem(index);
                        if (audioItem != null)
                            mAudioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause only acts when the row is the current track of the list the service is
			// playing; auto-resume is switched off first.
			case 16:
				boolean came = mAudioService != null && mAudioPlaylist != null &&
					mAudioPlaylist.isSameAs(mAudioService.getPlaylist()) && mAudioPlaylist.isCurrentIndex(index);
				if (came)
				{
					mAudioService.startPosition = 0;
					mAudioService.setAutoResume(false);
					intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
				return true;

			case 17:
				came = mAudioService != null && mAudioPlaylist != null &&
					mAudioPlaylist.isSameAs(mAudioService.getPlaylist()) && mAudioPlaylist.isCurrentIndex(index);
				if (came)
				{
					mAudioService.startPosition = 0;
					mAudioService.setAutoResume(false);
					intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
				return true;

			// Rewinds a track. The current playing row seeks to 0 and also has its stored progress
			// cleared; other rows only have their stored progress in the cache reset. Rows redraw
			// when either happened.
			case 18:
				boolean changed = false;
				if (mAudioService != null && mAudioPlaylist != null)
				{
					if (mAudioPlaylist.isSameAs(mAudioService.getPlaylist())
						&& mAudioPlaylist.isCurrentIndex(index))
					{
						mAudioService.startPosition = 0;
						mAudioService.setAutoResume(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null)
							mAudioCacheService.setProgress2(mAudioPlaylist.getUri(index), 0);
						changed = true;
					}
					else if (mAudioCacheService != null)
					{
						mAudioCacheService.setProgress2(mAudioPlaylist.getUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

            // Deletes a track's cached file through the bound cache service or a DELETE intent.
            case 19:
                {
                    Playlist pl = mAudioPlaylist;
                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(index);
                        if (audioItem != null)
                        {
                            if (mAudioCacheService != null)
                                mAudioCacheService.deleteCache(audioItem.uri);
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                return true;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached when a disabled set-sound or share group breaks out of the switch.
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
	        // Code 50 is the return from the write-settings screen. If access is now allowed, the
	        // pending action continues to the storage check; otherwise it is dropped.
	        case 50:
	        {
		        if (canWriteSettings())
				{
					if (mPendingRequestCode != -1 && mPendingIndex != -1)
						checkStoragePermission(mPendingRequestCode, mPendingIndex);
		        }
		        else
		        {
			        mPendingRequestCode = -1;
			        mPendingIndex = -1;
		        }
		        break;
	        }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The callback carries only the request code, so the track comes from mPendingIndex. The
	 * pending fields are cleared afterwards for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(mPendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(mPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(mPendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		mPendingRequestCode = -1;
		mPendingIndex = -1;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


    /**
     * Syncs the control strip with the service. The seek bar is looked up again because onStop
     * clears it. When the service is on this playlist, the bar is enabled, sized to the duration,
     * set to the position, given a seek listener and the updater is scheduled; otherwise
     * everything resets to zero and no-track.
     */
    private void updateServiceState()
    {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            if (mAudioService != null && isPlayingThisPlaylist())
            {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack())
                {
					mSeekBar.setMax(mAudioService.getDuration());
                    // The service's text replaces the title only when none is shown or it is the
                    // no-track text, so an error or status message stays.
                    if (mTitle == null || mStatusText == null
                        || mStatusText.equals(getString(R.string.no_track)))
                            setTrackTitle(mAudioService.getNowPlayingText());
					int pos = mAudioService.getPosition();
					String posText;
					if (pos != -1)
					{
						mSeekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					}
					else
					{
						mSeekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);
                    int duration = mAudioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (mAudioService.isPlaying())
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
                } else
                    mSeekBar.setProgress(0);
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this list;
                        // otherwise the label just follows the thumb.
                        if (fromUser && mAudioService != null) {
                            if (isPlayingThisPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
					{
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
					{
                    }
                });
				// mAudioService is non-null inside this branch, since isPlayingThisPlaylist
				// checked it.
				updatePlayPauseButtons(mAudioService.isPlaying());
			} else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (mAudioService == null)
				return;
			// Play makes this screen's list the service's list outright, starting at its current
			// index or 0 when there is no playlist.
			mAudioService.setPlaylist(mAudioPlaylist);
			mAudioService.startPosition = 0;
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
				mAudioPlaylist != null ? mAudioPlaylist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (mAudioService == null)
				return;
			Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (mAudioService == null)
				return;
			Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			// With the service on this list, previous goes to the service; otherwise only the
			// local selection moves and the rows redraw.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (mAudioPlaylist != null)
			{
				mAudioPlaylist.previous();
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (mAudioPlaylist != null)
			{
				mAudioPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
            else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode)
                {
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


	/**
	 * Sets up the screen in order: toolbar title, control strip, button listeners, list, restored
	 * state, auto-play request, then the playlist source, ad, rotation and colours. Service
	 * binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272813_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control strip keeps the id given in its own
            // layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        if (mPlay == null) {
            mPlay = (ImageButton) findViewById(R.id.play);
        }
        if (mPlay != null) {
            mPlay.setOnClickListener(this);
        }
        if (mPause == null) {
            mPause = (ImageButton) findViewById(R.id.pause);
        }
        if (mPause != null) {
            mPause.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

		mRecycler = (RecyclerView)findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mManager);

		if (mShareTitle == -1) {
			mShareTitle = AppInfo.getThemeColor(this);
		}

        boolean ready;
		if (savedInstanceState != null)
		{
			// ready is true when the info dialog was open or a fetch was in progress, and later
			// makes the playlist load with maxAge 0 instead of a day.
			ready = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = ready;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mGettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mGettingInfoItem != null)
				ready = true;
			mInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mInfoYear = savedInstanceState.getString("TrackInfoYear");
			mInfoMetadata = savedInstanceState.getString("TrackInfoShoutcast");
			mInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString(statusKey);
			if (mStatusText != null)
				setTrackTitle(mStatusText);
			mProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			ready = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			mAutoPlayTrack = intent.getIntExtra(bundleKey, -1);
		}
        mAutoPlay = false;

        // If the manager is idle, an expandable list is loaded from its cached file, while a fixed
        // list is built at once from the resource arrays and shown.
        if (!Audio272813_PlaylistManager.isLoadingOrExpanding(this))
        {
            mPlaylistExpandable = Playlist.isExpandable(this,
                R.array.Audio272813_track_types, R.array.Audio272813_track_files);
            if (mPlaylistExpandable)
            {
                mRefreshNeeded = true;
                if (!mShowingTrackInfo && !ready)
                    loadPlaylist(86400000L);	// load cached if not older than a day
                else
                    loadPlaylist(0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272813/playlist_748147_341420_272813";
                expander = expander.fromResources(this,
                        R.array.Audio272813_track_files,
                        R.array.Audio272813_track_titles,
                        R.array.Audio272813_track_descriptions,
                        R.array.Audio272813_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                mAudioPlaylist = expander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy, so the result will arrive through the receiver registered in
            // onStart; a fresh launch recomputes the flags, and the spinner shows if an expansion
            // is running.
            if (savedInstanceState == null)
                mRefreshNeeded = mPlaylistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272813_track_types, R.array.Audio272813_track_files);
            if (Audio272813_PlaylistManager.isExpanding(this))
                startProgress();
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			mRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the widget colour from the toolbar theme.
		applyToolbarColors(-1);
	}


	/**
	 * With -1 the primary widget colour comes from the toolbar_theme attribute, and if that
	 * attribute is missing the previous colour stays. The secondary colour is derived from the
	 * same theme, or equals the primary one. Play, pause, previous, next, title and both times get
	 * the primary colour, and the shuffle and repeat indicators get the secondary.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
				mToolbarWidgetColor = color;
			}
		}
		else
			mToolbarWidgetColor = color;
		mToolbarWidgetSecondaryColor = mToolbarWidgetColor;
		int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0)
		{
			mToolbarWidgetSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId),
				mToolbarWidgetColor);
		}

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
			text.setTextColor(mToolbarWidgetColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(mToolbarWidgetColor);
		imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
			imgView.setColorFilter(mToolbarWidgetSecondaryColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(mToolbarWidgetColor);
	}


	/**
	 * Managed dialogs: 2 is track info and 3 the fetching progress. Each is created once and
	 * cached until removeDialog, while onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mShowingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mShowingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds it again and starts a new fetch.
						if (mInfoTask != null)
						{
							mInfoTask.cancel(true);
							mInfoTask = null;
							mGettingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// The view is filled only while mShowingTrackInfo is true, which showTrackInfo and
				// the asset callback set before showDialog(2).
				if (mShowingTrackInfo)
				{
					if (mTrackInfoView != null)
					{
						TextView title = (TextView) mTrackInfoView.findViewById(R.id.title_text);
						if (title != null)
							title.setText(mInfoTitle != null && mInfoTitle.length() > 0
								? mInfoTitle : getString(R.string.track_has_no_title));

						View heading = mTrackInfoView.findViewById(R.id.artist_heading);
						View line = mTrackInfoView.findViewById(R.id.artist_line);
						TextView text = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
						// Each section (artist, album, year, stream metadata, description) shows
						// its heading, divider line and text together when its string is non-empty
						// and hides all three otherwise.
						if (mInfoArtist != null && mInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (text != null)
							{
								text.setText(mInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (text != null)
								text.setVisibility(View.GONE);
						}

						heading = mTrackInfoView.findViewById(R.id.album_heading);
						line = mTrackInfoView.findViewById(R.id.album_line);
						text = (TextView) mTrackInfoView.findViewById(R.id.album_text);
						if (mInfoAlbum != null && mInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (text != null)
							{
								text.setText(mInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (text != null)
								text.setVisibility(View.GONE);
						}

						heading = mTrackInfoView.findViewById(R.id.year_heading);
						line = mTrackInfoView.findViewById(R.id.year_line);
						text = (TextView) mTrackInfoView.findViewById(R.id.year_text);
						if (mInfoYear != null && mInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (text != null)
							{
								text.setText(mInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (text != null)
								text.setVisibility(View.GONE);
						}

						heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
						line = mTrackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
						if (mInfoMetadata != null && mInfoMetadata.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (text != null)
							{
								text.setText(mInfoMetadata);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (text != null)
								text.setVisibility(View.GONE);
						}

						heading = mTrackInfoView.findViewById(R.id.description_heading);
						line = mTrackInfoView.findViewById(R.id.description_line);
						text = (TextView) mTrackInfoView.findViewById(R.id.description_text);
						if (mInfoDescription != null && mInfoDescription.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (text != null)
							{
								text.setText(mInfoDescription);
								text.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
								// Posting the scroll lets it run after the dialog is laid out, so
								// the restored offset is not lost.
								if (scroll != null)
									scroll.post(new Runnable()
									{
										@Override
										public void run()
										{
											scroll.scrollTo(0, mInfoScrollY);
										}
									});
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (text != null)
								text.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Each time the progress dialog is shown, a lookup starts for mGettingInfoItem. Live
			// streams are queried unless their URI was recorded as returning nothing, in which
			// case the dialog opens at once with empty metadata.
			case 3:
				final AudioItem item = mGettingInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isHtmlChanged(item.uri))
						{
							mGettingInfoItem = item;
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener()
							{
								@Override
								public void onResult(StreamMetadata result)
								{
									showTrackInfo(item, result);
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(listener);
							mInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{
						mGettingInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo result)
							{
								mInfoTask = null;
								mGettingInfoItem = null;
								if (mHandler != null)
								{
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											// Missing results fall back to the item's own title,
											// and artist, album and year become "".
											mInfoTitle = result != null && result.title != null && result.title.length() > 0
												? result.title : item.title;
											mInfoArtist = result != null ? result.artist : "";
											mInfoAlbum = result != null ? result.album : "";
											mInfoYear = result != null ? result.year : "";
											mInfoMetadata = "";
											mInfoDescription = item.description;
											mInfoScrollY = 0;
											mShowingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Assets are opened relative to the playlist folder when it has one.
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							mInfoTask = task;
							try
							{
								String uri = item.uri;
								String folder = mAudioPlaylist != null ? mAudioPlaylist.folder : null;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the progress dialog is replaced by an error toast.
								e.printStackTrace();
								mInfoTask = null;
								mGettingInfoItem = null;
								if (mHandler != null)
								{
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio272813.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							mInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No item to look up, for example after recreation without a saved fetch, so
					// the dialog closes with an error toast.
					if (mHandler != null)
					{
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio272813.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}


	@Override
	protected void onDestroy()
	{
		// Cancelling the lookup here keeps its callback from posting dialog work after the
		// activity is gone.
		if (mInfoTask != null)
		{
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mGettingInfoItem = null;
		mAudioService = null;
		// The blinker's runnable would otherwise keep toggling a view of a destroyed activity.
		if (mBlinker != null)
			mBlinker.stop();

        super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon when enabled and removed from the menu
		// otherwise.
		if (mShowMenuShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable lists, and a spinner deferred by
        // startProgress is started now that the item exists.
        if (mRefreshNeeded) {
            mProgressItem = menu.findItem(R.id.refresh);
            if (mProgressRunning)
                startProgress();
        } else {
            mProgressItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes read from
	 * preferences; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem mi1 = menu.findItem(R.id.shuffle_mode);
        if (mi1 != null) {
            SubMenu subMenu = mi1.getSubMenu();
            if (subMenu != null) {
                int mid = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem cmi = subMenu.findItem(mid);
                if (cmi != null) {
                    cmi.setChecked(true);
                }
            }
        }
        mi1 = menu.findItem(R.id.repeat_mode);
        if (mi1 != null) {
            SubMenu subMenu = mi1.getSubMenu();
            if (subMenu != null) {
                int mid;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        mid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mid = R.id.repeat_mode_all;
                        break;
                    default:
                        mid = R.id.repeat_mode_off;
                        break;
                }
                MenuItem cmi = subMenu.findItem(mid);
                if (cmi != null) {
                    cmi.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;
        switch(item.getItemId()) {
            // Refresh saves the scroll position and current track, then rebuilds the list through
            // the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is also passed to super after
            // the mode changes.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (mAudioPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mAudioPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mAudioPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String status = "";
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item, then a description of the local current track, then the app name.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, title);
                    AudioItem item1 = mAudioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (status.length() > 0)
                            status += " ";
                        status += item1.uri;
                    }
                } else {
                    Playlist playlist = mAudioPlaylist;
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            status = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, mShareTitle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }


	/**
	 * A null URL counts as unchanged, so no lookup starts for it.
	 */
	private boolean isHtmlChanged(String url)
	{
		return url != null && !url.equals(mLastBadHtml);
	}


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    // Shows the refresh progress once the menu item exists, otherwise defers it
    private void startProgress()
    {
        // Once the spinner is shown the deferral flag is cleared; without the item the flag asks
        // onCreateOptionsMenu to show it later.
        if (mProgressItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(mProgressItem, R.layout.actionbar_indeterminate_progress);
            mProgressRunning = false;
        }
        else
            mProgressRunning = true;
    }


    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopProgress()
    {
        if (mProgressItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(mProgressItem, (View) null);
        mProgressRunning = false;
    }


	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving the screen stores the scroll position, playback state name and current index.
		savePlaylistState();

		mConfigChanging = false;
	}


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state for recreation. The scroll offset is read from the live view
     * only while the info dialog is showing; otherwise no offset is stored and onCreate restores
     * 0.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        if (mGettingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingInfoItem);
		savedInstanceState.putString("LastBad7Html", mLastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", mInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", mInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", mInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", mInfoArtist);
		savedInstanceState.putString("TrackInfoYear", mInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", mInfoMetadata);
		savedInstanceState.putString("TrackInfoDescription", mInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", mProgressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", mRefreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		savedInstanceState.putString(statusKey, mStatusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * When an expandable list comes back to the front, the manager's status decides the refresh:
	 * EXPANDED expands again and SAVED reloads the cached file; other statuses leave the list as
	 * it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
        if (mPlaylistExpandable)
        {
			AdManager.refresh();
			PlaylistStatus status = Audio272813_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);	// load cached if not older than a day
        }
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		mStreamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; mBinding blocks a second
        // bind until onStop.
        if (!mServiceBound && !mBinding)
        {
            mBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, so the registrations match the
		// unregisters in onStop.
		if (mAudioServiceReceiver == null)
        {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, audioServiceFilter);
		}
		if (mSetRingtoneReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            audioServiceFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, audioServiceFilter);
        }
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
		}
        // Shows the last known service state at once instead of waiting for the connection.
        updateServiceState();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since expandPlaylist
        // asks it to save after expanding.
        if (mPlaylistExpandable && !Audio272813_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

		// Unbinds whenever a bind was requested. mBinding is reset so the next onStart binds
		// again.
		if (mServiceBound || mBinding)
		{
			unbindService(mConnection);
			mServiceBound = false;
			mBinding = false;
		}
		if (mAudioServiceReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// View references are dropped so onStart and the lazy setters look them up again.
		mTitle = null;
	    mSeekBar = null;
	    stopProgress();
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int widgetColor)
	{
		// -1 means the swatch has no background colour; the widget colour is applied either way.
		if (backgroundColor != -1)
		{
			mToolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(mToolbarColor);
		}
		applyToolbarColors(widgetColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272813_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" argument.
		return mAhHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the manager returns
     * -1, in activity-private preferences with the playback state name and current index; commit
     * writes synchronously.
     */
    private void savePlaylistState() {
        if (mManager != null) {
            int pos = mManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, pos);
                    if (mAudioPlaylist != null) {
                        editor.putString("playerState", mAudioPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mAudioPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


	/**
	 * Named preferences file holding the repeat and shuffle modes, separate from the
	 * activity-private preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * True when the service's playlist isSameAs this one, whether or not anything is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return mAudioService != null && mAudioPlaylist != null && mAudioPlaylist.isSameAs(mAudioService.getPlaylist());
	}

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button replaces play only when playing and the service is on this list.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (mPlay == null)
            mPlay = (ImageButton) findViewById(R.id.play);
        if (mPlay != null)
        {
            if (showPause)
                mPlay.setVisibility(View.GONE);
            else
                mPlay.setVisibility(View.VISIBLE);
        }
        if (mPause == null)
            mPause = (ImageButton) findViewById(R.id.pause);
        if (mPause != null)
        {
            if (showPause)
                mPause.setVisibility(View.VISIBLE);
            else
                mPause.setVisibility(View.GONE);
        }
    }


	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls back
	 * to the saved row. With a bound service it also consumes auto-play requests by the same rule
	 * as onServiceConnected: only a stopped service, or one paused on another list, starts
	 * playing.
	 */
	private void refreshList()
	{
		if (mRecycler == null)
		{
			return;
		}

        if (mRecycler.getAdapter() == null) {
            mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mAudioPlaylist, R.layout.audio_list_row_audio272813));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(mAudioPlaylist);
		}

		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int prevIndex = pref.getInt(listIndexKey, 0);
			if (mManager != null) {
				mManager.scrollToPosition(prevIndex);
			}
		}

		if (mAudioPlaylist != null && mAudioService != null)
		{
			if (mAutoPlayTrack >= 0)
			{
				boolean playlistLoaded = mAudioPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !playlistLoaded)
				{
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method returns here and mAutoPlay stays false.
				if (!mAutoPlay)
					return;
				boolean playlistLoaded = mAudioPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !playlistLoaded)
				{
					playTrack(0);
				}
			}
			mAutoPlay = false;
		}
	}


	private void checkRepeatShuffleMode()
	{
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
	}


	private void resetProgress()
	{
		if (mSeekBar == null)
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null)
			mSeekBar.setProgress(0);
		setCurrentTime("0:00");
	}


	private void setCurrentTime(String text)
	{
		if (mCurrentTime == null)
			mCurrentTime = (TextView) findViewById(R.id.time_current);
		if (mCurrentTime != null)
			mCurrentTime.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (mTotalTime == null)
			mTotalTime = (TextView) findViewById(R.id.time_total);
		if (mTotalTime != null)
			mTotalTime.setText(text);
	}

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
	{
        int typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
		return getString(typeName);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the index is valid,
	 * then rejects live streams and ringtones on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, playlist folder and type, and reports back through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Playlist playlist = mAudioPlaylist;
			if (playlist != null)
			{
				AudioItem item;
				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}


	private void setTrackTitle(String text)
	{
		// The text is stored before the view lookup so it survives even when the view is not
		// found.
		mStatusText = text;
		if (mTitle == null)
			mTitle = (TextView) findViewById(R.id.track_title);
		if (mTitle != null)
			mTitle.setText(text);
	}

	/**
	 * Seeds the manager with an empty playlist that carries the current modes and owner, then
	 * sends the resource array ids to fill it. SAVE_AFTER_EXPANDING makes the manager write the
	 * file afterwards; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio272813_PlaylistManager.class);
		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio272813/playlist_748147_341420_272813";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio272813_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio272813_track_files);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio272813_track_titles);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio272813_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio272813_track_types);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272813_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272813.PlaylistManager.action.SAVE",
			null, this, Audio272813_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272813_playlist.json");
		// The manager reads the static current playlist, so it must be set before the service
		// starts.
		Audio272813_PlaylistManager.setCurrentPlaylist(mAudioPlaylist);
		startService(intent);
	}

    private void startBlink()
    {
        if (mBlinker != null)
            mBlinker.start();
    }

    private void stopBlink()
    {
        // Forces the time visible so stopping mid-blink does not leave it hidden; without a known
        // view the blinker keeps running.
        if (mBlinker != null && mCurrentTime != null) {
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }


	/**
	 * Selects the index first, so the local selection moves even when the method returns early for
	 * a missing item or service. It then hands the playlist to the service and sends PLAY with the
	 * index. mTitle is cleared so the next title update finds the view again. When not yet bound,
	 * it binds with the same play intent; otherwise it refreshes the controls at once.
	 */
	private void playTrack(int index)
	{
		if (mAudioPlaylist != null)
			mAudioPlaylist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
		AudioItem item =  adapter != null ? adapter.getItem(index) : null;
		if (item == null || mAudioService == null)
			return;

		mAudioService.setPlaylist(mAudioPlaylist);
		mAudioService.startPosition = 0;
		mAudioService.setAutoResume(false);
		Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
		intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
		startService(intent);
        mTitle = null;

		if (!mServiceBound)
		{
			mBinding = true;
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateServiceState();
	}

	/**
	 * Applies the repeat mode to the service and the local list, redraws the indicator, stores the
	 * mode for getRepeatMode, and toasts only a non-empty status.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		if (mAudioService != null)
            mAudioService.setRepeatMode(repeatMode);
		if (mAudioPlaylist != null)
			mAudioPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
			showToast(status);
	}

	/**
	 * Shuffling reorders the local list, and the service's list is reshuffled only when its order
	 * differs from ours. Example: after onServiceConnected adopted the service's instance, both
	 * are one object, so it is shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
	{
        if (mAudioPlaylist != null) {
            mAudioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mAudioPlaylist.shuffle();
            }
        }
        Playlist anotherPlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (anotherPlaylist != null) {
			anotherPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(mAudioPlaylist != null ? !anotherPlaylist.hasSameOrder(mAudioPlaylist) : true))
			{
				anotherPlaylist.shuffle();
			}
        }

        updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
			showToast(status);
	}

	/**
	 * An empty text shows nothing; otherwise the single toast is created once and its text
	 * replaced.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    if (toast != null)
			{
				toast.setText(text);
		        toast.show();
		    }
		}
	}


	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
}
