/*
 * Sets up the shared playlist screen for one set of tracks. The constructor hands
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading, the
 * action prefix and the current playlist go through Audio269814_PlaylistManager's static methods.
 * Each factory call returns a new listener or runnable built with this activity and, except for
 * the error runnable, the item. onCreateDialog also relabels one heading of dialog 2.
 */
package com.mivorio.dev341420.app748147;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

public class Audio269814 extends AudioPlaylistActivity {

    public Audio269814() {
        super(R.string.Audio269814_activity_title, R.array.Audio269814_track_files, R.array.Audio269814_track_titles,
                R.array.Audio269814_track_descriptions, R.array.Audio269814_track_types, R.layout.audio_list_row_audio269814);
    }

    @Override
    Intent createLoadIntent() {
        return Audio269814_PlaylistManager.createLoadIntent(this, "Audio269814_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio269814_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio269814_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the current playlist is not held by this activity instance.
        return Audio269814_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio269814_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new Audio269814$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio269814$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio269814$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio269814$19(this);
    }

    /** This screen's helpers fill the year row with the genre. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass builds the dialog first, and only then is the heading relabelled; every
        // other id gets the dialog back unchanged.
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio269814_genre);
        }
        return dialog;
    }
}
