/*
 * Checks the result listener of Audio272858 for its track-info dialog. A file with tags fills the
 * info fields from those tags. A file the retriever cannot read falls back to the title, artist
 * and description of the listed item. The helper info resets the dialog state, sets pendingItem
 * and shows dialog 3. It then pumps the main looper until showingTrackInfo is raised and returns
 * the screen, so its fields can be read in the same expression.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio272858's own InfoResultListener: a file's tags fill the info dialog; without tags it falls back to the listed track. */
@RunWith(RobolectricTestRunner.class)
public class Audio272858Test {

    @Test
    public void trackInfoTakesTheTagsOrFallsBackToTheListedTrack() throws Exception {
        // The tagged file has only an artist tag, and the broken one throws when set as the data
        // source.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        new ServiceHost().bindable(AudioService.class);
        Audio272858 screen = Robolectric.buildActivity(Audio272858.class).setup().get();

        // With tags present the description comes out empty, not the listed "About it": the tag
        // path does not borrow the listed item's fields.
        assertEquals("Tag Artist|", info(screen, "/music/tagged.mp3").trackInfoArtist + "|" + screen.trackInfoDescription);
        // With no readable tags, all three fields come from the AudioItem built in info, giving
        // "Listed", "Listed artist" and "About it".
        assertEquals("Listed|Listed artist|About it", info(screen, "/music/broken.mp3").trackInfoTitle + "|" + screen.trackInfoArtist + "|" + screen.trackInfoDescription);
    }

    /**
     * Lowers showingTrackInfo and removes dialog 3 before each call, so the wait below sees the
     * new result and the dialog is built again, not reused.
     */
    private static Audio272858 info(Audio272858 screen, String uri) throws Exception {
        AudioItem item = new AudioItem(uri, "Listed", "About it", AudioItem.TrackType.URL);
        item.artist = "Listed artist";
        screen.showingTrackInfo = false;
        screen.removeDialog(3);
        screen.pendingItem = item;
        screen.showDialog(3); // what the context menu's "Track info" does
        // Waits for up to 10 seconds, idling the main looper every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.showingTrackInfo) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return screen;
    }
}
