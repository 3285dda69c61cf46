package com.mivorio.dev341420.app748147;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the PLAY/PAUSE/STOP/PREVIOUS/NEXT actions; every change is reported as a local
 * broadcast. Everything runs on the main thread; the static playlist hooks hand over to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev341420.app748147.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev341420.app748147.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev341420.app748147.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev341420.app748147.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev341420.app748147.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev341420.app748147.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev341420.app748147.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev341420.app748147.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE";

    /** The running service, for the static hooks that the playlist managers call from their worker thread. */
    private static volatile AudioService instance;

    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;

    /** Position in ms at which the next prepared track starts; used once, then back to 0. */
    public int startPosition;

    /**
     * Set by a PLAY that waits for its playlist to be loaded: the track starts when the list
     * arrives, unless a screen has handed over another list (and turned this off) meanwhile.
     */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        pendingPlaylistId = null;

        // A PLAY for a list this service does not hold (sent once a download has finished) asks
        // the list's manager to load it; onPlaylistLoaded plays it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    autoResume = true;
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // reported below
                }
            }
            broadcastError(getString(R.string.audio_service_playlist_not_available));
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // PLAY for the track already loaded resumes it instead of starting it again.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(item);
    }

    /** Plays the playlist's current track, or stops when the playlist has come to its end. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playTrack(item);
        } else {
            stop();
        }
    }

    private void playTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        streaming = item.isRemote();
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);

        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Called by the playlist managers on their worker thread when a saved list has been loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> {
                if (service.autoResume && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.autoResume = false;
                    service.setPlaylist(loaded);
                    if (loaded.isValidIndex(service.pendingTrackIndex)) {
                        loaded.setCurrentIndex(service.pendingTrackIndex);
                    }
                    service.playCurrent();
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the template of a list that has
     * been rebuilt. A stopped service lets go of its old copy of that list, so the next screen to
     * bind hands over the rebuilt one instead of adopting the outdated one.
     */
    static void onPlaylistExpanded(final Playlist template) {
        final AudioService service = instance;
        if (service != null && template != null) {
            service.handler.post(() -> {
                if (service.state == PlaybackState.Stopped && template.isSameAs(service.playlist)) {
                    service.playlist = null;
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track comes over the network rather than from the app or a file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** True when a track is prepared, so duration, position and seeking mean something. */
    public boolean hasTrack() {
        return prepared;
    }

    /** -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    /** -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
