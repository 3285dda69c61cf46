package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio272850 reads a file's tags into its own track-info fields; an unreadable file gives its error toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio272850Test {

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        new ServiceHost().bindable(AudioService.class);
        Audio272850 screen = Robolectric.buildActivity(Audio272850.class).setup().get();

        screen.gettingTrackInfo = new AudioItem("/music/tagged.mp3", "Listed", "", AudioItem.TrackType.URL);
        screen.showDialog(3); // what the context menu's "Track info" does
        runUntil(() -> screen.showingTrackInfo);

        assertEquals("Tagged Title", screen.trackInfoTitle);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void anUnreadableFileGivesTheErrorToastAndNoInfoDialog() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        new ServiceHost().bindable(AudioService.class);
        Audio272850 screen = Robolectric.buildActivity(Audio272850.class).setup().get();

        screen.gettingTrackInfo = new AudioItem("/music/broken.mp3", "Broken", "", AudioItem.TrackType.URL);
        screen.showDialog(3);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.error_getting_file_metadata), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
