/*
 * Listens for stream metadata results; on success it passes the metadata and its AudioItem to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev341420.app748147;

final class TrackLoadResultListener implements StreamInfoTask2.ResultListener {
    final Audio272846 activity;
    final AudioItem trackInfoTrack;

    TrackLoadResultListener(Audio272846 activity, AudioItem audioItem) {
        this.activity = activity;
        this.trackInfoTrack = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.activity.showTrackInfo(this.trackInfoTrack, info);
    }

    @Override
    public final void onError(String url, int wtf) {
        // Only codes -3 and -1 record the URL in lastBadHtml; other error codes are dropped.
        if (wtf == -3 || wtf == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
