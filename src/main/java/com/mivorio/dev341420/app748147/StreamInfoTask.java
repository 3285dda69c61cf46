package com.mivorio.dev341420.app748147;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by its URL (http/https) or by a file path or file: URI.
 */
final class StreamInfoTask extends InfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file the platform can read.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
