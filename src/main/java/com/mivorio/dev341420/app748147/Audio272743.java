/*
 * Configures the shared playlist screen for one track set. The constructor passes
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading state, the
 * prefix and the current playlist come from Audio272743_PlaylistManager's static methods. Every
 * factory call creates a fresh listener or runnable bound to this activity and, except for the
 * error runnable, to the item.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;

public class Audio272743 extends AudioPlaylistActivity {

    public Audio272743() {
        super(R.string.Audio272743_activity_title, R.array.Audio272743_track_files, R.array.Audio272743_track_titles,
                R.array.Audio272743_track_descriptions, R.array.Audio272743_track_types, R.layout.audio_list_row_audio272743);
    }

    @Override
    Intent createLoadIntent() {
        return Audio272743_PlaylistManager.createLoadIntent(this, "Audio272743_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio272743_PlaylistManager.getPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio272743_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the current playlist is not held by this activity instance.
        return Audio272743_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio272743_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new TrackLookupListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackTagListener(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new TrackDialogRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
