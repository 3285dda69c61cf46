/*
 * Configures the shared playlist screen for one track set. The constructor passes
 * AudioPlaylistActivity the title string, four track arrays and the row layout. Loading, the
 * action prefix and the current playlist go through Audio269822_PlaylistManager's static methods.
 * Each factory call returns a new listener or runnable built with this activity and, except for
 * the error runnable, the item it concerns.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;

public class Audio269822 extends AudioPlaylistActivity {

    public Audio269822() {
        super(R.string.Audio269822_activity_title, R.array.Audio269822_track_files, R.array.Audio269822_track_titles,
                R.array.Audio269822_track_descriptions, R.array.Audio269822_track_types, R.layout.audio_list_row_audio269822);
    }

    @Override
    Intent createLoadIntent() {
        return Audio269822_PlaylistManager.createLoadIntent(this, "Audio269822_playlist.json");
    }

    @Override
    String getActionPrefix() {
        return Audio269822_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoading() {
        return Audio269822_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Static calls, so the current playlist is not held by this activity instance.
        return Audio269822_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio269822_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask2.ResultListener newStreamInfoListener(AudioItem item) {
        return new Audio269822$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio269822$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio269822$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio269822$19(this);
    }
}
