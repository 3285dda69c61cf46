package com.mivorio.dev341420.app748147;

/**
 * Passes a stream metadata lookup for one item back to its owner.
 */
final class TrackLookupListener implements StreamInfoTask2.ResultListener {

    final Audio272743 owner;

    final AudioItem item;

    TrackLookupListener(Audio272743 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata sm) {
        owner.showTrackInfo(item, sm);
    }

    /**
     * Other response codes are dropped, and lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String rawGet, int responseCode) {
        // only these error codes record the item's uri
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = item.uri;
                break;
        }
    }
}
