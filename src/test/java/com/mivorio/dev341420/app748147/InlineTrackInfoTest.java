/*
 * Runs one track-info check per screen listed below, each paired with the field that holds that
 * screen's background metadata task. The shared helpers plant tags for the asset, open the screen
 * with a single asset track and ask for that track's info. The dialog must show the title passed
 * in here together with the artist and year that come from the planted tags.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens that read a file's tags through an inline listener and show them with a stream's info method. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InlineTrackInfoTest {

    /**
     * The run name "{0}" is the screen class's simple name. The second value is the task field
     * that askTrackInfo is given for that screen, and it differs from screen to screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio272475", "pendingTask" }, { "Audio272479", "metadataTask" }, { "Audio272740", "infoLoadTask" },
            { "Audio272758", "metadataTask" }, { "Audio272834", "currentTask" }, { "Audio272837", "trackInfoTask" },
            { "Audio272839", "loadTask" }, { "Audio272840", "trackInfoLoader" }, { "Audio272842", "metadataTask" },
            { "Audio272851", "trackInfoTask" }, { "Audio272855", "metadataTask" },
        });
    }

    private final String screenName;
    private final String taskField;

    public InlineTrackInfoTest(String screenName, String taskField) {
        this.screenName = screenName;
        this.taskField = taskField;
    }

    @Test
    public void assetTagsReachTheDialog() throws Exception {
        TrackInfoHelpersTest.tagTheAsset();
        // The one-entry arrays give a file path, the title "Tone B" and the type "asset". Only the
        // title comes from here: "The Band" and "1999" in the assertion must come from the planted
        // tags.
        Activity screen = TrackInfoHelpersTest.open(screenName, new String[] {"audio/tone_b.mp3"}, "Tone B", "asset");

        Dialog dialog = TrackInfoHelpersTest.askTrackInfo(screen, 0, taskField);

        // Joining the three rows with "|" checks them in one assertion, so a failure shows all
        // three values at once.
        assertEquals("Tone B|The Band|1999", TrackInfoHelpersTest.text(dialog, R.id.title_text) + "|"
                + TrackInfoHelpersTest.text(dialog, R.id.artist_text) + "|" + TrackInfoHelpersTest.text(dialog, R.id.year_text));
    }
}
