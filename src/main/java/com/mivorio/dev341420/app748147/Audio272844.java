/*
 * Configures the shared playlist screen for one track set. The constructor passes
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading, the
 * action prefix and the current playlist go through Audio272844_PlaylistManager's static methods.
 * Each factory call returns a new listener or runnable built with this activity and, except for
 * the error runnable, the item it concerns.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;

public class Audio272844 extends AudioPlaylistActivity {

    public Audio272844() {
        super(R.string.Audio272844_activity_title, R.array.Audio272844_track_files, R.array.Audio272844_track_titles,
                R.array.Audio272844_track_descriptions, R.array.Audio272844_track_types, R.layout.audio_list_row_audio272844);
    }

    @Override
    Intent createLoadIntent() {
        return Audio272844_PlaylistManager.buildLoadIntent(this, "Audio272844_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio272844_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio272844_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the current playlist is not held by this activity instance.
        return Audio272844_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio272844_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new Audio272844$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio272844$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio272844$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio272844$19(this);
    }
}
