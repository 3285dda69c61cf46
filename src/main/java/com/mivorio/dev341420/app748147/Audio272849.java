/*
 * Configures the shared playlist screen for one track set. The constructor passes
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading, the
 * action prefix and the playlist go through Audio272849_PlaylistManager's static methods, here its
 * loaded-playlist pair. Each factory call returns a new listener or runnable built with this
 * activity and, except for the error runnable, the item.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;

public class Audio272849 extends AudioPlaylistActivity {

    public Audio272849() {
        super(R.string.Audio272849_activity_title, R.array.Audio272849_track_files, R.array.Audio272849_track_titles,
                R.array.Audio272849_track_descriptions, R.array.Audio272849_track_types, R.layout.audio_list_row_audio272849);
    }

    @Override
    Intent createLoadIntent() {
        return Audio272849_PlaylistManager.newLoadIntent(this, "Audio272849_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio272849_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio272849_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the playlist is not held by this activity instance.
        return Audio272849_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio272849_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new Audio272849$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio272849$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio272849$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio272849$19(this);
    }
}
