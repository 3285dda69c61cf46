package com.mivorio.dev341420.app748147;

final class Audio272793$16 implements StreamInfoTask2.ResultListener {
    final Audio272793 owner;
    final AudioItem item;

    Audio272793$16(final Audio272793 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(final String url, final int status) {
        // Only the statuses -3 and -1 record the item's URL. Any other status leaves lastBadHtml
        // unchanged.
        if (status != -3 && status != -1) {
            return;
        }
        owner.lastBadHtml = item.uri;
    }
}
