/*
 * Exercises the play-order rules on playlists of URL tracks: shuffle covers every track, the
 * repeat modes at the end of the list, previous at the first track, and which resource lists count
 * as expandable.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play-order rules of a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:8089/" + i + ".mp3";
            types[i] = "url";
        }
        // The same array serves as files, titles and descriptions.
        return new Playlist.PlaylistExpander("id", "list").expand(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsEveryTrackAndItsIndex() {
        Playlist playlist = tracks(12);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            // Twelve manual advances after a shuffle visit 12 distinct indices, so shuffling
            // reorders the tracks without dropping any. getUri(5) still gives 5.mp3, so an index
            // names a track's own position and not its place in the play order.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(12, played.size());
        assertEquals("http://127.0.0.1:8089/5.mp3", playlist.getUri(5));
        // With no repeat mode, an automatic advance after the last shuffled track ends play with
        // index -1.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(playlist));
        // A fresh list in its built order must not report the same order as the shuffled one.
        assertFalse(tracks(12).hasSameOrder(playlist));
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With no repeat mode, an automatic advance from the last index 2 gives -1.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        // ONE_TRACK repeats the track only on an automatic advance. A manual advance from 1 still
        // moves on to 2.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index 2 back to 0.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessAllRepeat() {
        Playlist playlist = tracks(3);
        playlist.previous();
        // On a new list, previous lands on the last track, index 2.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        // At index 0 without ALL_TRACKS, previous stays at 0. With ALL_TRACKS it wraps to 2.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(3));
        // For -1, getItem returns null rather than throwing.
        assertEquals(null, playlist.getItem(-1));
    }

    @Test
    public void onlyListsWithARemoteListAreExpandable() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio272474's arrays, the ones PlaylistManagerTest expands from the local server, count
        // as expandable. Audio272740's arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio272474_track_types, R.array.Audio272474_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio272740_track_types, R.array.Audio272740_track_files));
    }
}
