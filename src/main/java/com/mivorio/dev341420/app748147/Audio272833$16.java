package com.mivorio.dev341420.app748147;

final class Audio272833$16 implements StreamInfoTask2.ResultListener {
    final Audio272833 activity;
    final AudioItem audioItem;

    Audio272833$16(Audio272833 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.audioItem, metadata);
    }

    /**
     * Only codes -3 and -1 record the item's uri in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String action, int rc) {
        if (rc == -3 || rc == -1) {
            this.activity.lastBadHtml = this.audioItem.uri;
        }
    }
}
