/*
 * Covers two track-info cases. In the first, a screen reads an asset's tags through the shadowed
 * MediaMetadataRetriever and shows artist, album and genre. In the second, a screen is given a
 * playlist whose only asset cannot be opened, and the dialog shows the title with the empty rows
 * hidden.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info on the screens written for the helpers of the first commit. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {

    @Test
    public void trackInfoOfAnAssetShowsItsTagsThroughTheScreensHelpers() throws Exception {
        // Every asset descriptor the screen opens is "the asset" for the host's tag reader.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever shadow looks metadata up by data source. Because the transform above maps
        // every descriptor to "asset", the three tags added under this key answer for whichever
        // asset the screen opens.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        // AudioService is made bindable before the screen is built, so the screen's bindService
        // reaches a real instance.
        new ServiceHost().bindable(AudioService.class);
        Audio269814 screen = Robolectric.buildActivity(Audio269814.class).setup().get();
        // The scan has no upper bound: it relies on the screen's playlist holding at least one
        // asset item.
        int index = 0;
        while (!screen.playlist.getItem(index).isAsset()) index++;
        AudioItem item = screen.playlist.getItem(index);

        Dialog dialog = TrackInfoHelpersTest.askTrackInfo(screen, index, "metadataTask");

        // Audio269814$17 puts the genre in the year row, which this screen heads "Genre".
        assertEquals(item.title, TrackInfoHelpersTest.text(dialog, R.id.title_text));
        assertEquals("The Band|Days|Jazz|Genre", TrackInfoHelpersTest.text(dialog, R.id.artist_text) + "|" + TrackInfoHelpersTest.text(dialog, R.id.album_text)
                + "|" + TrackInfoHelpersTest.text(dialog, R.id.year_text) + "|" + TrackInfoHelpersTest.text(dialog, R.id.year_heading));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(item.description, TrackInfoHelpersTest.text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleAlone() throws Exception {
        new ServiceHost().bindable(AudioService.class);
        Audio272743 screen = Robolectric.buildActivity(Audio272743.class).setup().get();
        // The screen's playlist is replaced after setup with one asset item whose file does not
        // exist and whose description is empty. Reading its tags therefore fails, and only the
        // title "Lost" has a value.
        screen.playlist = new Playlist.PlaylistExpander("id", "list").expand(new String[] {"no-such-file.mp3"},
                new String[] {"Lost"}, new String[] {""}, new String[] {"asset"}).build();

        Dialog dialog = TrackInfoHelpersTest.askTrackInfo(screen, 0, "metadataTask");

        // TrackDialogRunnable fills the fields; empty ones hide their rows.
        assertEquals("Lost", TrackInfoHelpersTest.text(dialog, R.id.title_text));
        // No tags could be read, so the artist row is empty and hidden. The empty description
        // hides its heading too.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.description_heading).getVisibility());
    }
}
