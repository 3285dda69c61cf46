/*
 * Shows a playlist of audio tracks in a list with a player bar, and drives playback through a
 * bound AudioService, downloads through AudioCacheService, and loading, expanding and saving of
 * the playlist through Audio272839_PlaylistManager. The playlist is either built in place from
 * resource arrays or, when it is expandable, requested from the manager, whose results come back
 * as local broadcasts that replace the playlist field and sync it to the service. onStart binds
 * the service and registers three local receivers, and onStop saves, unbinds and unregisters them,
 * so the receivers act only between those two calls. Long-pressing a row offers ringtone,
 * notification and alarm setting, which walks through system-settings and storage permission steps
 * using two shared pending fields, plus sharing, cache actions and a track info dialog filled by
 * background tasks.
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the player buttons and for the list adapter's click and
 * context-menu callbacks. The playlist, the AudioService and the AudioCacheService references are
 * fields that most handlers read, and each of them can be null at any point, so nearly every path
 * checks them first.
 */
public class Audio272839 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The shown list. Its adapter is the PlaylistAdapter created in refreshList, and playTrack and
     * onServiceConnected cast it back to PlaylistAdapter, so a different adapter type would make
     * those casts throw.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshList to scroll
     * back to it under the activity preference key "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when onToolbarSwatchReady receives a background color other than -1. It is then
     * painted onto the music_controls layout behind the player buttons.
     */
    private int toolbarColor;

    /**
     * Returns "audio_event": the lower-cased word "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Delegates to the static ParentChecker shared by all instances of this class, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * onCreate looks views up by id in this layout. The recycler lookup is used without a null
     * check, so the layout must contain it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line for one item as the title with an optional bracketed part of album,
     * artist and year in that order, leaving out empty parts, and wraps the result in the
     * listening_to string. For example, title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)"; a remote item then gets its uri after a space. An item with no title
     * falls back to its uri, and a null item gives an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Brackets are added only when at least one of album, artist or year is present;
                // with none of them the text is the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    // With an album, artist and year follow after commas; without one, the first
                    // present field starts the bracket so no leading comma appears.
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            shareText += artist;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else if (hasYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                // Remote items also carry their uri so the receiver of the share can open the
                // stream; a space separates it from the title text before it.
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                // Without a title, the url alone is used. With neither, the result is empty.
                String url = audioItem.uri;
                // The uri alone is used only when it is non-null and non-empty.
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
        return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Stays -1 until onCreate loads it from AppInfo.getThemeColor. It is passed to
     * AppInfo.getAppName when a share falls back to the app name.
     */
    int appId = -1;

    /**
     * A single static checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored; any
     * other position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry stores the row position as its item id
     * and encodes its action in the group id: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. onContextItemSelected decodes those two numbers. With no playlist or
     * an invalid position nothing is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a missing item gets a
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also needs a phone radio as reported by hasPhoneRadio; the other
            // sound types do not.
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean enabled = true;

    /**
     * The pending ringtone kind, 1 ringtone, 2 notification or 3 alarm, and -1 when nothing is
     * pending. It must outlive a confirm dialog, a runtime permission request and a trip to the
     * system settings screen, which is why it is a field and not a parameter.
     */
    private int permissionRequestCode = -1;
    /**
     * The row position the pending ringtone request applies to, -1 when nothing is pending. It is
     * read back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. When it is already granted the
     * sound is set at once; otherwise the permission is requested with the ringtone kind as the
     * request code, so onRequestPermissionsResult can tell which of the three types to set once
     * the user answers. The pending fields are stored first because the answer arrives in a later
     * callback.
     */
    private void requestRingtonePermission(int ringtoneType, int contextMenuIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = contextMenuIndex;
        // ContextCompat gives the same check on all API levels; below API 23 install-time
        // permissions report granted.
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says the user has refused before.
            // Its positive button requests the permission; the negative button or cancelling
            // clears both pending fields so a later result cannot act on stale values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, which equals ringtoneType
                                // at this point, so the result callback maps back to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio272839.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog is shown straight away; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Kinds map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // kind sets nothing but still clears the pending fields below.
            switch (ringtoneType) {
                case 1:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps a later permission result from setting the same sound a second
            // time.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds used by requestRingtonePermission. An empty
     * grantResults array, which the platform gives when the request is interrupted, is treated as
     * a refusal. Other request codes are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, including forwarded ones, so a
        // finished request never leaves a stale track index behind.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Created once by showToast and reused, so a new message replaces the old text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Default until applyToolbarColors computes the accent from the theme or from a toolbar
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Used for the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * derives it from the accent color.
     */
    private int iconColor = 0xDFFFFFFF;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same click listener receives both buttons and tells them apart by the which argument;
     * back or tapping outside goes to the cancel listener, so callers must reset their state in
     * both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // -1 derives the accent color from the toolbar theme
    private void applyToolbarColors(int backgroundColor) {
        // A value of -1 reads the accent from the toolbar theme's primary color; any other value
        // is used as the accent directly. The icon color then starts equal to the accent and is
        // replaced by the theme's secondary color for that accent. If the toolbar_theme attribute
        // resolves to 0, the accent keeps its earlier value and the icon color equals it.
        if (backgroundColor == -1) {
            // ThemeUtils returns 0 when the theme lacks a toolbar_theme attribute; that case
            // leaves accentColor unchanged.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeResId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            accentColor = backgroundColor;
        }
        // Reset before the theme lookup so a theme without toolbar_theme still gives the icons a
        // defined color.
        iconColor = accentColor;

        // Looked up a second time because the first lookup happens only in the -1 branch.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context contextForTheme = ThemeUtils.getThemedContext(this, themeResId);
            iconColor = ThemeUtils.getSecondaryColor(contextForTheme, accentColor);
        }

        // Play, pause, previous and next buttons and the title and time texts take the accent
        // color; views missing from the layout are skipped.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the icon color here, but updateShuffleIcon and
        // updateRepeatIcon re-tint them later according to the current mode.
        ImageView b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    /**
     * Null or empty text shows nothing. The toast is built once with empty text and then given
     * each new message.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Final step of setting a sound: external storage must be mounted, a playlist must exist and
     * the index must be valid. Live streams are refused, and so is a ringtone on a device without
     * a phone radio. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the RingtoneManager type, and the work continues in that service.
     */
    private void setRingtone(int ringtoneItemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index yields a null item, which falls through to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(ringtoneItemIndex) ? playlist.getItem(ringtoneItemIndex) : null;
                if (item != null) {
                    // getRingtoneTypeName throws for unknown types; this method is called only
                    // with the three RingtoneManager constants.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio272839.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio272839.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item is put in the intent as an extra, so it is passed to the
                        // service rather than shared with it.
                        Intent intent = new Intent(Audio272839.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio272839.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio272839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio272839.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Capability flags that gate the matching context-menu entries in onCreateItemContextMenu and
     * are checked again in onContextItemSelected before acting.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Decides whether the share item stays in the options menu, pinned to the action bar, or is
     * removed.
     */
    private boolean canShareMenu = true;

    /**
     * First step when system settings are not writable: on API 23 and later the user must allow
     * this in a settings screen. The pending kind and index are stored, a confirm dialog is shown,
     * and its positive button opens that screen with request code 50; onActivityResult resumes
     * from there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int ringtoneItemIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = ringtoneItemIndex;

        // Negative or cancel clears the pending fields so onActivityResult has nothing to resume.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                        // write-settings page for this app only.
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a non-null value means the receiver is live.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Stops the blinker and forces the time visible, so blinking never ends on the invisible
     * phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True while the track info dialog is up. It is saved in the instance state so onCreate knows
     * a dialog was open and loads the playlist with zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The dialog content inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description area, saved and restored so a recreated dialog returns to
     * the same place.
     */
    int trackInfoScrollY;
    /**
     * Dialog content fields set by showTrackInfo, read by onPrepareDialog and round-tripped
     * through the instance state; an empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata came back empty; isNewDescription uses it to skip
     * fetching that stream again. Declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is saved in the instance state, and a non-null value on
     * restore counts as pending info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask loadTask;

    /**
     * True when the playlist comes from the playlist manager, loaded or expanded, rather than
     * being built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Track to play once the playlist and service are both ready, taken from the AutoPlayTrack
     * extra; -1 means none and it is reset after use.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once both playlist and service are ready.
     */
    private boolean startFromBeginning;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader serviceLoader;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private boolean progressActive;
    /**
     * Whether the refresh item is kept in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item found in onCreateOptionsMenu, or null when it was removed; the spinner
     * methods swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance and
     * PlaylistManagerReceiver with the manager's.
     */
    private Playlist playlist;

    /**
     * Background task that reconciles the cache records of each playlist item with the files on
     * disk and, when an AudioService is present, with the current playback state. The activity
     * field must be set before execute. doInBackground returns a Boolean telling whether any
     * record changed, and onPostExecute refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Outer activity whose playlist and services are read from the worker thread.
         */
        Audio272839 activity;

        @Override
        protected Object doInBackground(Object... objects) {
            AudioCacheService cacheService;
            boolean isDirty = false;
            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean forceCacheClearing;
                // Both flags come from the same preference, so file checks and queued downloads
                // are on or off together.
                boolean autoRemove = CachePrefs.isOfflineEnabled();
                boolean autoDownload = CachePrefs.isOfflineEnabled();

                // With an audio service the loop also rewrites playing and paused states; without
                // one only file states are checked.
                forceCacheClearing = (activity.audioService != null);

                if (forceCacheClearing) {
                    // When another playlist is playing, an empty item stands in for the playing
                    // item so no row here is treated as the one playing.
                    boolean thisPlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem = thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isThisItemPlaying = item.matches(playItem);
                            // Items the cache service has no record of are skipped.
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A cached record keeps its flag only if the file is confirmed on
                                // disk, and that check runs only when offline mode is on. For
                                // example, with offline mode off, isFileOkay stays false, so the
                                // cached flag is cleared and the result becomes dirty.
                                if (cacheItem.cached) {
                                    boolean isFileOkay = false;
                                    if (autoRemove) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            isFileOkay = new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!isFileOkay) {
                                        activity.cacheService.setItemFlag(key, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged record becomes cached when its
                                    // file exists and falls back to NONE when it does not; either
                                    // way the list needs redrawing.
                                    boolean isFileOkay = false;
                                    if (autoRemove) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            isFileOkay = new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (isFileOkay) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                // Queued items are handed to the downloader when offline mode is
                                // on and the item is cacheable and not a live stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the item currently playing from this playlist.
                                    if (!thisPlaylistIsPlaying || !isThisItemPlaying) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (thisPlaylistIsPlaying && isThisItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. The continue statements
                    // skip marking dirty when a record needed no change, for example a cached item
                    // whose file exists or a record in any state other than cached or downloaded.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean isFileOkay = false;
                                    if (autoRemove) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            isFileOkay = new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!isFileOkay) {
                                        activity.cacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileOkay = false;
                                    if (autoRemove) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            isFileOkay = new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (isFileOkay) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                cacheService = activity.cacheService;
            }
            // Boxed because the AsyncTask result type is Object.
            return new Boolean(isDirty);
        }

        /**
         * A cancelled AsyncTask receives onCancelled instead of onPostExecute; here that does
         * nothing.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * The cast is safe because doInBackground returns a Boolean on every path. The list is
         * redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object updateObject) {
            Boolean isDirty = (Boolean) updateObject;
            if (!isCancelled()) {
                if (isDirty && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The background color paints the player bar unless it is -1; the foreground color goes to
     * applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Sets up the view in order: toolbar title, player bar inflated from its stub, click
     * listeners, list, restored state, intent extras, playlist source, volume stream, ad, rotation
     * and initial colors. The saved state must be restored before the playlist source is chosen,
     * since it decides the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry service, ringtone and playlist events; the receivers are
        // registered with this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272839_activity_title);

        // The music_controls stub is replaced by the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of one given by
            // the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and looked up again lazily in updatePlayPauseButtons.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; a recreated instance starts at -1 again and reloads it.
        if (appId == -1) appId = AppInfo.getThemeColor(this);

        boolean pendingInfo;
        // On recreation, pending info is true if the info dialog was open or an info fetch was in
        // progress; it picks the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfo = showingTrackInfo;
            // The bundle keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is written back to the title view through setTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            // Restores whether a spinner waits for the menu, whether the refresh item is kept and
            // whether the playlist is expandable, so a recreation during loading keeps the same
            // UI.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to start once ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startFromBeginning = false;

        // When the manager is not already loading or expanding, the source is chosen here. An
        // expandable playlist is requested from the manager with a max age of one day, 24 * 60 *
        // 60 * 1000 = 86,400,000 ms, or 0 when a track info dialog was open or pending.
        if (!Audio272839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272839_track_types, R.array.Audio272839_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(((!showingTrackInfo && !pendingInfo) ? 24 * 60 * 60 * 1000 : 0));
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes and this class as owner, so refreshList
                // can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272839/playlist_748147_341420_272839";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio272839_track_files, R.array.Audio272839_track_titles, R.array.Audio272839_track_descriptions, R.array.Audio272839_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its result arrives through PlaylistManagerReceiver after
            // onStart. On a fresh start expandability is computed here; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272839_track_types, R.array.Audio272839_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner when the manager is expanding; before the menu exists this only
            // sets progressActive.
            if (Audio272839_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The window service's default display gives the current rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts from theme colors; a later toolbar swatch can override them through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the track info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its widgets, and OK or cancel clears
     * showingTrackInfo. The progress dialog runs while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a
                // new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A delayed ad load fills the same content ad layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and the item and service references dropped before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; on
     * later versions Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is still pending, it continues with the storage
     * permission step; otherwise the pending fields are cleared. Every result is also passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity preferences from getPreferences, which hold list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, SEQUENTIAL by default. valueOf throws for a stored name that
     * matches no constant. The null fallbacks, playlist, service, then SEQUENTIAL, apply only if
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, with OFF as the default and fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls only swap its
     * playlist. It then scrolls to the saved row and, if both playlist and service exist, uses up
     * a pending autoplay or start-from-beginning request. A track starts only when the service is
     * stopped, or paused on a different playlist. For example, autoPlayTrack 3 with the service
     * paused on this same playlist plays nothing, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as both the item click listener and the context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272839));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is the default when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistHasChanged = playlist.isSameAs(audioService.getPlaylist()) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && playlistHasChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean playlistHasChanged = playlist.isSameAs(audioService.getPlaylist()) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && playlistHasChanged)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, startFromBeginning is left untouched.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Overloads Activity.setTitle; a String argument picks this version. It stores statusText for
     * instance state and for comparisons against the no_track string, and writes to the track
     * title view, not the window title.
     */
    private void setTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * The view is looked up lazily and cached in totalTimeView.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The view is looked up lazily and cached in currentTimeView; stopBlinking and the blinker use
     * the same field.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the track current in the playlist, then, if the adapter has an item there and the
     * service is present, hands the playlist to the service and sends a play intent with the track
     * index. Without a service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must be set by onCreate before any call.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Start position 0 and no auto resume make the chosen track play from its start.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Cleared so the next setTitle looks the view up again.
                titleView = null;
                // If not yet bound, the play intent is also used to bind; onServiceConnected then
                // updates the UI. When bound, the UI updates now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service is present and its playlist is the same as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist that
        // is neither the previous one nor the same as the new one, it returns and leaves the
        // service alone. When the service holds no playlist, the new one is set directly without
        // copying state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the field playlist before calling, so this compares the service's
                // playlist with the new one itself; an identical playlist needs no index
                // re-mapping.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and still points at the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first by item and then by uri, and a miss leaves -1, which is not
                    // applied. For example, a current item that moved from index 4 to 5 is found
                    // again at 5.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so savePlaybackState
                // records the right player state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the new playlist past this point and restarts positions
            // at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id the action.
     * Groups 1 to 3 go through the settings and storage permission steps, 4 shares, 6 opens track
     * info, 11 to 13 and 19 manage the cache, 14 to 18 control playback. An item id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int menuId = item.getGroupId();
            int ringtoneIndex = index;
            switch (menuId) {
                case 1:
                    if (canSetRingtone) {
                        // With writable settings the flow goes straight to the storage permission
                        // step; otherwise the settings screen comes first and onActivityResult
                        // resumes.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, ringtoneIndex);
                        } else {
                            requestWriteSettingsPermission(1, ringtoneIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, ringtoneIndex);
                        } else {
                            requestWriteSettingsPermission(2, ringtoneIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, ringtoneIndex);
                        } else {
                            requestWriteSettingsPermission(3, ringtoneIndex);
                        }
                    }
                    break;
                // Shares the row's track text; an empty text, for an item with neither title nor
                // uri, falls back to listening_to with the app name.
                case 4:
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(ringtoneIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio272839.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio272839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ringtoneIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingItem to start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download then play: for a cacheable, non-live item a play intent for
                // AudioService is built with the track index, player type 0, playlist id, manager
                // prefix, title, and a pending intent that reloads the playlist JSON. It is
                // wrapped in a PendingIntent handed to the cache service so playback can start
                // when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isCacheable() && !item1.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // distinct, so a later one does not replace an earlier one with
                                // the same intent.
                                int id = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = item1.title;
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272839_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio272839_PlaylistManager.createLoadIntent(this, "Audio272839_playlist.json");
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                                if (pendingIntent != null) {
                                    // Uses the bound cache service when present; otherwise the
                                    // same request goes to AudioCacheService as a DOWNLOAD intent
                                    // with autoplay set.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(item1.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadService = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadService.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);
                                        downloadService.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                        downloadService.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadService);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio272839.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only: same path as group 11 but with autoplay false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isCacheable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item1.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row, like a tap on it.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing.
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: when the row is the current track of the playing playlist, the service
                // seeks to 0 and the cached progress is reset; for any other row only the cached
                // progress is reset, which needs the cache service. The list is redrawn when
                // anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean thisPlaylistIsPlaying;
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            thisPlaylistIsPlaying = true;
                        } else {
                            thisPlaylistIsPlaying = false;
                        }
                        if (thisPlaylistIsPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String itemId = playlist.getUri(index);
                                cacheService.setProgress2(itemId, 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                String fileName = playlist.getUri(index);
                                cacheService.setProgress2(fileName, 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service or, without one, through a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Asks the playlist manager to load the playlist from its JSON file, passing the accepted age
     * in milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers loadExpandedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.action.LOAD", null, this, Audio272839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272839_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A playlist with the fixed name,
     * saved modes and owner class is published as the manager's current playlist before the EXPAND
     * request carrying the four resource array ids is sent, and the result is saved to the JSON
     * file after expanding. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272839_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272839/playlist_748147_341420_272839";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272839_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272839_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272839_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272839_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272839_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272839_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Before the options menu exists this only sets progressActive for onCreateOptionsMenu.
        showRefreshSpinner();
    }

    /**
     * Share is pinned to the action bar or removed depending on canShareMenu. Refresh is kept only
     * for expandable playlists; if a spinner was requested before the menu existed, it is attached
     * now. The superclass three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (canShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Kept so the spinner methods can swap the item's action view later.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves state and then expands; share builds text from the
     * service's now-playing text and remote uri, or from the playlist's current item. Shuffle and
     * repeat change modes, and stop sends a stop intent. Items not marked managed, including the
     * shuffle items, also go to the superclass, and its answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isManaged = false;

        Playlist.ShuffleMode shuffleMode;
        String toastMessage;
        Playlist.RepeatMode repeatMode;

        if (id == R.id.refresh) {
            isManaged = true;
            // State is saved first so the list position survives the playlist being replaced.
            savePlaybackState();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) { // Share music pressed
            isManaged = true;
            String listeningTo = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a track title.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // A remote item's uri is appended after the title, separated by a space when a
                // title exists.
                if (audioItem != null && audioItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else if ((playlist != null && playlist.getCurrentIndex() != -1)) {
                // Without a track in the service, the playlist's current item is used, but only
                // when a current index is set.
                listeningTo = buildShareText(playlist.getCurrentItem());
            }
            // With nothing to share, the text falls back to listening_to with the app name.
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_on) { // Turn on Shuffle
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            toastMessage = null;
            setPlaylistMode(shuffleMode, toastMessage);
        } else if (id == R.id.shuffle_mode_off) { // Turn Shuffle off
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            toastMessage = null;
            setPlaylistMode(shuffleMode, toastMessage);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                isManaged = true;
                repeatMode = Playlist.RepeatMode.OFF;
                toastMessage = null;
                setRepeatMode(repeatMode, toastMessage);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                isManaged = true;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                toastMessage = null;
                setRepeatMode(repeatMode, toastMessage);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                isManaged = true;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                toastMessage = null;
                setRepeatMode(repeatMode, toastMessage);
            }
        } else if (id == R.id.goto_current_track) {
            isManaged = true;
            Toast.makeText(Audio272839.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) { // Stop playback
            isManaged = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        // An unmanaged item returns false only when the superclass also declines it.
        if (!isManaged) {
            if (super.onOptionsItemSelected(item)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields: the title falls back to
     * track_has_no_title, and each optional section, artist, album, year, stream status and
     * description, shows its heading, divider and text only when its value is non-empty. For the
     * progress dialog it starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The same show-or-hide pattern repeats for each section; missing views in the
                    // layout are skipped.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text has been set on the view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask2 unless their uri is the last one that returned
            // empty metadata, in which case the dialog opens at once with empty metadata. Other
            // items use AssetInfoTask for assets and StreamInfoTask otherwise.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // isNewDescription is false for the uri stored in lastBadHtml, so a stream
                    // known to have no metadata is not queried again.
                    if (isNewDescription(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                            public void onLoadProgress(AudioItem item, StreamMetadata streamMetadata) {
                            }

                            @Override
                            public void onResult(StreamMetadata streamInfo) {
                                showTrackInfo(audioItem, streamInfo, null);
                            }
                        };
                        // Results come back through the listener, which calls showTrackInfo.
                        loadTask = new StreamInfoTask2(listener);
                        ((StreamInfoTask2) loadTask).execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty(), null);
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onLoadProgress(AudioItem item, StreamMetadata streamMetadata) {
                        }

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, StreamMetadata.empty(), info);
                        }
                    };
                    // Asset items are read from an AssetFileDescriptor opened from the app's
                    // assets.
                    if (audioItem.isAsset()) {
                        loadTask = new AssetInfoTask(listener);
                        try {
                            String path = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and an
                            // empty folder leaves the uri as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask) loadTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            // Returning here keeps the StreamInfoTask below from also running for
                            // an asset.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog removal and error toast are posted to run after this
                            // preparation returns.
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio272839.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-live items are read from their uri.
                    loadTask = new StreamInfoTask(listener);
                    ((StreamInfoTask) loadTask).execute(new String[]{audioItem.uri});
                }
            } else {
                // A null pendingItem, for example after the fetch was cancelled, also removes the
                // dialog and shows the error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio272839.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int currentItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = shuffleMenu.findItem(currentItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at repeat_mode_off so a mode with no case still checks an entry.
                int currentItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        currentItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                }
                subMenuItem = repeatMenu.findItem(currentItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, with a playlist, its
     * playback state name and current index in the activity preferences. Nothing is saved when the
     * layout manager is null.
     */
    private void savePlaybackState() {
        int firstVisibleItem;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll offset is taken live from
     * the dialog's scroll view when the dialog is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only for a non-null uri different from the last live stream that returned empty
     * metadata.
     */
    private boolean isNewDescription(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Called from the info task listeners. The task and pending item are cleared at once, and the
     * UI work is posted to the handler: the progress dialog is removed, the trackInfo fields are
     * filled, the scroll is reset and the info dialog is shown, where onPrepareDialog reads those
     * fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info, final TrackInfo tags) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status;
                    // Compared by reference, so only the instance returned by
                    // StreamMetadata.empty() counts as empty metadata.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream song title, the track title and song title are joined by
                        // two line separators; otherwise the track title stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // One line each for online or offline status, chosen by info.status being
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    // Holds the stream status block; it stays empty for files, which hides that
                    // section.
                    trackInfoShoutcast = status;
                    // Artist, album and year come from a file's tags; without tags they are
                    // cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description comes from the playlist item itself, not from the fetched
                    // metadata.
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a recreated one restores the saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream records its uri, so the next request for
                    // the same stream skips the fetch.
                    if (((info == null) || (info == StreamMetadata.empty())) && item.type.isLiveStream() && isNewDescription(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the playlist re-read according
     * to the manager's status: EXPANDED re-expands and SAVED loads with a one-day max age of
     * 86,400,000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272839_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes the current playlist as the manager's current one and asks the manager to save it
     * to the JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.action.SAVE", null, this, Audio272839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272839_playlist.json");
        Audio272839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon and persists the
     * mode name under REPEAT_MODE; a non-empty message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain repeat icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, reshuffling on
     * SHUFFLE, then updates the icon and persists the name under PLAYLIST_MODE; a non-empty
     * message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no activity playlist or
                // its order differs, so one shared instance already shuffled above is not shuffled
                // twice.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Binding callbacks for AudioService. On connect the UI is refreshed, pausing starts the time
     * blink, and the activity adopts the service's playlist when it is the same, so current index
     * and order follow the service; when the service's playlist is null or empty it receives the
     * activity's playlist instead. Pending autoplay or start-from-beginning requests are then used
     * up.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder returns the service through serviceRef; a null result is allowed for by
            // the null checks that follow.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance replaces the activity's and is given to the
                        // adapter, so both show the same order and current index.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay uses the same rule as refreshList: play only if the service is stopped,
                // or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    // Unlike refreshList, this plays track 0 without checking the service state.
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Icons are refreshed from the stored modes after the service may have changed the
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service switches to the shared cache
     * file and preloads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio272839_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceLoader = null;
        }
    };

    /**
     * Reads the player type, binds AudioService unless already bound or a bind is pending,
     * registers three local receivers once each, and refreshes the player bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being issued before onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Service events update the player bar; only broadcasts for this playlist are acted on by
        // AudioServiceReceiver.
        if (serviceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this activity's playlist name arrive here; the action names
        // carry the Audio272839 prefix.
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For expandable playlists the playlist is saved unless the manager is busy saving or
     * expanding. The cache task is cancelled, the service unbound, the receivers unregistered,
     * blinking stopped, cached views dropped and the spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService has already registered the
        // connection.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Restarted by onServiceConnected after the next start if playback is still paused.
        if (blinker != null) {
            // Restarted by onServiceConnected after the next start if playback is still paused.
            blinker.stop();
        }

        // Nulled so updatePlaybackUi and setTitle look them up again; progressUpdater stops
        // rescheduling once seekBar is null.
        titleView = null;
        seekBar = null;

        // Also clears progressActive so no spinner is waiting for the next menu.
        hideRefreshSpinner();
    }

    /**
     * Player bar clicks. Play hands the playlist to the service and plays its current index; pause
     * and stop send service intents. Next and previous go through the service when it plays this
     * playlist, otherwise they move the local index and redraw the list. Shuffle toggles and
     * repeat cycles modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent as it is, 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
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
            } else if (id == R.id.next) {
                // Outside playback, next only moves the playlist's current index with a MANUAL
                // advance reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio272839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio272839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time when blinkState is true and hides it otherwise, then flips the
        // flag; the flag starts false, so the first tick hides the text.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing, updating the seek bar and
     * current time text. It reschedules itself through seekBar.postDelayed and stops when playback
     * stops, the service is gone or seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeString;
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means no position is known and shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Views cached after their first lookup and dropped in onStop, except the buttons.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Text last written to the track title; saved in the instance state and compared against the
     * no_track string to decide when to overwrite it.
     */
    private String statusText;
    /**
     * Set by playlistConnection and cleared in onDestroy; null whenever the service is not
     * connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBound is set on connection; bindRequested is set when bindService is called; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * With a refresh item, its action view becomes an indeterminate progress bar and nothing
     * waits; without one, progressActive records that the spinner should appear once
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshSpinner() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        progressActive = startProgress;
    }

    /**
     * Restores the refresh item's normal view and cancels any spinner waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Refreshes the player bar. When the service plays this playlist the seek bar is enabled,
     * sized to the track, positioned, and driven by a listener that seeks the service on user
     * drags; the progress poller is scheduled while playing. Otherwise everything resets to zero
     * with the no_track title and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when nothing is shown yet or it shows no_track,
                    // so an error or status text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 and "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from the poller and
                        // broadcasts do not loop back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // The time text follows the drag even when the seek is not sent.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
                // With no service or another playlist playing, the bar is disabled and reset,
                // blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the icon color; SHUFFLE only re-tints the existing icon
     * in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Drawable shuffleDrawable;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handles AudioService broadcasts, ignoring all of them unless the service plays this
     * playlist. State changes update buttons, time and blinking; position changes move the seek
     * bar; now-playing text changes update the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {

                String newStateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                // Preparing resets the time and shows pause, Stopped resets and blanks the title
                // unless it already shows no_track, Playing refreshes the whole bar, and Paused
                // shows play and starts the blink.
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list is redrawn after every state change so row state icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newProgress = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTime(TimeFormatter.format(newProgress));
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While the service is stopped, any
                // other text is replaced by an empty title unless no_track is already shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitle(nowPlayingText);
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it with the service and redraw the list and icons. LOADED also
     * saves it back and refreshes the player bar, and EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, and only an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean servicePlaylistIsCurrent;

            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist; it is also true when the service has no playlist.
                servicePlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio272839_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // When the service was on no playlist or on the previous one, it is handed the
                    // new playlist and its start position reset.
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from resources.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for LOADED, again made before the playlist field changes.
                servicePlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio272839_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Loading and saving errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; when the manager is unavailable the
     * device is assumed to have a radio. It hides the ringtone entry and makes setRingtone refuse
     * ringtones.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneRadio = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhoneRadio = true;
        }
        return hasPhoneRadio;
    }

}
