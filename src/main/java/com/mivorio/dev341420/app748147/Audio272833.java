/*
 * Configures the shared playlist screen for one track set. The constructor passes
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading, the
 * action prefix and the current playlist go through Audio272833_PlaylistManager's static methods.
 * Each factory call returns a new listener or runnable built with this activity and, except for
 * the error runnable, the item it concerns.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;

public class Audio272833 extends AudioPlaylistActivity {

    public Audio272833() {
        super(R.string.Audio272833_activity_title, R.array.Audio272833_track_files, R.array.Audio272833_track_titles,
                R.array.Audio272833_track_descriptions, R.array.Audio272833_track_types, R.layout.audio_list_row_audio272833);
    }

    @Override
    Intent createLoadIntent() {
        return Audio272833_PlaylistManager.createLoadIntent(this, "Audio272833_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio272833_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio272833_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the current playlist is not held by this activity instance.
        return Audio272833_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio272833_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new Audio272833$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio272833$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio272833$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio272833$19(this);
    }
}
