package com.mivorio.dev341420.app748147;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The flow shared by the audio screens whose first commit holds only their playlist manager and
 * track-info helpers: the playlist is loaded or expanded through the screen's own manager (or
 * built from the resource arrays when nothing needs expanding) and listed; a tapped row plays
 * through AudioService; "Track info" from a row's context menu runs the screen's own helper
 * classes, which fill the track-info fields and show the dialog. A screen supplies its resource
 * ids, its manager's static calls and its helpers.
 */
public abstract class AudioPlaylistActivity extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.extra.";

    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayoutRes;

    // Filled by the screen's helpers (and showTrackInfo), shown by the track-info dialog.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The uri of the last live stream whose statistics failed (codes -1 and -3). */
    volatile String lastBadHtml;

    private AudioItem pendingItem;
    InfoTask metadataTask;
    private final Handler handler = new Handler();
    View trackInfoView;

    Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
                playlist = getManagerPlaylist();
                updateAdapter();
            }
        }
    };

    AudioPlaylistActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayoutRes) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayoutRes = rowLayoutRes;
    }

    // The screen's manager: its LOAD intent (with the playlist file), its action prefix, its
    // loading test and its playlist holder.
    abstract Intent createLoadIntent();

    abstract String getActionPrefix();

    abstract boolean isManagerLoading();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    // The screen's track-info helpers ($16..$19).
    abstract StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item);

    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    abstract Runnable newNoTrackInfoRunnable(AudioItem item);

    abstract Runnable newTrackInfoErrorRunnable();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // While the manager is busy its broadcast delivers the list. A list with remote entries is
        // loaded (PLAYLIST_NOT_LOADED leads to expandPlaylist); any other is built right here.
        if (!isManagerLoading()) {
            if (Playlist.isExpandable(this, typesRes, filesRes)) {
                startService(createLoadIntent());
            } else {
                playlist = newExpander().fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
                updateAdapter();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceBound = bindService(new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class),
                playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
        }
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // A late result must not open a dialog on a finished screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            resetTrackInfo();
        }
        super.onDestroy();
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String name = getClass().getSimpleName();
        expander.name = name + "/playlist_748147_341420_" + name.substring("Audio".length());
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * The manager copies the empty template list set here and expands the resource arrays into it,
     * then saves it to the LOAD intent's file.
     */
    private void expandPlaylist() {
        Intent i = new Intent(createLoadIntent()).setAction(getActionPrefix() + "action.EXPAND");
        setManagerPlaylist(newExpander().build());
        i.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        i.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        i.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        i.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesRes);
        i.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    private void updateAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the row position; a list that changed meanwhile gives no item, which
        // onPrepareDialog reports.
        pendingItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                        .setOnCancelListener(dialog -> showingTrackInfo = false).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(dialog -> {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        resetTrackInfo();
                    }
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(pendingItem);
        }
    }

    /**
     * Starts the fetch whose helper fills the fields and shows the dialog: stream statistics for
     * a live stream (unless it failed last time), the tags of an asset or of a url otherwise.
     */
    private void getTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(newTrackInfoErrorRunnable());
        } else if (item.type.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                StreamInfoTask2 task = new StreamInfoTask2(newStreamInfoListener(item));
                metadataTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, StreamMetadata.empty());
            }
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            try {
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                AssetInfoTask task = new AssetInfoTask(newTrackInfoListener(item));
                metadataTask = task;
                task.execute(file);
            } catch (IOException e) {
                e.printStackTrace();
                resetTrackInfo();
                handler.post(newNoTrackInfoRunnable(item));
            }
        } else {
            StreamInfoTask task = new StreamInfoTask(newTrackInfoListener(item));
            metadataTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A live stream's track info: its title (with the song now playing) and its statistics, or
     * the title alone when there are none.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        resetTrackInfo();
        handler.post(() -> {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String separator = System.getProperty("line.separator");
            if (result != null && result != StreamMetadata.empty()) {
                trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, result.bitrate);
            } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            showingTrackInfo = true;
            prepareTrackInfoDialog();
            showDialog(TRACK_INFO_DIALOG);
        });
    }

    /** The fetch is over (done, failed or cancelled): nothing is pending any more. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** Copies the fields into the dialog's views; an empty field hides its heading and line. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text))
                .setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] rows = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < rows.length; i++) {
            int visibility = TextUtils.isEmpty(texts[i]) ? View.GONE : View.VISIBLE;
            for (int viewId : rows[i]) {
                trackInfoView.findViewById(viewId).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(rows[i][2])).setText(texts[i]);
        }
    }

    /** The dialog is reused for every track: it opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }
}
