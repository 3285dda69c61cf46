/*
 * Reads an asset track's tags. doInBackground points a MediaMetadataRetriever at the asset's bytes
 * and builds a TrackInfo with readTags. onPostExecute then passes the result to the constructor's
 * listener, and that result is null when the retriever threw.
 */
package com.mivorio.dev341420.app748147;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The task closes the descriptor it is given.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover a slice of a larger file, so the offset and length
            // keep the retriever to this track's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the platform can read.
            e.printStackTrace();
            return null;
        } finally {
            // Runs whether reading succeeded or threw, so the retriever is released and the
            // descriptor closed on both paths.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
