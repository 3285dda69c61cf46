package com.mivorio.dev341420.app748147;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the UI thread.
 */
interface TrackInfoListener {

    /**
     * info is null when the tags could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
