/*
 * Passes fetched metadata for the item to audio.showTrackInfo. It keeps the HTML from some status
 * reports in audio.lastBadHtml.
 */
package com.mivorio.dev341420.app748147;

final class ShowTrackInfoResultListener implements MetadataFetcher.ResultListener {
    final Audio272732 audio;
    final AudioItem item;
    
    ShowTrackInfoResultListener(Audio272732 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onStatus(String html, int status) {
        switch (status) {
        // Only statuses -3 and -1 store the HTML; any other status is ignored.
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
