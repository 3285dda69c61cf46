/*
 * Hosts an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending action intents to AudioService, which it
 * also binds to so it can read playback state directly. onStart binds the service and registers
 * three local broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters
 * them, so UI updates arrive only between those two calls. Expandable playlists are loaded,
 * expanded and saved by Audio272846_PlaylistManager, which hands the result back through its
 * static current playlist plus a broadcast. Per-row context menu items set ringtones through
 * SetRingtoneService after permission steps, manage downloads through AudioCacheService, or fetch
 * metadata for an info dialog.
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

public class Audio272846 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches on it and then resumes whichever sound request was pending.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes identify the runtime storage permission request and also encode which
     * sound to set: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, both in
     * setRingtoneWithPermission and in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
     * share values with the request codes but live in a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Remembers which sound type and which row a permission flow is for, so the request can be
     * resumed after the settings screen or the permission prompt returns; -1 means nothing
     * pending, and the cancel, denial and completion paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last palette swatch color applied to the music controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Builds the share text: the title, then the non-empty parts of album, artist and year in
     * parentheses, then the uri for playable items, all wrapped in R.string.listening_to. Title
     * "Song", artist "B", year "2001" and no album give "Song (B, 2001)". Without a title only the
     * uri is used, and an empty text, as for a null item, is returned unwrapped.
     */
    private String describeTrack( AudioItem item ) {
        String text = "";

        if ( item != null && item.title != null && item.title.length() > 0 ) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Separators are added only between parts that are present, so artist "B" with year
            // "2001" and no album gives "(B, 2001)" rather than a leading comma.
            if ( hasAlbum || hasArtist || hasYear ) {
                text += " (";
                if ( hasAlbum ) {
                    text += album;
                    if ( hasArtist ) {
                        text += ", " + artist;
                    }
                    if ( hasYear ) {
                        text += ", " + year;
                    }
                }
                else if ( hasArtist ) {
                    text += artist;
                    if ( hasYear ) {
                        text += ", " + year;
                    }
                }
                else if ( hasYear ) {
                    text += year;
                }

                text += ")";
            }
            // Only items whose isRemote() is true get their uri appended after a space; local
            // items keep just the title and the parenthesised details.
            if ( item.isRemote() ) {
                if ( text.length() > 0 ) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if ( item != null ) {
            String uri = item.uri;
            if ( uri != null && uri.length() > 0 ) {
                text = item.uri;
            }
        }
        // An empty result comes back as "" without wrapping, so the share handlers can test
        // length() == 0 and substitute the app name instead.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Last text passed to setTrackTitle; saved under STATUS_TEXT across recreation and compared
     * with R.string.no_track to decide whether the title should be refreshed or cleared.
     */
    private String statusText;

    /**
     * Maps a RingtoneManager type to the label used in messages; any value other than the three
     * types throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeLabel( int ringtoneType ) {
        int resId;

        switch ( ringtoneType ) {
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
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( resId );
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, row valid and item
     * found, item not a live stream, and for TYPE_RINGTONE the device has telephony. The first
     * failing check shows a long toast and nothing else happens. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService as extras, and its result or error is
     * sent back as a local broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem( int trackIndex, int ringtoneType ) {
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            if ( playlist != null ) {
                // isValidIndex is tested before getItem, so an out-of-range row such as a pending
                // index of -1 ends in the "could not get selected item" toast instead of a lookup
                // with a bad index.
                AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( item != null ) {
                    // Live streams are refused with a message that names the requested sound, for
                    // example the ringtone label from getTypeLabel.
                    if ( item.type.isLiveStream() ) {
                        String message = getString( R.string
                                .unable_to_set_live_stream, getTypeLabel( ringtoneType ) );
                        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // The intent is started rather than bound, so the work continues even if
                        // this screen stops before the service finishes.
                        Intent service = new Intent( this, SetRingtoneService.class );

                        service.putExtra( "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item );
                        service.putExtra( "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        service.putExtra( "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                        startService( service );
                    }
                }
                else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                int resId = R.string.error_no_playlist;
                Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            String message = getString( R.string
                    .unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Setting a system sound needs permission to write system settings; onContextItemSelected
     * checks this before the storage step and onActivityResult checks it again after the user
     * returns from the settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // canWrite is only needed for 6.0 (API23) and up
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    /**
     * Stores the sound request and row before showing the dialog, so onActivityResult can resume
     * them after the user comes back from the system screen. OK opens ACTION_MANAGE_WRITE_SETTINGS
     * for this package with REQUEST_CODE_WRITE_SETTINGS; Cancel, or dismissing the dialog, clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // showConfirmDialog attaches this one listener to both OK and Cancel, so the which
                // argument is what tells the two buttons apart.
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package uri must name this app's own package so the settings screen
                        // opens directly on its write-settings toggle.
                        intent.setData( Uri.parse( "package:com.mivorio.dev341420.app748147" ) );
                        startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog( message, listener, cancelListener );
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone menu entry and the ability to set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // phone needs telephony, wifi only tablet doesn't
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Order matters: the base onCreate sets the layout, then the local broadcast manager is
     * fetched before any receiver can be registered, controls and the list are wired, saved state
     * is restored, and only then is the playlist either requested from the manager or built
     * directly. Volume stream, content ad, display rotation and theme colors are applied last.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio272846_activity_title );

        // The stub may be absent from the layout; when present it is swapped for the
        // music_controls layout once, and a failed inflate hides it.
        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if ( musicControls != null ) {
            musicControls.setLayoutResource( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControls.setInflatedId( -1 );
            View controlsView = musicControls.inflate();
            if ( controlsView == null ) {
                musicControls.setVisibility( View.GONE );
            }
        }
        // The buttons are looked up only while their fields are null; updatePlayPauseButtons does
        // the same lazy lookup, so either may fill them first.
        if(playButton==null){
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if(pauseButton==null){
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // The audio_main layout must provide R.id.recycler, because unlike the buttons it is used
        // without a null check; fixed size lets the list skip relayout when only item contents
        // change.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );


        // -1 marks the field as unset; it is filled once here and later passed to
        // AppInfo.getAppName for the share fallback text.
        if ( appNameResId == -1 ) {
            appNameResId = AppInfo.getThemeColor( this );
        }

        // Becomes true when a metadata lookup was in progress at save time; together with
        // showingTrackInfo it makes the load pass a max age of 0 instead of ONE_DAY.
        boolean gettingTrackInfo = false;

        // Only on recreation; every key read here is one written in onSaveInstanceState, and a
        // restored statusText is shown again at once so the title does not flash empty.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );

            lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO );
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );

            statusText = savedInstanceState.getString( STATUS_TEXT );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_READY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
        }

        // AUTO_PLAY_TRACK names a row to start once both the playlist and the service are ready;
        // -1 means none, and whichever of refreshPlaylistView or onServiceConnected first sees
        // both consumes it.
        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrackIndex = intent.getIntExtra( AUTO_PLAY_TRACK, -1 );
        }
        pendingPlaylistRefresh = false;
        // If the manager is not already loading, expandability is decided from the resource
        // arrays. An expandable list gets the refresh action and is loaded from its saved file,
        // arriving later through PlaylistManagerReceiver; a fixed list is built here from the four
        // arrays and shown at once.
        if ( !Audio272846_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio272846_track_types,
                    R.array.Audio272846_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // While track info was being fetched or shown, the saved file is requested with a
                // max age of 0 ms; otherwise a file up to ONE_DAY (86,400,000 ms) old is asked
                // for.
                loadPlaylist( gettingTrackInfo || showingTrackInfo ? 0l : ONE_DAY );
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio272846/playlist_748147_341420_272846";
                expander = expander.fromResources( this, R.array.Audio272846_track_files,
                        R.array.Audio272846_track_titles, R.array.Audio272846_track_descriptions,
                        R.array.Audio272846_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat are read from the preference file so a freshly built list
                // starts in the modes the user last chose.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load already running, for example one begun before a rotation, is not restarted;
            // on a fresh start there is no bundle, so expandability and the refresh flag are
            // recomputed, and the spinner is requested if the manager is still expanding.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio272846_track_types,
                        R.array.Audio272846_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio272846_PlaylistManager.isExpanding( this ) ) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme rather than
        // from a palette swatch.
        applyThemeColors( -1 );
    }

    /**
     * With -1 the active color becomes the toolbar theme's primary color, or stays as it was if
     * the theme attribute does not resolve; any other value is used directly. Because -1 is also
     * opaque white (0xFFFFFFFF), an explicit white is read as the theme request. The inactive
     * color is derived from the active one, and shuffle and repeat start inactive until their
     * indicators are updated.
     */
    private void applyThemeColors( int selectedTabIndicatorColor ) {
        if ( selectedTabIndicatorColor == -1 ) {
            int resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( resId != 0 ) {
                selectedTabIndicatorColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, resId ) );
                activeColor = selectedTabIndicatorColor;
            }
        }
        else {
            activeColor = selectedTabIndicatorColor;
        }
        // Without a toolbar theme the inactive color simply equals the active one, so shuffle and
        // repeat show no on/off contrast.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( resId != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, resId ), activeColor );
        }

        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null ) {
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null ) {
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null ) {
            titleView.setTextColor( activeColor );
        }

        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null ) {
            currentTime.setTextColor( activeColor );
        }

        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null ) {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null ) {
            shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null ) {
            repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if ( totalTime != null ) {
            totalTime.setTextColor( activeColor );
        }
    }

    /**
     * Reuses one Toast so rapid shuffle or repeat taps replace the text on screen instead of
     * queueing several toasts; null or empty messages show nothing.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio272846_activity_title );
    }

    /**
     * The menu item id carries the row index and the group id carries the action, as set up in
     * onCreateItemContextMenu; long-pressing row 3 and choosing Share yields group 4 and id 3. An
     * id of -1 or an unknown group is passed to the base class, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int rowIndex = item.getItemId();
        if ( rowIndex == -1 ) {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();
        Intent service;
        int resId;

        switch ( groupId ) {
            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case 6:
                // track info
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( rowIndex );
                    if ( selectedItem != null ) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
                break;
            case 1:
                // With write-settings already granted the request goes straight to the storage
                // permission step; otherwise it detours through the system settings screen and
                // onActivityResult resumes it with the same code and row.
                if ( ringtoneMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                rowIndex );
                    }
                    else {
                        requestWriteSettingsPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                rowIndex );
                    }
                }
                break;
            case 2:
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, rowIndex );
                    }
                    else {
                        requestWriteSettingsPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, rowIndex );
                    }
                }
                break;
            case 3:
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                rowIndex );
                    }
                    else {
                        requestWriteSettingsPermission( REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                rowIndex );
                    }
                }
                break;
            case 4:
                // Shares the row's description, falling back to "listening to" plus the app name
                // when describeTrack returns "", and only starts the chooser when an intent was
                // built.
                if ( shareMenuEnabled ) {
                    Intent sendIntent = null;
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( rowIndex );
                        if ( selectedItem != null ) {
                            String text = describeTrack( selectedItem );
                            if ( text.length() == 0 ) {
                                text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
                            }
                            sendIntent = new Intent( Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, text );
                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                    }
                    if ( sendIntent != null ) {
                        startActivity( sendIntent );
                    }
                }
                break;
            // Download, then play: only cacheable items that are not live streams qualify. A play
            // intent for this row is wrapped in a PendingIntent for the cache service to fire once
            // the file is ready, and a second PendingIntent that reloads the saved playlist file
            // rides inside it as an extra.
            case 11:
                // download, then play
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( rowIndex );
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() ) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct;
                        // with flags 0 an existing matching PendingIntent would be returned with
                        // its old extras.
                        int requestCode = IdGenerator.nextId();
                        String title = selectedItem.title;

                        Intent playIntent = new Intent( "com.mivorio.dev341420.app748147.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.TRACK_INDEX", rowIndex );
                        playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null ) {
                            playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id );
                        }
                        playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272846_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio272846_PlaylistManager.createLoadIntent( this,
                                "Audio272846_playlist.json" );
                        playIntent.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, /* flags */0 );
                        if ( pendingIntent != null ) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same uri and
                            // PendingIntent.
                            if ( cacheService != null ) {
                                cacheService.enqueueDownload( selectedItem.uri, /* autoPlay */
                                        false, /* play2 */true,
                                        pendingIntent );
                            }
                            else {
                                service = new Intent( "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                service.putExtra( "com.mivorio.dev341420.app748147.extra.FROM_URI", selectedItem.uri );
                                service.putExtra( "com.mivorio.dev341420.app748147.extra.AUTOPLAY", true );
                                service.putExtra( "com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT",
                                        pendingIntent );
                                startService( service );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            resId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( rowIndex );
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.downloadFile( selectedItem.uri );
                        }
                        else {
                            service = new Intent( "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            service.putExtra( "com.mivorio.dev341420.app748147.extra.FROM_URI", selectedItem.uri );
                            service.putExtra( "com.mivorio.dev341420.app748147.extra.AUTOPLAY", false );
                            startService( service );
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if ( playlist != null && cacheService != null ) {
                    AudioItem selectedItem = playlist.getItem( rowIndex );
                    if ( selectedItem != null ) {
                        cacheService.cancelDownload( selectedItem.uri );
                    }
                }
                break;
            // Both groups start the selected row the same way a tap does.
            case 14:
            case 15:
                playTrack( rowIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service is on this same playlist and the row is its
                // current track; startPosition 0 and no auto-resume are set first.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( rowIndex ) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    service = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );
                    startService( service );
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the service's current track in this
                // playlist can be stopped from its row.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( rowIndex ) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    service = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService( service );
                }
                break;
            case 18:
                // seek to beginning
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() )
                            && playlist.isCurrentIndex( rowIndex ) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null ) {
                            cacheService.setProgress2( playlist.getUri( rowIndex ), 0 );
                        }
                        changed = true;
                    }
                    else if ( cacheService != null ) {
                        cacheService.setProgress2( playlist.getUri( rowIndex ), 0 );
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete from cache
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( rowIndex );
                    if ( selectedItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCache( selectedItem.uri );
                        }
                        else {
                            service = new Intent( "com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );
                            service.putExtra( "com.mivorio.dev341420.app748147.extra.FROM_URI", selectedItem.uri );
                            startService( service );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's; UI
     * updates and AudioServiceReceiver gate on it, so state from another screen's playlist is
     * ignored here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
        // -1 means no swatch was found, so the controls background is left alone; the text color
        // is still applied and becomes the active color unless it is also -1.
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors( textColor );
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled, otherwise removed. Refresh is
     * kept only for expandable playlists and its MenuItem is stored so showRefreshProgress can put
     * a spinner in it; a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled ) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Null until the options menu is created, and null again when the refresh item is removed for
     * a fixed playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request, set when progress is wanted before the refresh item exists; saved
     * across recreation so an expansion in progress still shows its spinner after a rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * onCreate can call this before the options menu is built, so with no menu item the request is
     * only remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and the deferred request; called when expansion finishes or fails
     * and from onStop.
     */
    private void hideRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs each time the menu opens, so the checked radio item always matches the stored modes;
     * any shuffle mode other than SEQUENTIAL checks "on", and a repeat mode outside the three
     * known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleModeMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleModeMenuItem != null ) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int resId = sequential ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem( resId );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatModeMenuItem != null ) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;

                switch ( mode ) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem( resId );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }

        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Only handled items return true directly; the shuffle items leave handled false, so after
     * changing the mode the item is also passed to the base class and its result returned.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch ( item.getItemId() ) {
            case R.id.refresh:
                // Scroll position is saved first so the list can be restored after the expanded
                // playlist replaces the current one.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always answers with the "no current track" toast.
                int resId = R.string.no_current_track;
                Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( shuffleMode, null );
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( shuffleMode, null );
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are left unhandled and go to
                // the base class.
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;

            case R.id.share:
                // With a track loaded in the service, its now-playing text is shared (unless it is
                // the "no track" text) plus the uri of a remote current item; this is not checked
                // against this screen's playlist. Otherwise the playlist's current item is
                // described, and the app name is the last fallback.
                String text = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String track = audioService.getNowPlayingText();
                    if ( track != null && track.length() > 0 &&
                            !track.equals( getString( R.string.no_track ) ) ) {
                        text = getString( R.string.listening_to, track );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() ) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    // getCurrentIndex() of -1 means no current track, so nothing is described and
                    // the fallback text is used.
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeTrack( currentItem );
                    }
                }
                if ( text.length() == 0 ) {
                    text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
                }
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( sendIntent );
                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent service = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( service );
                }
                handled = true;
                break;
        }

        if ( !handled ) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }

    /**
     * These flags are set to true here and decide which context-menu entries and whether the share
     * action appear.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * savePlaylist replaces the manager's current playlist, so it is skipped while the manager is
     * saving or expanding. Binding and receivers are then released so onStart can set them up
     * again, and view references are dropped to be looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable && !Audio272846_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still in flight, since bindService has already been called;
        // clearing both flags lets the next onStart bind again.
        if ( serviceBound || serviceBinding ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled, because onStart registers a new one only when
        // the field is null.
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // Dropping seekBar also stops progressUpdater from rescheduling itself, since it checks
        // seekBar before doing anything.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The running metadata lookup is cancelled and its pending item cleared before the base
        // teardown, and the blink timer is stopped so its runnable no longer runs.
        if ( metadataTask != null ) {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if ( blinker != null ) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Reads the player type, then binds AudioService with a START intent; serviceBinding is set
     * before binding so a second onStart before the connection arrives does not bind twice.
     * Receivers for service state, ringtone results and playlist manager events are registered
     * afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

            Intent service = new Intent( "com.mivorio.dev341420.app748147.audio.action.START", null, this,
                    AudioService.class );
            service.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0 );

            bindService( service, playerConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev341420.app748147.broadcast.ERROR" );
            // CATEGORY_DEFAULT is added to each filter; broadcasts reach these receivers only if
            // they match both the action and this category.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
        // On a first start audioService is still null here, so the idle player state is drawn
        // until onServiceConnected refreshes the UI.
        updatePlayerUi();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onClick( View view ) {
        if ( view == null ) {
            return;
        }
        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // The service must be given this playlist before the play intent, so the index in
                // the intent refers to this list.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                Intent service = new Intent( audioService.getPlayAction(), null, this,
                        audioService.getClass() );
                service.putExtra( "com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                service.putExtra( "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0 );
                startService( service );
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev ) {
            if ( isPlayingCurrentPlaylist() ) {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null ) {
                // Without the service on this list only the highlighted row moves; nothing starts
                // playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next ) {
            if ( isPlayingCurrentPlaylist() ) {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null ) {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            switch ( getRepeatMode() ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceBound is true once connected; serviceBinding is true from the bindService call until
     * onStop clears it, and together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color and ALL_TRACKS the plain icon in the active color; an unexpected mode gets the
     * plain icon in the inactive color and returns early.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) {
            int colorId = inactiveColor;
            switch ( repeatMode ) {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    colorId = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeatIndicator.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only switches to the active color; SEQUENTIAL and
     * unexpected modes get the plain icon in the inactive color.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) {
            int colorId = inactiveColor;
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleIndicator.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Both start as white with alpha 0xDF (223 of 255, about 87% opaque) until applyThemeColors
     * replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when the key is missing; an
     * unknown stored name makes valueOf throw IllegalArgumentException. Only when the preference
     * file is unavailable does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf( prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf( prefs.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local list and shuffles it when turning shuffle on. The service's list
     * also gets the mode, but is shuffled only if hasSameOrder reports its order differs from the
     * local list, or when there is no local list. The indicator, the stored preference and the
     * optional toast follow.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message ) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        if ( audioService != null ) {
            Playlist audioServiceList = audioService.getPlaylist();
            if ( audioServiceList != null ) {
                audioServiceList.shuffleMode = shuffleMode;
                if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                    boolean shouldShuffle = playlist != null ? !audioServiceList.hasSameOrder( playlist ) : true;
                    if ( shouldShuffle ) {
                        audioServiceList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes synchronously, so getShuffleMode sees the new value as soon as
                // this returns.
                edit.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local list's field, then
     * updates the indicator, stores the name under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "REPEAT_MODE", repeatMode.name() );
                edit.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePreferences. With the service bound it handles a pending auto-play or
     * refresh: playback starts only if the service is stopped, or paused on a different playlist,
     * so a paused track from this same list is left alone.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio272846 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // getPreferences(0) is the activity's own private file, separate from the
        // PREF_MIVORIO_AUDIO_PLAYER_LIST file used for shuffle and repeat. "listIndex" is written
        // by savePreferences.
        SharedPreferences prefs = getPreferences( 0 );
        if ( prefs != null ) {
            // The stored index defaults to 0, so a first visit starts at the top of the list.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrackIndex >= 0 ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs( audioServicePlaylist );
                // && binds tighter than ||, so this reads stopped, or paused on another playlist;
                // with the service paused on this list and an auto-play row of 2, nothing plays
                // and the request is still cleared.
                boolean needsTrack = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if ( needsTrack ) {
                    playTrack( autoPlayTrackIndex );
                }
                // The request is consumed whether or not it played, so it cannot fire again on a
                // later refresh.
                autoPlayTrackIndex = -1;
                pendingPlaylistRefresh = false;
            }
            else if ( pendingPlaylistRefresh ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs( audioServicePlaylist );
                boolean needsTrack = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if ( needsTrack ) {
                    // A pending refresh starts the first row under the same
                    // stopped-or-paused-elsewhere rule.
                    playTrack( 0 );
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * When true, the first row is played once the playlist and service are both ready; cleared
     * whenever that moment passes.
     */
    private boolean pendingPlaylistRefresh;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Whether the track list is expanded by the playlist manager rather than built directly; saved
     * across recreation.
     */
    private boolean playlistExpandable;

    @Override
    protected void onRestart() {
        // For expandable playlists the manager's last status decides what happens on return:
        // EXPANDED runs expansion again and SAVED reloads the file, accepting one up to a day old;
        // any other status does nothing.
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio272846_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( ONE_DAY );
            }
        }
    }

    /**
     * Stores an empty playlist carrying this screen's name, owner and current modes as the
     * manager's current playlist, then asks the manager to expand it from the four resource arrays
     * and save the result to the json file. The result arrives as PLAYLIST_EXPANDED, and the
     * refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent service;
        service = new Intent( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272846_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio272846/playlist_748147_341420_272846";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272846_PlaylistManager.setCurrentPlaylist( expander.build() );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272846_track_files );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272846_track_titles );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272846_track_descriptions );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272846_track_types );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272846_playlist.json" );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( service );

        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager, which then writes it to the same json file that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent service;
        service = new Intent( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.SAVE", null,
                this, Audio272846_PlaylistManager.class );
        service.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272846_playlist.json" );
        Audio272846_PlaylistManager.setCurrentPlaylist( playlist );
        startService( service );

    }


    @Override
    protected void onPause() {
        // Scroll position and playback cursor are saved on every pause so refreshPlaylistView can
        // restore the scroll position on return.
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Saves only once the layout manager exists. The first fully visible row is stored, with
     * NO_POSITION (-1, when no row is fully visible) replaced by 0, along with the playback state
     * name and current index when there is a playlist.
     */
    private void savePreferences() {
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION ) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences( 0 );
            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null ) {
                    edit.putInt( "listIndex", position );

                    if ( playlist != null ) {
                        edit.putString( "playerState", playlist.playbackState.name() );
                        edit.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved json file if it is no older than cacheTime milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist( long cacheTime ) {
        Intent loadIntent = new Intent( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.LOAD", null, this, Audio272846_PlaylistManager.class );
        loadIntent.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272846_playlist.json" );
        loadIntent.putExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime );
        startService( loadIntent );
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes, separate
        // from the activity's own getPreferences file.
        return getSharedPreferences( PREF_MIVORIO_AUDIO_PLAYER_LIST, 0 );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True while the info dialog is up; saved so onPrepareDialog can fill the dialog again after
     * recreation, and cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The pending item is saved only while a lookup runs, which is how onCreate knows one was
     * interrupted. The scroll offset is read from the live dialog only here, so the saved value is
     * the position at save time; when the dialog is not showing no offset is written and restore
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable( GETTING_TRACK_INFO, pendingTrackInfoItem );
        }

        outState.putString( LAST_BAD_HTML, lastBadHtml );
        outState.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
        if ( showingTrackInfo ) {
            View dialogView = trackInfoView;
            if ( dialogView != null ) {
                View scrollView = dialogView.findViewById( R.id.scrollview );
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
                }
            }
        }

        outState.putString( TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );

        outState.putBoolean( START_PROGRESS_WHEN_READY, startProgressWhenReady );
        outState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        outState.putString( STATUS_TEXT, statusText );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // Only a running lookup is cancelled; with no task the cancel leaves the
                        // pending item as it is.
                        if ( metadataTask != null ) {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );
                return progressDialog;
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null ) {
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString( R.string.track_has_no_title ) );
                }
                showTrackInfoField( trackInfoView.findViewById( R.id.artist_heading ),
                        trackInfoView.findViewById( R.id.artist_line ),
                        (TextView) trackInfoView.findViewById( R.id.artist_text ), trackInfoArtist );
                showTrackInfoField( trackInfoView.findViewById( R.id.album_heading ),
                        trackInfoView.findViewById( R.id.album_line ),
                        (TextView) trackInfoView.findViewById( R.id.album_text ), trackInfoAlbum );
                showTrackInfoField( trackInfoView.findViewById( R.id.year_heading ),
                        trackInfoView.findViewById( R.id.year_line ),
                        (TextView) trackInfoView.findViewById( R.id.year_text ), trackInfoYear );
                showTrackInfoField( trackInfoView.findViewById( R.id.shoutcast_heading ),
                        trackInfoView.findViewById( R.id.shoutcast_line ),
                        (TextView) trackInfoView.findViewById( R.id.shoutcast_text ), trackInfoShoutcast );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                showTrackInfoField( trackInfoView.findViewById( R.id.description_heading ),
                        trackInfoView.findViewById( R.id.description_line ),
                        descriptionText, trackInfoDescription );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null ) {
                    // restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                    if ( scrollView != null ) {
                        // Posting defers the scroll until after layout, when the description's
                        // height is known and the saved offset can be reached.
                        scrollView.post( new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // Live streams use StreamInfoTask2 unless their uri is the one that last gave no
            // metadata, in which case empty info is shown at once. Asset items are read through
            // AssetInfoTask on an opened file descriptor, and anything else through StreamInfoTask
            // on its uri; with no pending item the dialog is removed.
            final AudioItem item = pendingTrackInfoItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    if ( isNewShoutcastUrl( item.uri ) ) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2( new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult( StreamMetadata metadata ) {
                                showStreamTrackInfo( item, metadata );
                            }
                        } );
                        metadataTask = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }
                    showStreamTrackInfo( item, StreamMetadata.empty() );
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo( TrackInfo info ) {
                        // A null info object leaves every field null, so the dialog shows only the
                        // playlist item's title and its description.
                        String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( DIALOG_TRACK_INFO );
                    }
                };
                if ( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask( listener );
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", while a null or empty folder uses the uri
                        // alone.
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e ) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        // Removal is posted so it runs after onPrepareDialog returns for this same
                        // dialog.
                        if ( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }
                            } );
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask( listener );
                metadataTask = task;
                task.execute( new String[] { item.uri } );
                return;
            }
            if ( handler != null ) {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                } );
            }
        }
    }

    /**
     * Shows the heading, divider line and text together when the value is non-empty and hides all
     * three otherwise; any of the views may be missing from the layout.
     */
    private static void showTrackInfoField( View heading, View line, TextView text, String value ) {
        if ( value != null && value.length() > 0 ) {
            if ( heading != null ) {
                heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
                line.setVisibility( View.VISIBLE );
            }
            if ( text != null ) {
                text.setText( value );
                text.setVisibility( View.VISIBLE );
            }
        }
        else {
            if ( heading != null ) {
                heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
                line.setVisibility( View.GONE );
            }
            if ( text != null ) {
                text.setVisibility( View.GONE );
            }
        }
    }

    /**
     * False for null and for the uri that last returned no metadata, so a stream that failed once
     * is not queried again until another stream fails instead.
     */
    private boolean isNewShoutcastUrl( String url ) {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Can be called from a lookup result, so all dialog and field work is posted to the
     * main-thread handler. A stream whose result was null or the StreamMetadata.empty() instance,
     * compared by identity, is remembered as lastBadHtml.
     */
    private void showStreamTrackInfo( final AudioItem item, final StreamMetadata metadata ) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                    setStreamTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    if ( ( metadata == null || metadata == StreamMetadata.empty() ) && item.type.isLiveStream() && isNewShoutcastUrl( item.uri ) ) {
                        lastBadHtml = item.uri;
                    }
                }
            } );
        }
    }

    /**
     * With metadata the title becomes the item title, a blank line, then the song title, and the
     * shoutcast block lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Album, artist and year are set empty so onPrepareDialog hides them.
     */
    private void setStreamTrackInfo( AudioItem item, StreamMetadata metadata ) {
        String shoutcast;
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            String separator = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A non-zero status is shown as online and zero as offline.
            shoutcast = getString( metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) + separator
                    + getString( R.string.metadata_current_listeners,
                    Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) )
                    + separator
                    + getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) )
                    + separator
                    + getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) )
                    + separator
                    + getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the l suffix on the last factor makes the product a
     * long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000l;

    /**
     * Walks the activity's playlist in the background and brings the cache service's records in
     * line with the files on disk and with the player's state, returning whether anything changed
     * so the list is redrawn. The activity field must be set before execute, and the loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio272846 activity;

        @Override
        protected Boolean doInBackground( Void... params ) {
            CacheItem item;
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if ( playlist != null && activity.cacheService != null ) {
                boolean cacheStorageAvailable = CachePrefs.isAvailable();
                boolean syncQueuedDownloads = CachePrefs.isRetryEnabled();
                if ( activity.audioService != null ) {
                    // Rows are matched against the service's current item only when the service
                    // plays this playlist; otherwise they are compared with AudioItem.empty().
                    boolean samePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && !isCancelled(); index++ ) {
                        AudioItem playlistItem = activity.playlist.getItem( index );
                        if ( playlistItem != null ) {
                            String uri = playlistItem.uri;
                            boolean itemPlaying = playlistItem.matches( currentItem );
                            if ( activity.cacheService.hasItem( uri ) ) {
                                item = activity.cacheService.getItem( uri );
                                // A record flagged as cached whose file is missing, or whose
                                // storage is unavailable, loses the flag; a DOWNLOADED record
                                // gains the flag when its file exists and is reset to NONE when it
                                // does not.
                                if ( item.cached ) {
                                    boolean fileExists = cacheStorageAvailable &&
                                            activity.fileExistsInCache( item.fileName );
                                    if ( !fileExists ) {
                                        activity.cacheService.setItemFlag( uri, false );
                                        dirty = true;
                                    }
                                }
                                else if ( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean fileExists = cacheStorageAvailable &&
                                            activity.fileExistsInCache( item.fileName );
                                    if ( fileExists ) {
                                        activity.cacheService.setItemFlag( uri, true );
                                    }
                                    else {
                                        activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Queued downloads are requested again when retry is enabled; rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are reset to STOPPED.
                                if ( syncQueuedDownloads && status == CacheItem.CacheState.QUEUED ) {
                                    if ( playlistItem.isCacheable() && !playlistItem.type.isLiveStream() ) {
                                        activity.cacheService.downloadFile( playlistItem.uri );
                                    }
                                }
                                else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) &&
                                        ( !samePlaylist || !itemPlaying ) ) {
                                    activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    dirty = true;
                                }
                            }
                            // The current row's record is then overwritten with the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if(samePlaylist && itemPlaying){
                                if(activity.audioService.isPlaying()){
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }else if(activity.audioService.isPaused()){
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; playback states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && !isCancelled(); index++ ) {
                        AudioItem playlistItem = activity.playlist.getItem( index );
                        if ( playlistItem != null ) {
                            String uri = playlistItem.uri;
                            if ( activity.cacheService.hasItem( uri ) ) {
                                item = activity.cacheService.getItem( uri );
                                if ( item.cached ) {
                                    boolean fileExists = cacheStorageAvailable &&
                                            activity.fileExistsInCache( item.fileName );
                                    if ( !fileExists ) {
                                        activity.cacheService.setItemFlag( uri, false );
                                        dirty = true;
                                    }
                                }
                                else if ( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean fileExists = cacheStorageAvailable &&
                                            activity.fileExistsInCache( item.fileName );
                                    if ( fileExists ) {
                                        activity.cacheService.setItemFlag( uri, true );
                                    }
                                    else {
                                        activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute( Boolean dirty ) {
            if ( !isCancelled() ) {
                if ( dirty ) {
                    if ( activity.recyclerView != null ) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service is playing, and stops once playback
     * ends, the service is gone or onStop has dropped the seek bar; a position of -1 shows 0 and
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null && seekBar != null ) {
                int position = audioService.getPosition();
                String time = "";
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    time = TimeFormatter.format( position );
                }
                else {
                    seekBar.setProgress( 0 );
                    time = "0:00";
                }
                setCurrentTimeText( time );
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    private static boolean trackAnalytics = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * Keys for the values kept across recreation by onSaveInstanceState and read back in onCreate.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Records the pending request, then checks storage permission. Without it the user either sees
     * an explanation first, whose OK sends the request with the stored code, or the permission is
     * requested directly; the outcome returns to onRequestPermissionsResult. With permission
     * already granted the sound is set now and the pending pair cleared; request code 2, for
     * example, sets TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission( final int requestCode, final int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {

            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                String message = getString( R.string.file_save_permission_request );

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is read when OK is pressed, not
                                // captured when the dialog was built.
                                ActivityCompat.requestPermissions( Audio272846.this,
                                        new String[] { android.Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog( message, listener, cancelListener );
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
            // we'll try again later when the user responds to the permissions request
        }
        else {
            // we're all set, do it now
            switch ( requestCode ) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each known code sets its sound type only when the first grant result is PERMISSION_GRANTED;
     * empty result arrays count as a denial. The pending pair is cleared afterwards on every path,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[],
                                            int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {

                    // permission was granted
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ]
                                == PackageManager.PERMISSION_GRANTED ) {

                    // permission was granted
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ]
                                == PackageManager.PERMISSION_GRANTED ) {

                    // permission was granted
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The write-settings permission is re-read with canWriteSettings rather than taken from
     * resultCode; when granted and a request is pending, the storage step continues with the same
     * code and row, and otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Takes the service from the binder's reference, which may be empty. If the service already
     * holds a non-empty list that isSameAs this one, its instance is adopted so both share
     * position and state; otherwise this list is handed to the service. Pending auto-play or
     * refresh then runs, and both indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinker != null ) {
                        blinker.stop();
                    }
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs( audioServicePlaylist ) ) {
                        // After this both fields hold the same object, so later shuffle or cursor
                        // changes made here apply directly to the service's list.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( audioServicePlaylist );
                        }
                    }
                }
                else {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                if ( autoPlayTrackIndex >= 0 ) {
                    // Same rule as refreshPlaylistView: play only when stopped, or paused on
                    // another playlist.
                    if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) {
                        playTrack( autoPlayTrackIndex );
                    }
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                }
                else if ( pendingPlaylistRefresh ) {
                    playTrack( 0 );
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and then preloaded
     * with this screen's own file. A disconnect clears the bound flag and the observer but keeps
     * the service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile( "audio_cache.dat" );
            cacheService.preload( "Audio272846_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message ).setPositiveButton( android.R.string.ok, onClickListener ).setNegativeButton( android.R.string.cancel, onClickListener ).setOnCancelListener( cancelListener )
                .create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the path
     * comes from the cache service and is checked on disk.
     */
    private boolean fileExistsInCache( String fileName ) {
        return cacheService != null && fileName != null &&
                fileName.length() > 0 &&
                new File( cacheService.getPath( fileName ) ).exists();
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; in every other case
     * play is shown, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( currentPlaylist ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( currentPlaylist ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it; without one nothing is
     * updated. With the service on this playlist, the bar gets duration, position and a drag
     * listener, and the one-second updater is scheduled while playing. Otherwise the idle state is
     * drawn: bar disabled, times "0:00", "no track" title, blink started.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ) {
            return;
        }
        if ( audioService != null && isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled( true );
            if ( audioService.hasTrack() ) {
                seekBar.setMax( audioService.getDuration() );
                // The title is refreshed from the service only when none is shown yet or it still
                // reads "no track", so an error message already set is not overwritten.
                if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                String time;
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    time = TimeFormatter.format( position );
                }
                else {
                    seekBar.setProgress( 0 );
                    time = "0:00";
                }
                setCurrentTimeText( time );
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" for the total.
                setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else {
                seekBar.setProgress( 0 );
            }
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                    // Only user drags seek, and only while the service plays this list; the time
                    // label follows the thumb either way.
                    if ( fromUser && audioService != null ) {
                        if ( isPlayingCurrentPlaylist() ) {
                            audioService.seekTo( progress );
                        }
                        setCurrentTimeText( TimeFormatter.format( progress ) );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar bar ) {
                }

                @Override
                public void onStopTrackingTouch( SeekBar bar ) {
                }
            } );
            updatePlayPauseButtons( audioService.isPlaying() );
            return;
        }
        seekBar.setEnabled( false );
        seekBar.setProgress( 0 );
        updatePlayPauseButtons( false );
        setCurrentTimeText( "0:00" );
        setTotalTimeText( "0:00" );
        setTrackTitle( getString( R.string.no_track ) );
        startBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setCurrentTimeText( String currentTime ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( currentTime );
        }
    }

    private void setTotalTimeText( String totalTime ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( totalTime );
        }
    }

    /**
     * Moves the local cursor first, then looks the item up through the adapter; without an item or
     * a service only the cursor changes. The service is given this list and a play intent for the
     * row. If it is not bound yet, the same intent binds it and the UI waits for
     * onServiceConnected.
     */
    private void playTrack( int trackIndex ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = adapter.getItem( trackIndex );
        }

        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            Intent service = new Intent( audioService.getPlayAction(), null, Audio272846.this,
                    audioService.getClass() );
            service.putExtra( "com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex );
            startService( service );
            // Clearing the view reference makes the next setTrackTitle look the title view up
            // again.
            titleView = null;
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService( service, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into saved state
     * and the next lookup.
     */
    private void setTrackTitle( String trackTitle ) {
        statusText = trackTitle;
        if ( titleView == null ) {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null ) {
            titleView.setText( trackTitle );
        }
    }

    // keeps the playlist position in step with the track the service is playing
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // If the service already holds this exact playlist object its cursor is kept. For a
        // different object that isSameAs the new list, the service's current item is located in
        // the new list, first by item and then by uri, and made current; the service's state is
        // copied over. A service on an unrelated list is left untouched, since the method returns
        // early.
        if ( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.checkState();
                if ( !serviceList.isIdenticalTo( (Object) playlist ) ) {
                    if ( !serviceList.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is actually on; if the service is on row 4 and that item sits at
                    // index 6 in the reloaded list, the new list's cursor becomes 6.
                    if ( index == -1 || !AudioItem.areSame( serviceList.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new list takes the service's playback state so rows draw as playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist. A state
         * change redraws controls for preparing, paused, playing and stopped and then the whole
         * list; position updates move the bar and label; now-playing text replaces the title;
         * errors show their message as the title.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }

            if ( "com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateString = intent.getStringExtra( "com.mivorio.dev341420.app748147.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0 );
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );

                switch ( state ) {
                    default:
                        break;
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        // While preparing the pause button shows at once, before audio starts, and
                        // progress resets to 0.
                        updatePlayPauseButtons( true );
                        startBlink();
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinker != null ) {
                            blinker.stop();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons( true );
                        startBlink();
                        break;
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        startBlink();
                        // On stop the title is cleared unless it already shows "no track".
                        if ( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    String label = TimeFormatter.format( seekPosition );
                    setCurrentTimeText( label );
                }
            }
            else if ( "com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT" );
                // An empty text shows "no track"; while stopped, a new text is blanked instead if
                // the title currently shows something other than "no track".
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString( R.string.no_track );

                }
                else if ( audioService != null ) {
                    if ( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null && !statusText.equals( getString( R.string
                                .no_track ) ) ) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle( nowPlayingText );
            }
            else if ( "com.mivorio.dev341420.app748147.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE" );

                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            }
            else if ( "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, give it the stored modes, sync
     * it with the service and show it; LOADED also writes the list back to its file and refreshes
     * the player, while EXPANDED hides the refresh spinner. NOT_LOADED starts an expansion, and of
     * the error statuses only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Evaluated before the playlist field is replaced, so it tells whether the service
                // had no list or was on the old one.
                boolean isSame = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272846_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // Writes the list back with its freshly applied modes to the same json file it
                    // was loaded from.
                    savePlaylist();

                    if ( isSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if ( audioService != null && isPlayingCurrentPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinker != null ) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                expandPlaylist();
            }
            else if ( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean isSame = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272846_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( isSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner never outlives
                // the expansion request.
                hideRefreshProgress();
            }
            else if ( "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String status = intent.getStringExtra( "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS" );

                if ( status != null ) {
                    // valueOf needs the status extra to be the exact name of a PlaylistStatus
                    // constant.
                    PlaylistStatus dataStatus = PlaylistStatus.valueOf( status );
                    switch ( dataStatus ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink;
     * startBlink forces it visible as it starts, and the timer is stopped on pause and in
     * onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );
    private boolean blinkVisible;

    /*package*/ void startBlink() {
        if ( blinker != null ) {
            if ( currentTimeView != null ) {
                blinker.start();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    public void onItemClick( int trackIndex ) {
        if ( trackIndex < 0 ) {
            return;
        }
        playTrack( trackIndex );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int trackIndex ) {
        if ( playlist != null && playlist.isValidIndex( trackIndex ) ) {
            AudioItem selectedItem = playlist.getItem( trackIndex );
            if ( selectedItem != null ) {
                menu.setHeaderTitle( selectedItem.title );
                menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneMenuEnabled ) {
                if ( hasTelephony() ) {
                    menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
                }
            }
            if ( notificationMenuEnabled ) {
                menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Name of the private preference file holding shuffle and repeat modes.
     */
    private static final String PREF_MIVORIO_AUDIO_PLAYER_LIST = "com.mivorio.dev341420.app748147.AudioActivity";

    /**
     * Intent extra naming the row to auto-play when this screen opens; -1 or absent means none.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String AUTO_FROM_NOTIFICATION = "fromNotification";

    /**
     * Contents of the info dialog, set by the metadata callbacks and read in onPrepareDialog;
     * saved across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null means a lookup is pending, and it is saved as a
     * parcelable so onCreate knows a lookup was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask metadataTask;

    /**
     * Root view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll view.
     */
    private View trackInfoView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Overwritten in onStart from the stored player type.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private boolean cacheBound;
    private PlaylistLoader cacheObserver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    /**
     * May be replaced by the manager's loaded list or by the service's own instance of the same
     * playlist, so other code must not cache it.
     */
    private Playlist playlist;
    int appNameResId = -1;
    /**
     * Uri of the last live stream whose lookup gave no metadata; saved across recreation so that
     * stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private int autoPlayTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on connection, kept after a disconnect and cleared only in onDestroy.
     */
    private AudioService audioService;

}
