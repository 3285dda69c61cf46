/*
 * Receives StreamInfoTask2 results for one AudioItem: metadata goes to Audio272840.showTrackInfo
 * for that item, while an error with response code -3 or -1 stores its HTML in lastBadHtml and any
 * other code is ignored.
 */
package com.mivorio.dev341420.app748147;

final class Audio272840$16 implements StreamInfoTask2.ResultListener {
    final Audio272840 outer;
    final AudioItem item;
    
    Audio272840$16(final Audio272840 outer, final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }
    
    @Override
    public final void onResult(StreamMetadata metadata) {
      Audio272840.showTrackInfo(this.outer, this.item, metadata);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
      if (responseCode == -3 || responseCode == -1) {
        this.outer.lastBadHtml = html;
      }
    }
  }
