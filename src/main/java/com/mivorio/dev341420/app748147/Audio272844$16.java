package com.mivorio.dev341420.app748147;

final class Audio272844$16 implements StreamInfoTask2.ResultListener {
    final Audio272844 audio;
    final AudioItem item;

    Audio272844$16(Audio272844 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -3 and -1 record the item's URL and then fall through to the shared return. Every
        // other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = item.uri;
            default:
                return;
        }
    }
}
