package com.mivorio.dev341420.app748147;

/**
 * Forwards stream metadata for one item to the activity.
 */
final class Audio272792$16
implements StreamInfoTask2.ResultListener {
    final Audio272792 activity;
    final AudioItem item;

    Audio272792$16(Audio272792 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata stationMetadata) {
        this.activity.showTrackInfo(this.item, stationMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the item's uri in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            case -1: 
            case -3: {
                this.activity.lastBadHtml = this.item.uri;
            }
        }
    }
}
