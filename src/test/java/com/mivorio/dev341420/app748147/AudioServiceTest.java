/*
 * Drives AudioService directly and reads its broadcasts back as short strings to check the order
 * of events a screen would receive. Setup makes every track one second long, registers the same
 * filter a screen registers, binds once to reach the service object, and builds the Audio272740
 * playlist from resources. send delivers a start command and idles the main looper. events drains
 * the caught broadcasts, and startOf gives the four events expected when a track starts. The tests
 * cover play, pause, resume and next, the end of a track under each repeat mode, and a PLAY for a
 * playlist the service must first load.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name, since these are built from the package name.
     */
    private static final String P = "com.mivorio.dev341420.app748147.";

    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // every track the player is given is one second long and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // the filter a screen registers (Audio272474.onStart)
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder returned for a START intent with PLAYER_TYPE 0 holds the service in
        // serviceRef, which is how the test reaches the running instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // name and ownerClassName are set by hand to what the Audio272740 screen uses before the
        // resource arrays are expanded.
        expander.name = "Audio272740/playlist_748147_341420_272740";
        expander.ownerClassName = P + "Audio272740";
        playlist = expander.fromResources(context, R.array.Audio272740_track_files, R.array.Audio272740_track_titles,
                R.array.Audio272740_track_descriptions, R.array.Audio272740_track_types).build();
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, as for pause and next.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper delivers the broadcasts the command caused before events is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts received since the last call, as "STATE_CHANGED:Playing", "TRACK_CHANGED", ... */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (intent.hasExtra(P + "extra.STATE")) {
                name += ":" + intent.getStringExtra(P + "extra.STATE");
            } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                name += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
            events.add(name);
        }
        received.clear();
        return events;
    }

    /**
     * The order is a fixed rule: now-playing text, TRACK_CHANGED, Preparing and then Playing.
     */
    private List<String> startOf(int index) {
        List<String> events = new ArrayList<>();
        events.add("NOW_PLAYING_TEXT_CHANGED:" + playlist.getItem(index).title);
        events.add("TRACK_CHANGED");
        events.add("STATE_CHANGED:Preparing");
        events.add("STATE_CHANGED:Playing");
        return events;
    }

    @Test
    public void playPauseResumeAndNextAreBroadcastToTheScreen() {
        service.setPlaylist(playlist);
        // Starting at position 0 with auto-resume off keeps the first track from being resumed at
        // a saved position.
        service.startPosition = 0;
        service.setAutoResume(false);

        send(service.getPlayAction(), 0);
        assertEquals(startOf(0), events());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        // 1000 ms is the duration the media info provider gives every track.
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED:Paused]", events().toString());

        // PLAY for the paused track resumes it
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED:Playing]", events().toString());

        send(service.getNextAction(), -1);
        assertEquals(startOf(1), events());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(1), service.getCurrentItem()));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // The last entry is the live stream, so isStreaming is true once it is playing.
        int last = playlist.size() - 1;  // the live stream
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), last);
        events();
        assertTrue(service.isStreaming());

        // One second of looper time ends the 1000 ms track; ONE_TRACK starts the same index again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(startOf(last), events());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps round to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(startOf(0), events());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The test plays the last track again so that its end, with repeat OFF, leads to a stop
        // and not to the next track.
        send(service.getPlayAction(), last);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[STATE_CHANGED:Stopped]", events().toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAListNotHeldLoadsItAndPlaysWhenItArrives() {
        // The service cannot start playback from this intent alone: it has to fire this load
        // intent to the playlist manager first.
        Intent load = new Intent(P + "Audio272740.PlaylistManager.action.LOAD");
        load.setClassName(context, P + "Audio272740_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Start id 2, because the playlist is not set on the service beforehand and must arrive
        // through the load.
        controller.withIntent(play).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Nothing is broadcast until the playlist arrives.
        assertTrue(events().isEmpty());

        // The static callback hands the loaded playlist over, and the pending PLAY then starts
        // index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startOf(1), events());
        // Reference equality: the service keeps the very playlist object that was passed in.
        assertTrue(playlist == service.getPlaylist());
    }
}
