package com.mivorio.dev341420.app748147;

final class Audio272849$16 implements StreamInfoTask2.ResultListener {
    final Audio272849 activity;
    final AudioItem item;

    Audio272849$16(Audio272849 audio272849, AudioItem audioItem) {
        this.activity = audio272849;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int reasonCode) {
        // Only reason codes -3 and -1 keep the item's uri, in lastBadHtml. All other codes are
        // dropped silently.
        switch (reasonCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = this.item.uri;
                return;
            default:
                return;
        }
    }
}
