/*
 * Runs a screen that lists an audio playlist and drives a bound AudioService with play, pause,
 * previous, next, seek, shuffle and repeat controls, track-info dialogs and per-track context
 * actions such as setting ringtones, sharing and caching. onStart binds the service and registers
 * three local receivers, and onStop unbinds and unregisters them. In between, service broadcasts
 * about state, position and now-playing text update the controls, and only while the service plays
 * this screen's playlist. The playlist is either built at once from resource arrays or comes from
 * Audio272834_PlaylistManager, which loads a saved JSON file or expands the arrays and then
 * broadcasts the result through a static holder. Each new list is reconciled with the service's
 * copy. Shuffle and repeat modes are kept in shared preferences and copied onto both the local and
 * the service playlists.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList installs. The fields below are shared by the
 * lifecycle callbacks, the service connection and the broadcast receivers, and all of them run on
 * the main thread except CacheSyncTask.doInBackground.
 */
public class Audio272834 extends MivorioActivity implements View.OnClickListener, 
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Lowercases the literal and appends the suffix, which gives "audio_event". Callers discard
     * the returned string.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One static instance is shared by every instance of this screen, and isParentReachable passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Both receivers are null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets the field back to null, so each is
     * registered at most once per start-stop cycle.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Assigned in onCreate. onStart and onStop use it to register and unregister every receiver,
     * so it has to exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet resolved. onCreate then fills it from AppInfo, and the share actions pass
     * it on when they fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Primary swatch color from onToolbarSwatchReady. It is stored only when the swatch is not -1
     * and is painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * When true, the next service connection or refreshList call with a bound service starts track
     * 0, and the flag is then cleared. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Together with the next field, these hold a ringtone request across the permission dialogs
     * and the system settings screen. This field takes the context-menu group (1, 2 or 3) and the
     * next takes the track index, and both return to -1 once the request ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * The text most recently passed to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance state and compared with the no_track string to decide whether the
     * title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The binding state lives in two flags so that onStart does not bind a second time while a
     * bind is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceConnecting = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. shareMenuEnabled decides whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Starting colors for the indicators and controls, used until applyTheme replaces them.
     * tintColor paints inactive indicators and accentColor paints active ones and the main
     * controls.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Flipped on each tick of blinkHelper, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so the runnables posted by postTrackInfo and
     * onPrepareDialog run on the main thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Views looked up lazily by the setters below. playTrack and onStop reset trackTitleView to
     * null so that the next setTrackTitle finds the view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;


    /**
     * Shows the pause button only when the service reports playing and also plays this screen's
     * playlist, and shows play in every other case. If both buttons are found, exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // If the service is playing another screen's playlist, playing is true but
        // isPlayingCurrent is false, so the play button is shown.
        boolean showPause = playing && isPlayingCurrent();

        // The buttons may not exist yet when this runs early, so each is looked up again whenever
        // its cached field is null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the shuffle button with accentColor while mode is SHUFFLE. Any other mode gets the
     * shuffle icon and tintColor. A missing button makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * saves the mode and optionally shows a toast. The toggle in onClick and the menu entries both
     * end up here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            // The local list is set and shuffled first, so the hasSameOrder check below can tell
            // whether the service holds a list in the same order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold a separate Playlist object, so the mode has to be written to it as
        // well. A null service or a null service list skips this step.
        Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the playlist that the service has is the same as the current one, it's already shuffled so leave it alone.
                if (playlist == null || !currentList.hasSameOrder(playlist))
                    currentList.shuffle();
            }
        }

        // The indicator is redrawn even when neither playlist exists, so the button matches the
        // stored mode.
        updateShuffleIndicator(mode);

        // Stored under PREF_PLAYLIST_MODE as the enum name, which getShuffleMode later turns back
        // into the enum with valueOf. commit writes the value synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu handlers pass null, so only the on-screen toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon, and both of these use accentColor. A missing view makes
     * this a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The mode goes to the service through its setter, then onto the local playlist, the indicator
     * and the PREF_REPEAT_MODE preference, with an optional toast at the end. Both the service and
     * the local playlist get it because playback may be running on either copy.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the seek bar again on each call. While the service plays this playlist, it enables
     * the bar, shows the position and duration, starts the one-second progress poll if the track
     * is playing, installs the seek listener and sets the play and pause buttons. Otherwise it
     * resets the bar and both times to zero, shows the no-track title, stops blinking and redraws
     * the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text only when there is
                    // no cached view, no status yet, or the no-track placeholder. A more specific
                    // status, such as an error message, is therefore left in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the bar and the label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posTime = TimeFormatter.format(position);
                        setCurrentTime(posTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00". Any other value is formatted by
                    // TimeFormatter.
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    // The poll is scheduled only while the track is playing. progressRunnable
                    // schedules itself again, so a paused track shows a single snapshot.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. It reacts only when
                // fromUser is true, so the setProgress calls made by the poll never turn into
                // seekTo calls.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The service seeks only if it still plays this playlist. The time
                            // label follows the thumb in either case.
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView is assigned in onCreate, and this branch relies on that.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the timer and forces the time label back to visible, because a blink may have left it
     * hidden. Both the timer and the label have to exist.
     */
    private void stopBlink()
    {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time label. It is started when the service is paused on
     * this playlist and stopped by stopBlink and in onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One-second position poll. It stops once the service reference or the seek bar is null, and
     * onStop sets the seek bar to null. It also stops when the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String posTime = TimeFormatter.format(position);
                setCurrentTime(posTime);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * A colorPrimary of -1 means the color comes from the toolbar theme's primary color. If no
     * toolbar theme attribute exists, the previous accentColor is kept. Any other value becomes
     * accentColor directly. tintColor is the toolbar theme's secondary color computed from the
     * accent, or the accent itself when there is no toolbar theme. Both colors are then applied to
     * the controls and labels.
     */
    private void applyTheme(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
                accentColor = colorPrimary;
            }
        } else {
            accentColor = colorPrimary;
        }

        // tintColor starts out equal to the accent, so it still has a value when the lookup below
        // finds no toolbar theme.
        tintColor = accentColor;

        int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The indicators get tintColor here. updateShuffleIndicator and updateRepeatIndicator
        // later switch them to the accent when their mode is active.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * True only when a service is bound, a local playlist exists and the service's playlist
     * isSameAs it. Button visibility, seeking, previous and next, and every AudioServiceReceiver
     * update depend on this check.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps type 1 to the ringtone name, 2 to the notification sound and 4 to the alarm sound, and
     * throws for any other value. Context-menu group 3 is turned into type 4 before setRingtone is
     * called, so 3 never arrives here.
     */
    private String ringtoneTypeName(int type)
    {
        int nameRes;
        switch (type) {
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    /**
     * Checks in this order that external storage is mounted, that a playlist exists, that the
     * index is valid and that the item is not a live stream. It then starts SetRingtoneService
     * with the item, the playlist folder and the type. The service's result comes back as a
     * broadcast that SetRingtoneReceiver receives.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An index outside the playlist leaves item null, which shows the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone, type 1, is refused on devices without a phone radio.
                        // Notification and alarm sounds go ahead.
                        if (!hasTelephony() && type == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * When connected, it gets the service from the binder, refreshes the controls, starts the
     * blink if the service is paused on this playlist and reconciles the playlists. It then
     * handles a pending auto-play or refresh and redraws both indicators from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list that belongs to another screen,
                // nothing is handed over, and the local list reaches the service only through
                // playTrack or the play button. If the service's list is null or empty, it
                // receives this one.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // The service already has our playlist - use its copy as it has whatever state it has.
                        playlist = serviceList;
                        // A start position of 0 with auto-resume off means the next play starts
                        // from the beginning of the track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra. The track
                // starts only if the service is stopped, or paused on a different playlist, so
                // reopening the screen does not restart this playlist while it is playing or
                // paused. The value is then reset to -1, so it is used at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else
                {
                    if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Both indicators are read from the preferences, which hold the modes that the lists
            // were given above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceConnected = false;
        }
    };

    /**
     * cacheService and cacheBound are set by cacheConnection. onStop cancels cacheTask, and
     * onServiceDisconnected clears cacheItemHolder.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private PlaylistLoader cacheItemHolder;
    private boolean cacheBound;

    /**
     * When the cache service connects, it is switched to its data file and a second file is
     * preloaded. On disconnect, the bound flag and the item holder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio272834_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. With stream metadata, the
     * song title is added after a blank line, and a five-line stream summary is built: status,
     * current and unique listeners, peak, max and bitrate. Without metadata the summary is empty,
     * so its section is hidden.
     */
    private void updateTrackInfo(AudioItem item, StreamMetadata metadata, TrackInfo tags)
    {
        String shoutcastText;
        // Metadata that is the same reference as StreamMetadata.empty() is handled like null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // With item title "Radio" and song title "Tune", trackInfoTitle becomes "Radio", two
            // line separators, then "Tune". An empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 selects the offline string, and any other value selects online.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's tags, else they are cleared so values from a
        // previously shown item do not remain.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the item, whether the caller supplied metadata, tags
        // or neither.
        trackInfoDescription = item.description;
    }

    /**
     * Keys in the preferences file that getPrefs opens. Their values are enum names.
     */
    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced by the manager receiver and by onCreate. The
     * service may hold the same object after playTrack, the play button or adjustRemotePlaylist,
     * which hand this object to it.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and cleared in onDestroy. Almost every method checks it for
     * null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private boolean resumed;
    /**
     * The refresh toolbar item, or null when the menu has not been created or the item was
     * removed. showRefreshProgress uses progressStartPending for the spinner until the item
     * exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Survives recreation through the instance state, so onCreateOptionsMenu can start the spinner
     * once the refresh item exists.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is showing. It is cleared by the dialog's OK button and by
     * cancel, and it is saved so the dialog content survives rotation.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and postTrackInfo
     * clears it when the info arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled by cancelling the progress dialog and in onDestroy.
     */
    InfoTask currentTask;
    /**
     * URI of the last live stream whose metadata fetch failed. While it matches, another request
     * for that stream skips the fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service. It gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll of the track-info view. onSaveInstanceState saves it, postTrackInfo resets
     * it to 0, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's views.
     */
    private View trackInfoView;

    /**
     * A single Toast is reused, so repeated toggles replace its text instead of queuing one toast
     * per tap.
     */
    private Toast toast = null;

    /**
     * Reads the stored name, defaulting to SEQUENTIAL, and converts it with valueOf, which throws
     * for a name outside the enum. The fallback to the playlist, then the service, then SEQUENTIAL
     * is used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default. It is read by the menu, the
     * indicators, the expanders and the manager receiver.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    private static final String EXTRA_PLAYER_STATE = "playerState";

    /**
     * Saves the first fully visible row in this activity's own preferences, which are separate
     * from the getPrefs file, together with the playback state name and the current index. -1,
     * meaning no row is fully visible, is saved as 0. refreshList reads "listIndex" back to scroll
     * the list.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Passes the playlist through the manager's static holder and starts a SAVE action for the
     * JSON file. The static value is set before startService so that it is in place when the
     * service starts. The PLAYLIST_SAVED broadcast that follows needs no UI change.
     */
    private void savePlaylist() {
        Intent managerService = new Intent("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.SAVE", null, Audio272834.this, Audio272834_PlaylistManager.class);
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272834_playlist.json");
        Audio272834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerService);
    }

    /**
     * Builds an empty named playlist shell carrying the current modes and the owner class name,
     * stores it in the manager's static holder, and asks the manager to fill it from the four
     * resource arrays and save it to the JSON file. The spinner shown here is hidden by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent managerService = new Intent("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272834_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272834/playlist_748147_341420_272834";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272834_PlaylistManager.setCurrentPlaylist(expander.build());
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272834_track_files);
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272834_track_titles);
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272834_track_descriptions);
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272834_track_types);
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272834_playlist.json");
        managerService.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerService);
        showRefreshProgress();
    }

    /**
     * On the first call it installs a PlaylistAdapter, and on later calls it swaps the adapter's
     * playlist. It then scrolls to the row saved by savePlaylistState. With no playlist or no
     * service it returns before the auto-play step, which leaves autoPlayTrack for the connection
     * callback.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272834));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null)
            return;

        // Same rule as in the connection callback: start the requested track only if the service
        // is stopped, or paused on another list. The request is then cleared in either case.
        if (autoPlayTrack >= 0)
        {
            boolean serviceHasMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMyPlaylist))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else
        {
            // Without an auto-play request, a track starts only when a refresh is pending.
            if (!refreshPending)
                return;

            boolean serviceHasMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMyPlaylist))
                playTrack(0);
        }

        refreshPending = false;
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving and comparison
     * even if the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the local current index first, and this step runs even if the method returns early. It
     * then takes the item from the adapter and stops if there is no item or no service. Otherwise
     * it hands the playlist to the service from position 0 without auto-resume and sends the play
     * action with the index. When not connected, it binds with the same intent, and the connection
     * callback then refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Cleared so that the next setTrackTitle looks up the view again.
        trackTitleView = null;
        if (serviceConnected) {
            updatePlaybackUi();
        }
        else {
            serviceConnecting = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Ignores null or empty text. The shared toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio272834.this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 the settings permission is granted at install time, so the result is true
     * without a check.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Saves the pending request and asks for confirmation. OK opens the system screen that lets
     * this package write settings, using request code 50, and onActivityResult continues the
     * request from there. The negative button or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int arg)
    {
        pendingPermissionRequest = type;
        pendingPermissionCode = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                startActivityForResult(manageIntent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * type is the menu group (1 ringtone, 2 notification, 3 alarm) and arg is the track index. If
     * storage write is already granted, the request runs at once, with group 3 mapped to type 4,
     * and the pending fields are cleared. Otherwise it shows a rationale dialog or asks directly,
     * using the group as the request code, so onRequestPermissionsResult switches on the same 1, 2
     * and 3.
     */
    private void requestRingtonePermission(int type, int arg) {
        pendingPermissionRequest = type;
        pendingPermissionCode = arg;
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int rc = ContextCompat.checkSelfPermission(this, permissionName);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(arg, 1);
                    break;
                case 2:
                    setRingtone(arg, 2);
                    break;
                case 3:
                    setRingtone(arg, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the group here, so
                                        // the request code is the same as in the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Audio272834.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio. A missing TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Clears the task and the pending item at once, then posts to the main thread, where it
     * removes progress dialog 3, fills the info fields, scrolls back to the top and shows dialog
     * 2. The task listeners in onPrepareDialog call it.
     */
    private void postTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(item, metadata, tags);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                }
            });
        }

    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
    private void adjustRemotePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.checkState();
            // Callers assign playlist before this call, so the comparison here is against the same
            // list that is being handed over.
            if (!serviceList.isIdenticalTo((Object) playlist))
            {
                // The service is playing another screen's list, so that list is left alone and the
                // new one is not handed over.
                if (!serviceList.isSameAs(newPlaylist))
                    return;

                // The service's index is kept only if the item there is the one the service
                // reports as current. Otherwise the current item is looked up in the new list,
                // first as an item and then by URI, so a changed list still points at the track
                // being played.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // -1, or an index beyond the new list's size, leaves the new list's own current
                // index as it is.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Copies the service's playback state onto the new list before handing it over.
            newPlaylist.playbackState = audioService.getState();
        }

        // This point is also reached when the service has no list at all, and then it simply
        // receives the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Checks each playlist item's cache record against the files on disk. A cached flag is cleared
     * when its file is missing. A DOWNLOADED record gets the flag, or goes back to NONE when the
     * file is missing. With the service bound, QUEUED items may be downloaded again, a PLAYING or
     * STREAMING record that is not the service's current item becomes STOPPED, and the current
     * item is marked STREAMING, PLAYING or PAUSED. The boolean result tells onPostExecute whether
     * to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground uses this reference without a null check, so it has to be assigned before
         * execute.
         */
        Audio272834 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isOfflineEnabled();
                boolean cacheWifiOnly = CachePrefs.isRetryEnabled();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the lists differ, sameItem is computed against an empty item, and the
                    // later sameList check keeps the current-item updates from running.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // at the next item.
                    for (int n = 0; n < itemCount && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean sameItem = item.matches(serviceItem);

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.cached)
                            {
                                // cacheExists stays false while offline caching is disabled, so
                                // every cached flag is then cleared.
                                boolean cacheExists = false;
                                if (cacheEnabled)
                                {
                                    if (activity.cacheService != null)
                                    {
                                        String filePath = ci.fileName;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            File f = new File(activity.cacheService.getPath(filePath));
                                            cacheExists = f.exists();
                                        }
                                    }
                                }

                                if (!cacheExists)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else
                            {
                                // A record that finished downloading but is not flagged gets the
                                // flag if its file exists, and is reset to NONE otherwise. Both
                                // cases count as a change.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheExists = false;
                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String filePath = ci.fileName;
                                            if (filePath != null && filePath.length() > 0)
                                            {
                                                File f = new File(activity.cacheService.getPath(filePath));
                                                cacheExists = f.exists();
                                            }
                                        }
                                    }

                                    if (cacheExists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }

                            CacheItem.CacheState itemState = ci.state;
                            // When cacheWifiOnly, read from CachePrefs.isRetryEnabled, is set,
                            // queued downloads restart only for cacheable items that are not live
                            // streams.
                            if (cacheWifiOnly && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                            {
                                if (!sameList || !sameItem)
                                {
                                    // Mark as stopped
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // This runs whether or not the cache has a record for the URL, so the
                        // service's current item always gets its state.
                        if (sameList && sameItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    result = true;
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and the playback states stay as
                    // they are.
                    int itemCount = activity.playlist.size();
                    for (int n = 0; n < itemCount && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.cached)
                            {
                                boolean cacheExists = false;
                                if (cacheEnabled)
                                {
                                    if (activity.cacheService != null)
                                    {
                                        String filePath = ci.fileName;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            File f = new File(activity.cacheService.getPath(filePath));
                                            cacheExists = f.exists();
                                        }
                                    }
                                }

                                if (!cacheExists)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else
                            {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheExists = false;
                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String filePath = ci.fileName;
                                            if (filePath != null && filePath.length() > 0)
                                            {
                                                File f = new File(activity.cacheService.getPath(filePath));
                                                cacheExists = f.exists();
                                            }
                                        }
                                    }

                                    if (cacheExists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Returned boxed because the task's types are raw Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            // Runs on the main thread. The list is redrawn only when the task was not cancelled
            // and something changed.
            boolean result = (boolean)(Boolean)taskResult;
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which == BUTTON_POSITIVE. The
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio272834.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A null URI gives false, so such an item goes straight to empty metadata without a network
     * fetch.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean result = false;
        if (url != null)
            result = !url.equals(lastBadHtml);
        return result;
    }

    /**
     * If the menu item does not exist yet, the request is recorded in progressStartPending, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed is not shown
     * afterwards.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressStartPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Drops every broadcast unless the service plays this screen's playlist. For state changes it
     * updates the buttons, title, position and blink, then redraws the list. It also handles
     * position updates, now-playing text and error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                // The broadcast is not of interest (not the current playlist)
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // A full refresh sets the duration and starts the one-second poll again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The pause button appears while the track is still preparing, and the
                    // position resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked unless it already shows the no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // The poll stops by itself because isPlaying is false, and the blink marks the
                    // paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                }

                // Row indicators depend on the playback state, so the list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posTime = TimeFormatter.format(position);
                    setCurrentTime(posTime);
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audioText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. When the service is stopped, real text is
                // blanked unless the placeholder is showing. For example, with the service stopped
                // and status "Song A", a new "Song B" gives an empty title.
                if (audioText == null || audioText.length() == 0)
                {
                    audioText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        audioText = "";
                }

                setTrackTitle(audioText);

            } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String audioText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (audioText != null)
                    setTrackTitle(audioText);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the stored modes, is reconciled with the service and shown. A missing list triggers
     * expansion from resources. Errors only matter for the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the local playlist is replaced, since it compares the
                // service's list with the old one. A service with no list counts as holding this
                // screen's list.
                boolean serviceHasMyPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceHasMyPlaylist = true;

                // Keep the repeat and shuffle mode from the saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns the list through its static holder, not through the intent.
                Playlist newPlaylist = Audio272834_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored preferences win over any modes saved in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustRemotePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    // adjustRemotePlaylist returns early when the service's list differs from the
                    // new one. This step still hands the new list over when the service had none
                    // or had this screen's old list. audioService is non-null here because the
                    // flag can only be true with a service.
                    if (serviceHasMyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported that no playlist was loaded, so the list is built from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except there is no save here, since
                // expandPlaylist asked the manager to save after expanding.
                boolean serviceHasMyPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceHasMyPlaylist = true;

                // Keep the repeat and shuffle mode from the saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio272834_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustRemotePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even if the holder returned no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf turns the status name back into the enum. Only an expanding error
                    // changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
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

    /**
     * -1 means no pending request. It is read from the launch intent in onCreate and used by
     * whichever comes first: the service connection, or refreshList with a bound service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272834_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return helper.isReachable(this, "material");
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups from requestRingtonePermission, and group 3 is
     * applied as alarm type 4. A denied or empty result does nothing. The pending fields are
     * cleared after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The grant
        // is read again through canWriteSettings instead of using resultCode. On success the
        // request moves on to the storage permission step with the saved group and index.
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                // permission granted - process request
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
            }
            else
            {
                // permission not granted - clear request
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The accent goes to
     * applyTheme, where -1 again means the color is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

        }

        applyTheme(accentColor);
    }

    /**
     * Order matters here. The controls are inflated and wired before anything refers to them, the
     * saved state is restored before the playlist source is chosen because maxAge depends on the
     * track-info flags, and the theme is applied last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272834_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used later without null checks, so the layout has to contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);

        boolean restoringTrackInfo;
        if (savedState != null)
        {
            // A pending info fetch also counts as restoring track info, so the playlist load below
            // uses a maxAge of 0.
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            // Put back on the title view before any service update arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the launch intent has no auto-play request.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON file by
        // the manager. Otherwise the list is built here from the resource arrays and shown at
        // once. When the manager is still busy from an earlier session, its result arrives through
        // the receiver registered in onStart.
        if (!Audio272834_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272834_track_types, R.array.Audio272834_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                // A maxAge of 0 is passed whenever track info is showing or being restored.
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272834/playlist_748147_341420_272834";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272834_track_files,
                        R.array.Audio272834_track_titles,
                        R.array.Audio272834_track_descriptions,
                        R.array.Audio272834_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Built synchronously, before the service is bound, so refreshList returns before
                // its auto-play step and the connection callback handles it.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // We're still loading or expanding the playlist from a previous session.
            if (savedState == null)
            {
                // For a fresh start the flags are worked out again. After recreation, the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272834_track_types, R.array.Audio272834_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only while the manager is still expanding.
            if (Audio272834_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady may apply new ones
        // later.
        applyTheme(-1);
    }

    /**
     * Asks the manager to load the JSON playlist, passing maxAge in milliseconds. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.LOAD", null, this, Audio272834_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272834_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Saves the info-dialog state, the pending fetch, the last failed stream URI, the title text
     * and the menu flags, so that onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Stored only when set, and onCreate reads a missing entry back as null.
        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressStartPending) ;
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }



    /**
     * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only when needRefresh is set, and a spinner deferred by
     * showRefreshProgress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Remember the top visible position before re-downloading the playlist
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:

                // Prefers the service's now-playing text, followed by the URI for a remote item.
                // Without a service track it uses the playlist's current item through
                // buildNowPlayingText, and failing that the app name. For example, text "Song" on
                // a remote item with URI u gives the listening_to text for "Song", a space, then
                // u.
                String nowPlaying = "";
                // This branch does not check that the service plays this screen's playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackName);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist loaded. Otherwise they fall through to
                // the superclass handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Hands the local playlist to the service and plays its current index, or 0 when there is
        // no playlist. Without a bound service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go through it. Otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            if (isPlayingCurrent())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrent())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // A two-way toggle with a toast for each direction.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Binds the service unless a binding exists or is pending, registers the three receivers, and
     * refreshes the controls. Until the connection arrives, the controls show the no-track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceConnecting)
        {
            serviceConnecting = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // arrives later, on the main thread.
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService may still be null here, and then the idle state is shown.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are reloaded. An EXPANDED status expands again, a SAVED status
     * loads the JSON file with a 24-hour maxAge, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272834_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the visible row so that refreshList can scroll back to it.
        savePlaylistState();
        resumed = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not overlap one
        // in progress.
        if (playlistExpandable && !Audio272834_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while the bind is still pending, and resets both flags so that onStart
        // binds again.
        if (serviceConnected || serviceConnecting) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceConnecting = false;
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

        // Dropping the seek bar makes any pending progress tick return without rescheduling.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch so that its listener does not post a dialog after the
        // activity is gone.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkHelper != null)
            blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position, and
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // With no item, the generic header is used and the track-info entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the groups added by onCreateItemContextMenu (1 to 4 and 6) and the cache and
     * playback groups 11 to 19. An item id of -1 carries no position and goes to super. Groups
     * that cannot act, for example without a playlist, still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The fetch starts in onPrepareDialog(3), which reads pendingItem, so the item has to
            // be stored before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        boolean fromUrl = ai.type.isLiveStream();

                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            // Group 19 deletes the item's cache through the bound cache service, or through a
            // DELETE intent when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(item2.uri);
                        else
                        {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                            startService(deleteCacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Group 18 resets saved progress to zero. If the row is the service's current track,
            // playback also seeks to the start. A change triggers a list redraw.
            case 18:
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsServicePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            break;
            // Group 17 stops playback, and only when the row is the service's current track.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsServicePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Group 16 pauses playback under the same condition as stop.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsServicePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            // Group 12 downloads a cacheable, non-live item without auto-play.
            case 12:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(item2.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 15:
            case 14:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Group 13 cancels a download and needs the cache service to be bound.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            // Group 11 downloads an item and then plays it. It builds a PendingIntent for the play
            // action carrying the track index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist from JSON, so playback can start after this
            // screen is gone. Each PendingIntent gets its own IdGenerator request code, because
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        PendingIntent serviceIntent = null;
                        int id = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", pl.id);

                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272834_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);

                        Intent loadIntent = Audio272834_PlaylistManager.createLoadIntent(this, "Audio272834_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        serviceIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (serviceIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(item2.uri, false, true, serviceIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            // Group 4 shares the selected row's text, falling back to the app name when
            // buildNowPlayingText returns empty.
            case 4:
            {
                Intent shareIntent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null)
                        {
                            String shareText = buildNowPlayingText(contextItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Groups 3, 2 and 1 need the write-settings grant first. After it,
            // requestRingtonePermission handles the storage permission and the actual setting.
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are created once and prepared on every show. Id 2 fills the info views
        // from the trackInfo fields, and id 3 starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Stops filling once the dialog was dismissed, which cleared showingTrackInfo.
            if (!showingTrackInfo)
                return;

            if (trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, meaning heading, divider and text, is shown only when its field is
                // non-empty and is hidden completely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout, when the content
                        // height is known. It happens only inside the description branch.
                        final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (a != null)
                            a.post(new Runnable() {
                                @Override
                                public void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }

                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live streams fetch stream metadata unless their URI failed last time. Asset items
            // read their tags through AssetInfoTask, and other items through StreamInfoTask. Each
            // result reaches postTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                postTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only records the failed URI, so the next request for this stream
                                // skips the fetch.
                                lastBadHtml = item.uri;
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // The URI failed before or is null, so the dialog is shown with empty
                        // metadata.
                        postTrackInfo(item, StreamMetadata.empty(), null);
                    }
                    return;
                }

                pendingItem = item;

                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        postTrackInfo(item, null, info);
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and URI "a.mp3", the asset path becomes
                        // "music/a.mp3". An empty or null folder leaves the URI as it is.
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});

                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else
                {
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
            else
            {
                // With nothing to fetch, the progress dialog is removed at once.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    ).
                    setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                    ).
                    create();
            }

            case 3:
            {
                // Cancelling it stops the fetch, clears the pending item and removes the dialog,
                // so the next request creates a fresh one.
                ProgressDialog dialog = new ProgressDialog (this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and album "B" gives "Song (A, B)",
     * followed by the URI when showsUrl is true. Without a title, the URI alone is used. A
     * non-empty result is wrapped in the listening_to text; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                title = trackTitle;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // With title "Song", artist "A" and year "2001", the result is "Song (A,
                    // 2001)". With only album "B" and year "2001", it is "Song (B, 2001)".
                    title += " (";
                    if (hasArtist)
                    {
                        title += trackArtist;
                        if (hasAlbum)
                            title += ", " + trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasAlbum)
                    {
                        title += trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasYear)
                    {
                        title += trackYear;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    String trackUrl = item.uri;
                    if (title.length() > 0)
                        title += " ";

                    title += trackUrl;
                }
            }
            else
            {
                // With no title, a null or empty URI leaves the text empty, so the caller gets "".
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    title = trackUrl;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
}
