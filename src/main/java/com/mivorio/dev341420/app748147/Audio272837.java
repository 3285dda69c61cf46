/*
 * Shows a playlist of audio items in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService whose local broadcasts keep the controls, seek bar and title in
 * step. The playlist is either built directly from resource arrays or loaded, expanded and saved
 * by Audio272837_PlaylistManager, which returns results by broadcast and hands the Playlist over
 * through its static getCurrentPlaylist/setCurrentPlaylist. Shuffle and repeat choices are stored
 * in shared preferences and pushed to both the activity's playlist and the service's playlist. Row
 * context menu actions are chosen by group id and lead to track info dialogs filled by async
 * tasks, a permission flow for setting ringtones, sharing, and audio cache operations. onCreate
 * inflates the controls and starts loading, onStart binds the service and registers receivers, and
 * onStop saves the playlist, unbinds and unregisters.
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
 * Receives button clicks through View.OnClickListener and row taps and row context menus through
 * the two PlaylistAdapter listener interfaces; refreshPlaylistView passes this activity to the
 * adapter for all three roles.
 */
public class Audio272837 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;

    /**
     * Holds -1 until onCreate fills it once from AppInfo.getThemeColor; the share paths pass it to
     * AppInfo.getAppName when no track text can be built.
     */
    int appNameRes = -1;

    protected LinearLayoutManager layoutManager;

    /**
     * Permission code and row index of a ringtone request that is waiting on a dialog, the system
     * permission prompt or the write-settings screen; -1 in either field means nothing is pending,
     * and every outcome path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If missing, it either shows a
     * rationale dialog or asks directly, and returns; onRequestPermissionsResult later finishes
     * the job using pendingItemIndex. If already granted, it maps the request code to a ringtone
     * type and calls setAsRingtone at once.
     */
    private void setRingtoneWithPermission(int permissionCode, int itemIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog is shown only when the platform says the user denied before;
            // its OK button issues the same permission request that the direct path below makes.
            if (shouldShowRationale) {
                showOptionsDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermissionCode rather than the parameter,
                                        // which holds the same value stored at the top of this
                                        // method unless a later request replaced it.
                                        ActivityCompat.requestPermissions(Audio272837.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    // Cancel and any other button drop the pending request so a
                                    // later result callback has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                // Returns with the pending fields still set, because the permission result arrives
                // asynchronously and needs the stored row index.
                return;
            }
            // The request code is the ringtone request code itself, so onRequestPermissionsResult
            // can tell ringtone, notification and alarm apart, e.g. code 2 leads to
            // RINGTONE_TYPE_NOTIFICATION.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the type values 1, 2 and 4; e.g.
        // ALARM_PERMISSION_REQUEST (3) becomes RINGTONE_TYPE_ALARM (4). Any other code does
        // nothing.
        switch (permissionCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setAsRingtone(itemIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request was handled synchronously here, so the pending state is cleared to keep a
        // stale index from being reused.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True when the resource arrays describe a playlist that has to go through the playlist
     * manager service; it decides whether onStop saves, onRestart reloads, and the refresh menu
     * item stays.
     */
    private boolean playlistExpandable;

    /**
     * Starts the playlist manager with the LOAD action, the shared JSON file name and a maximum
     * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.LOAD", null, this, Audio272837_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272837_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes string array resource.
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts as STREAM and is replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Called by the info task listeners and by the asset-open failure path. It clears the task and
     * the fetch marker at once, then posts the dialog work to the main-thread handler, which
     * removes the progress dialog, builds the text fields and shows TRACK_INFO_DIALOG.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata, TrackInfo tags) {
        trackInfoTask = null;
        gettingItem = null;
        if (handler != null) {
            final AudioItem item2 = item;
            final StreamMetadata metadata2 = metadata;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // Without stream metadata, or with the StreamMetadata.empty() instance, only
                    // the item title is shown and the trackInfoShoutcast text is cleared so its
                    // section stays hidden.
                    if (metadata2 == null || metadata2 == StreamMetadata.empty()) {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Shoutcast metadata available
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after two line separators, e.g. item
                        // "Radio One" and song "Tune" give "Radio One", a blank line, then "Tune".
                        if (metadata2.getSongTitle().length() > 0) {
                            trackInfoTitle = item2.title + lineSeparator + lineSeparator + metadata2.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item2.title;
                        }
                        // Builds one line each for online/offline (online when status is nonzero),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined by the platform line separator.
                        StringBuilder shoutcast = new StringBuilder();
                        shoutcast.append(getString((metadata2.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(metadata2.currentListeners), Integer.valueOf(metadata2.uniqueListeners)}));
                        shoutcast.append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(metadata2.peakListeners)}));
                        shoutcast.append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(metadata2.maxListeners)}));
                        shoutcast.append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(metadata2.bitrate)}));
                        trackInfoShoutcast = shoutcast.toString();
                    }
                    // Artist, album and year come from a file's tags; without tags they are
                    // cleared, which hides those sections in onPrepareDialog. The scroll position
                    // restarts at the top.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item2.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the dialog only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that returned no metadata has its uri recorded in lastBadHtml;
                    // the next info request for that same uri skips the network fetch in
                    // onPrepareDialog and shows the title at once.
                    if ((metadata2 == null || metadata2 == StreamMetadata.empty()) && item2.type.isLiveStream() && hasNewHtml(item2.uri)) {
                        lastBadHtml = item2.uri;
                    }
                }
            });
        }
    }

    /**
     * Both tints start with the same placeholder value; applyThemeColors replaces them from the
     * toolbar theme or the swatch before the icons are normally drawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * value set the shuffle drawable and tint it with inactiveColor. A missing button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = inactiveColor;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's playlist first, then the service's. The service list is shuffled only
     * when there is no activity playlist or its order differs from the activity's, so when both
     * already share the order from the first shuffle the second shuffle is skipped. The mode is
     * then stored under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode calls right after this see the
                // new value.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end with activeColor, OFF and unknown values with inactiveColor.
     * For ALL_TRACKS the primary-color filter set first is replaced by the final setColorFilter
     * call, so the icon ends up tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        int color = inactiveColor;
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the activity's playlist,
     * refreshes the icon, then stores the enum name under REPEAT_MODE for getRepeatMode and the
     * menu check marks.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel both report to okListener, which switches on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); leaving the dialog by back or an outside tap reaches cancelListener
     * instead. Both callers reset the pending request on every path except OK.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shows pause only when hasTrack is true and the service is playing this activity's playlist;
     * e.g. with the service busy on another playlist the play button stays visible. The button
     * lookups are cached after the first call.
     */
    private void updatePlayPauseVisibility(boolean hasTrack) {
        boolean isPlaying = hasTrack && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the last one recorded as returning no stream metadata; a
     * null uri gives false.
     */
    private boolean hasNewHtml(String currentHtml) {
        return currentHtml != null && ! currentHtml.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user; OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the ringtone flow from the
     * pending fields.
     */
    private void requestWriteSettingsWithDialog(int permissionCode, int itemIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingItemIndex = itemIndex;

        showOptionsDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track. If the service's
     * playlist is judged identical to the activity's current playlist, only the playback state is
     * copied. If it is a different playlist, nothing changes. If it is the same playlist in
     * another form, the current index is carried over or looked up again, then the new list
     * replaces the service's with start position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (! oldPlaylist.isIdenticalTo((Object) playlist)) {
                    if (! oldPlaylist.isSameAs(newPlaylist)) {
                        // The service is playing some other playlist, so it is left alone.
                        return;
                    }
                    // The old index is kept only when it still points at the item the service is
                    // playing; otherwise the service's current item is looked up in the new list
                    // by item, then by uri. E.g. a track at old index 3 found at index 5 in the
                    // new list sets 5; if neither lookup finds it, the index becomes -1.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; earlier releases return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from Settings screen
        if (requestCode == 50) {
            // The write-settings screen returns no useful result code, so the grant is checked
            // again directly. When it is granted, the request continues through the storage
            // permission check.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                // Make sure we don't try and use them
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All start true; each one controls both whether a context menu entry is added and whether its
     * selection is acted on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * One Toast is reused so a quick series of mode changes replaces the text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The track info fields are written to the saved state and read back in onCreate, so a visible
     * dialog can be rebuilt with the same text and scroll position after a configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it, and showTrackInfo or a cancel clears it.
     */
    AudioItem gettingItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * The last live-stream uri that gave no metadata, saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A colorFromSwatch of -1 means no swatch color, so activeColor falls back to the primary
     * color of the toolbar theme when that attribute resolves. inactiveColor is the theme's
     * secondary color derived from activeColor, or activeColor itself without a toolbar theme.
     * Play, pause, previous, next, title and times get activeColor; the shuffle and repeat
     * indicators get inactiveColor until their update methods tint them again.
     */
    private void applyThemeColors(int colorFromSwatch) {
        if (colorFromSwatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = colorFromSwatch;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * A swatchColor of -1 leaves the controls background untouched; the text color goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * serviceStarting is true from bindService until onServiceConnected; together with
     * serviceBound it keeps onStart from binding twice and lets onStop unbind a binding that has
     * not connected yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * progressActive remembers a spinner that could not be shown yet because the menu did not
     * exist; refreshAction decides whether the refresh item is kept; refreshPending asks for track
     * 0 to be played once the service is ready.
     */
    private boolean progressActive;
    private boolean refreshAction;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    /**
     * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and each consumer
     * resets it after one use.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private PlaylistLoader loader;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    /**
     * The last text passed to setTrackTitle; it is saved in the instance state and compared with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    // Toggles the current time display on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the current time alternates
            // between visible and invisible while paused.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; task callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, so a start/stop pair never registers one twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Null while the cache service is not bound; the cache actions then start AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Inflates the music controls before any control lookup, wires the buttons, sets up the list,
     * restores dialog and status state, and then starts loading the playlist or resumes waiting
     * for a load already running in the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272837_activity_title);

        // The controls live in a ViewStub; setInflatedId(View.NO_ID) leaves the inflated root with
        // the id from its own layout. Inflation has to come first, or the findViewById calls below
        // find no buttons.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden so no empty space is reserved.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below use the result without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getThemeColor(this);
        }

        boolean showingPlaylistInfo = false;
        // showingPlaylistInfo becomes true when the dialog was visible or an info fetch was still
        // running; it forces a fresh playlist load below so the restored item data matches the
        // list.
        if (savedInstanceState != null) {
            showingPlaylistInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingPlaylistInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable means the progress dialog was showing; the restored managed
            // dialog can then resume the fetch for this item.
            gettingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingItem != null) {
                showingPlaylistInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service connects, so an error or status message
            // survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the spinner request and refresh item state that were saved in
            // onSaveInstanceState.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent baseIntent = getIntent();
        if (baseIntent != null) {
            // Reads the row to play on launch; refreshPlaylistView or onServiceConnected consumes
            // it once a playlist and the service are both available.
            autoPlayTrack = baseIntent.getIntExtra("AutoPlayTrack", -1);
            baseIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through the
        // service and a plain one is built at once from the arrays. While a load is running, for
        // example after a rotation, no second load is started and the receiver picks up the
        // result.
        if (! Audio272837_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272837_track_types, R.array.Audio272837_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Max age 0 forces a fresh load while track info is involved; otherwise 86,400,000
                // ms, one day, allows a saved copy up to that age.
                loadPlaylist((showingTrackInfo || showingPlaylistInfo) ? 0L : 86400000L);
            }
            else {
                loadPlaylistFromArrays(false);
            }
        }
        else {
            // Only a fresh start recomputes expandability here; after a restore the saved values
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272837_track_types, R.array.Audio272837_track_files);
                refreshAction = playlistExpandable;
            }
            // An expansion still running keeps the refresh spinner showing; if the menu is not
            // built yet, progressActive defers it.
            if (Audio272837_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager.loadContentAd fills contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The three ringtone request codes continue only when the first result is granted, using the
     * row index stored before the request. Other codes go to the superclass. The pending fields
     * are cleared afterwards on every path, success included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both time setters look their TextView up on first use and cache it; a missing view is
     * skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index, then, with a bound service and an item at that adapter
     * position, gives the playlist to the service with start position 0 and no auto-resume and
     * sends the play action with the index. If either is missing, only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi look it up again and write the
            // service's now-playing text, even over a custom status.
            titleView = null;

            // If the binding is gone, binding again delivers onServiceConnected, which refreshes
            // the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops blinking and forces the time visible, so a pause-time tick cannot leave it hidden;
     * nothing happens before the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and playing this activity's playlist; the receivers and
     * buttons treat false as "the player belongs to another list".
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Polls the service position once a second while playing. It schedules itself again only while
     * isPlaying is true, so the chain ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the seek bar each time, since onStop drops it. Without a bound service or with
     * another playlist in the service, it resets the controls to the no-track state and redraws
     * the rows. Otherwise it fills duration, position and title, starts polling when playing and
     * attaches the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view is not cached yet, there is no
                    // status, or the status is the no_track text; a message such as an error from
                    // the service stays until then.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 from the service is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is the service's;
                // programmatic setProgress calls from the poller reach this listener with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes isPlaying as hasTrack, so a paused track shows the play button.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Reads the player type, binds with the START action and player type 0, registers the three
     * broadcast receivers on the LocalBroadcastManager, and refreshes the UI. Before
     * onServiceConnected runs, that refresh usually shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }

        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds, unregisters the receivers and drops the cached title and seek bar. The next onStart
     * and refresh look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio272837_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only serviceStarting is set releases a bind request that has not
        // connected yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears progressActive, so a spinner is not restored on the next menu creation;
        // onRestart restarts the expansion if the manager reports EXPANDED.
        hideRefreshProgress();
    }

    /**
     * Saves the list scroll position and the playlist's state and index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog, status and menu state read back in onCreate. The scroll offset is taken
     * from the live dialog only while track info is showing; when it is absent, onCreate defaults
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playlist is published through the static setCurrentPlaylist before the service starts,
     * so the SAVE action can read it; reversing the order would let the service see an older
     * playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.SAVE", null, this, Audio272837_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272837_playlist.json");
        Audio272837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an expander-built playlist carrying the name, modes and owner class, and passes
     * the resource array ids so the service builds the items itself and saves them when done. The
     * result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which hide the
     * spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272837_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272837/playlist_748147_341420_272837";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio272837_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272837_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272837_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272837_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272837_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272837_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Builds the playlist synchronously from the four resource arrays with the stored shuffle and
     * repeat modes, then shows it.
     */
    private void loadPlaylistFromArrays(boolean fromRefresh) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272837/playlist_748147_341420_272837";
        expander = expander.fromResources(this, R.array.Audio272837_track_files, R.array.Audio272837_track_titles,
                R.array.Audio272837_track_descriptions, R.array.Audio272837_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
    }

    protected RecyclerView recyclerView;
    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the listIndex saved by savePlaybackState. With both a playlist and a service, a launch track
     * takes precedence over a pending refresh. Either one plays only when the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272837));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // E.g. AutoPlayTrack 2 while the service is paused on another list plays row 2; while it
        // is playing anything, the request is dropped, since autoPlayTrack is reset either way.
        if (autoPlayTrack >= 0) {
            boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isThisList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (refreshPending) {
            boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isThisList)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        refreshPending = false;
    }

    /**
     * Named preferences that hold the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF, and converts it with valueOf. Only when no
     * preferences object is available does it fall back to the playlist's mode, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returning from the background refreshes ads. The manager status then chooses the follow-up:
     * EXPANDED expands again, SAVED loads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272837_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Links the activity to the running service and reconciles playlists: an empty service takes
     * the activity's list, while a service already holding the same list is adopted so both share
     * one object for index and state. It then consumes a launch track or a pending refresh and
     * redraws the mode icons from the stored settings.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, read through serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A service found paused on this playlist starts the time blinking right away, since
            // no state broadcast will arrive for that pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index changes made by either side
                    // are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same rule as in refreshPlaylistView: the launch track plays only when the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // In this path a pending refresh plays track 0 without checking the service
                    // state.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache service to the shared cache file, then preloads this activity's
            // own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio272837_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Clears the pending flag and removes the spinner view from the refresh item.
     */
    private void hideRefreshProgress() {
        progressActive = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    /**
     * With the menu item present, the spinner replaces it at once; without it, progressActive
     * stays true so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        progressActive = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the menu items of this activity; anything left unhandled, including the shuffle
     * items, which leave result false, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Saves the scroll position first so the list returns to it after the expanded
            // playlist replaces the adapter's data.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            // With a track in the service, shares the listening_to text built from its now-playing
            // text, unless that equals no_track, plus the uri for a remote item. Without one, it
            // describes the playlist's current item. If both give nothing, it falls back to the
            // app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && ! serviceText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat items count as handled only while a playlist exists; otherwise nothing
            // changes and the superclass sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
        }
        // True when handled here, otherwise whatever the superclass returns.
        return result ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    /**
     * With showShareMenu, the share item is kept in the action bar with its icon; otherwise it is
     * removed. The refresh item is kept and remembered only when refreshAction is set, and a
     * deferred spinner is applied then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks "on", and an unmatched repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleSettingItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSettingItem != null) {
                    shuffleSettingItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatSetting = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatSetting) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatSettingItem = repeatMenu.findItem(itemId);
                if (repeatSettingItem != null) {
                    repeatSettingItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Type values are 1, 2 and 4, while the request codes are 1, 2 and 3; the request codes also
     * serve as context menu group ids, so the two sets cannot be swapped for ALARM.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;

    private final static int RINGTONE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Any value other than the three type constants, e.g. 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneResId;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: {
                ringtoneResId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                ringtoneResId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                ringtoneResId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneResId);
    }

    /**
     * Requires mounted external storage, then rejects in order: no playlist, an index outside the
     * playlist, a live stream, and a RINGTONE type on a device without telephony. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the type; the service
     * reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (! hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE, so only a reported PHONE_TYPE_NONE blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Adds the non-empty details in parentheses in the order album, artist, year, then the uri for
     * remote items. E.g. title "Song", album "Live", artist "Band" gives "Song (Live, Band)"; with
     * only an artist, "Song (Band)". An item without a title falls back to its uri. A null item
     * leaves the detail empty. A non-empty result is formatted through R.string.listening_to; an
     * empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String serviceText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear =  year != null && year.length() > 0;
                // With only a year, e.g. "Song" and "1999", the result is "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (haveArtist){
                        itemTitle += artist;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                serviceText = itemTitle;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    serviceText = item.uri;
                }
            }
        }

        return serviceText.length() > 0 ? getString(R.string.listening_to, serviceText) : "";
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Hands this activity's playlist to the service on every tap, so play switches the service
        // away from another list. It plays the current index, or 0 with no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // While this list plays in the service, previous and next go through the service;
            // otherwise only the local current index moves and the rows are redrawn to mark it.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
                case ALL_TRACKS: {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private int displayRotation = -1;

    /**
     * The track info dialog inflates its view once and keeps it in trackInfoView, which
     * onPrepareDialog refills on every show; OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog stops the fetch and removes the dialog, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section below is shown with its text when the string is non-empty and
                // hidden, heading and divider included, when it is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String titleStr = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleStr = trackInfoTitle;
                        }
                        titleText.setText(titleStr);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog lays out;
                            // restoring before layout would have no content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starting the fetch here ties it to the progress dialog being shown. Live streams
            // query stream metadata; other items read tags from an asset or the uri. Each listener
            // ends in showTrackInfo.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = gettingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri already known to return no metadata skips the query and shows the
                        // dialog with the title alone.
                        if (hasNewHtml(item.uri)) {
                            gettingItem = item;

                            StreamInfoTask2.ResultListener ls = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata, null);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(ls);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty(), null);
                        }
                    }
                    else {
                        gettingItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, StreamMetadata.empty(), info);
                            }
                        };

                        // Asset names get the playlist folder as a prefix, e.g. folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the name
                        // unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && ! "".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the dialog still opens with the
                                // title alone, posted so it follows the current dialog
                                // preparation.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        showTrackInfo(item, StreamMetadata.empty(), null);
                                                    }
                                                }
                                    );
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed on the next message
                    // instead of staying open.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Stores the text even when the title view cannot be found, so the saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels the info task and stops the blink timer before the superclass tears down, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id;
     * an id of -1 goes to the superclass. Every handled group returns true, even when a check
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Marks the item as being fetched and shows the progress dialog, whose preparation
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            }

            // Groups 1 to 3 match the ringtone request codes. Without the write-settings grant,
            // the user is sent to the settings screen first, and onActivityResult continues the
            // flow.
            case 1:
            case 2:
            case 3: {
                int permissionCode;
                if (groupId == RINGTONE_PERMISSION_REQUEST) {
                    if (! showRingtoneOption) {
                        return true;
                    }
                    permissionCode = RINGTONE_PERMISSION_REQUEST;
                }
                else if (groupId == NOTIFICATION_PERMISSION_REQUEST) {
                    if (! showNotificationOption) {
                        return true;
                    }
                    permissionCode = NOTIFICATION_PERMISSION_REQUEST;
                }
                else {
                    if (! showAlarmOption) {
                        return true;
                    }
                    permissionCode = ALARM_PERMISSION_REQUEST;
                }

                if (canWriteSettings()) {
                    setRingtoneWithPermission(permissionCode, position);
                }
                else {
                    requestWriteSettingsWithDialog(permissionCode, position);
                }
                return true;
            }

            // Shares the text built from the row's item, or the app name when that text is empty;
            // a missing playlist or item shows an error toast instead.
            case 4: {
                if (! showShareOption) {
                    return true;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }

            // For a cacheable, non-live item, builds a PendingIntent that plays this row on
            // AudioService and hands it to the cache download so playback starts when the download
            // ends. The play intent carries the playlist id, the manager action prefix, the title
            // and a second PendingIntent that reloads the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the PendingIntents for
                        // different rows apart, since the platform treats PendingIntents that
                        // differ only in extras as the same one.
                        int requestCode = IdGenerator.nextId();

                        Playlist targetPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272837_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio272837_PlaylistManager.createLoadIntent(this, "Audio272837_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with the DOWNLOAD action, the uri and
                            // the autoplay intent.
                            if (cacheService != null) {
                                // Cache service running, just add item to queue
                                cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Downloads a cacheable, non-live item without autoplay, through the bound service or
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Cache service running, just add item to queue
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            }

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both groups play the row the same way as a plain row tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // For the row playing in the service, seeks to 0 and also resets its stored progress
            // when the cache service is bound. Any other row only has its stored progress reset,
            // which needs the cache service. The rows are redrawn only when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        progressCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds info (group 6), ringtone (1), notification (2), alarm (3) and share (4) entries, each
     * with the row position as item id. The ringtone entry needs telephony, matching the check in
     * setAsRingtone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(RINGTONE_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(NOTIFICATION_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ALARM_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk and with
     * the service's playback state for each playlist item. The activity field must be set before
     * execute, since it is read without a null check. It returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272837 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean synced = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isOfflineEnabled();
                boolean autoDownload = CachePrefs.isOfflineEnabled();
                if (activity.audioService != null) {
                    boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is replaced by
                    // AudioItem.empty() for matching, and playlistLoaded stays false, so no row is
                    // given a playing state.
                    AudioItem nowPlayingItem = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop also checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int sortedPos = 0; sortedPos < itemCount && ! isCancelled(); ++sortedPos) {
                        AudioItem item = activity.playlist.getItem(sortedPos);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean itemIsNowPlaying = item.matches(nowPlayingItem);
                            if (activity.cacheService.hasItem(itemId)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemId);
                                if (cachedItem.cached) {
                                    // An entry marked cached loses the mark when caching is off or
                                    // its file is gone.
                                    if (! (cacheEnabled && activity.cachedFileExists(cachedItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        synced = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the cached mark gains
                                    // the mark when its file exists and caching is on; otherwise
                                    // it is reset to NONE.
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;
                                // Queued entries are downloaded only for cacheable, non-live
                                // items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! playlistLoaded || ! itemIsNowPlaying)) {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, and PAUSED while paused; in any other state its
                            // entry is left unchanged.
                            if (playlistLoaded && itemIsNowPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemId, newState);
                                synced = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file reconciliation runs, using the
                    // same rules as above.
                    int itemCount = activity.playlist.size();
                    for (int sortedPos = 0; sortedPos < itemCount && ! isCancelled(); ++sortedPos) {
                        AudioItem item = activity.playlist.getItem(sortedPos);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.cacheService.hasItem(itemId)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemId);
                                if (cachedItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemId, false);
                                }
                                else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(synced);
        }

        @Override
        protected final void onPostExecute(Object argResult) {
            Boolean result = (Boolean) argResult;

            // The rows are redrawn only for a finished, uncancelled pass that changed at least one
            // entry.
            if (! isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the audio service broadcasts only while this activity's playlist is the one being
     * played; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If player is not in use, ignore intent
            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name. Preparing and Stopped reset the
                // position display, Playing refreshes the full UI, and Paused starts the time
                // blinking. The rows are redrawn afterwards for each state.
                switch(AudioService.PlaybackState.valueOf(stateKey)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // Stopping blanks a real track title but leaves the no_track text as it
                        // is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0 when missing.
                    int positionMilliseconds = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMilliseconds);
                    setCurrentTimeText(TimeFormatter.format(positionMilliseconds));
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and showing a real
                // title, the new text is replaced by an empty one, so a stopped player does not
                // show a track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message; the next now-playing update
                // or refresh can overwrite it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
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
            }
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists delivered by the manager service. Loaded and expanded lists replace the
     * activity's playlist with the stored modes applied and are synced into the service. A failed
     * load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is replaced: true when the service has no playlist or
                // holds the old one, in which case it is switched to the new one below.
                boolean wasPlayingFromOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                Playlist newPlaylist = Audio272837_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (wasPlayingFromOld) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was fresh enough or present, so the list is built again
                // through the service.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load without the extra save, because the expansion request
                // already asked the service to save; the spinner is hidden whether or not a
                // playlist arrived.
                boolean wasPlayingFromOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                Playlist newPlaylist = Audio272837_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingFromOld) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs a reaction, hiding the spinner started by
                // expandPlaylist; load and save errors change nothing here.
                String statusKey = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
