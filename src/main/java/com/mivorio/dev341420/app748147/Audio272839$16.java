/*
 * Forwards a download result for the captured AudioItem to its Audio272839 through access$3300; on
 * error code -3 or -1 it stores the failing url in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev341420.app748147;

final class Audio272839$16 implements Downloader.DownloadListener {
    final Audio272839 this$0;
    final AudioItem val$item;

    Audio272839$16(Audio272839 audio272839, AudioItem audioitem) {
        this.this$0 = audio272839;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(DialogResult result) {
        Audio272839.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
