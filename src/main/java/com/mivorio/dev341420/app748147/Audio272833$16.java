package com.mivorio.dev341420.app748147;

final class Audio272833$16 implements StreamInfoTask2.ResultListener {
    final Audio272833 this$0;
    final AudioItem val$audioItem;

    Audio272833$16(Audio272833 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$audioItem, metadata);
    }

    /**
     * Only codes -3 and -1 record the item's uri in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String action, int rc) {
        if (rc == -3 || rc == -1) {
            this.this$0.lastBadHtml = this.val$audioItem.uri;
        }
    }
}
