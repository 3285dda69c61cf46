/*
 * Runs one test per screen class present in the build. Each screen is opened from the main-menu
 * row at its index in SCREENS, and the test waits until the screen's RecyclerView lists its
 * playlist. It then taps the first row and waits until the bound AudioService plays; screens with
 * player controls also press pause and next. A local server answers the remote list request,
 * ShadowMediaPlayer gets fixed media info, and ServiceHost.runUntil delivers started-service
 * intents and runs the looper.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Every built audio screen, opened from the main menu: its playlist is listed, a tapped row plays, its pause and next buttons drive the player. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The order must match the main-menu list: entry i opens from menu position i. The 37 entries
     * match the count that MainMenuTest checks.
     */
    private static final int[] SCREENS = { 269814, 269822, 270241, 272474, 272475, 272479, 272732, 272736, 272740, 272743, 272752, 272758, 272792, 272793, 272794, 272813, 272816, 272817, 272820, 272824, 272828, 272832, 272833, 272834, 272837, 272838, 272839, 272840, 272842, 272844, 272846, 272849, 272850, 272851, 272853, 272855, 272858 };

    /**
     * "{1}" names each run after its screen number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1}")
    public static Collection<Object[]> builtScreens() {
        List<Object[]> built = new ArrayList<>();
        for (int i = 0; i < SCREENS.length; i++) {
            try {
                // Classes that fail to load are skipped. Each kept row keeps its index i, so the
                // menu positions stay right.
                built.add(new Object[] { i, SCREENS[i], Class.forName("com.mivorio.dev341420.app748147.Audio" + SCREENS[i]) });
            } catch (ClassNotFoundException notBuilt) {
                // listed in the main menu, not in the build yet
            }
        }
        return built;
    }

    private HttpServer server;

    /** The remote list that the expandable playlists name (R.string.remote_playlist_url), served on this machine. */
    @Before
    public void serveRemotePlaylist() throws Exception {
        // Port 8089 and the /playlist.m3u path are the ones the expandable playlists request. The
        // server is created per test and stopped after it, so the port is free for the next one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/playlist.m3u", exchange -> {
            // The list holds two absolute track URLs on the same server.
            byte[] body = "#EXTM3U\nhttp://127.0.0.1:8089/tone_a.mp3\nhttp://127.0.0.1:8089/tone_b.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private final int menuPosition;
    private final Class<? extends Activity> screenClass;

    /**
     * The screen number is used only in the run name, so it is not stored.
     */
    public ScreensTest(int menuPosition, int number, Class<? extends Activity> screenClass) {
        this.menuPosition = menuPosition;
        this.screenClass = screenClass;
    }

    @Test
    public void opensFromTheMainMenuListsItsPlaylistAndPlays() throws Exception {
        // Every data source is reported as a 3000 ms track with no preparation delay, so playback
        // can start without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceHost host = new ServiceHost();
        // AudioService is made bindable before the menu and screen exist, so the screen's
        // bindService reaches this instance, which is also checked for playback below.
        AudioService player = host.bindable(AudioService.class);

        MivorioMainActivity menu = Robolectric.setupActivity(MivorioMainActivity.class);
        ((ListView) menu.findViewById(R.id.screen_list)).performItemClick(null, menuPosition, menuPosition);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, open).setup().get();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The wait is for the adapter to exist and hold more than one row. Meanwhile runUntil
        // hands any started-service intents to their services and runs the main looper.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // The list must be measured and laid out at a fixed 480 by 800 so that view holders exist.
        // Without this, findViewHolderForAdapterPosition(0) would have no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runUntil(player::isPlaying);

        if (screen instanceof AudioPlaylistActivity) {
            return; // the eight short screens only list and play; they have no player controls
        }
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(player::isPaused);
        screen.findViewById(R.id.next).performClick();
        // next must move the current index from 0 to 1 and leave the player playing.
        host.runUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
    }
}
