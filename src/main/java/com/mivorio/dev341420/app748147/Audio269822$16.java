package com.mivorio.dev341420.app748147;

final class Audio269822$16 implements StreamInfoTask2.ResultListener {
   final AudioItem item;
   final Audio269822 activity;

   Audio269822$16(Audio269822 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onResult(StreamMetadata result) {
      this.activity.showTrackInfo(this.item, result);
   }

   public final void onError(String message, int code) {
      // Only codes -1 and -3 store the item's uri; -2 and every other code are ignored.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = this.item.uri;
         return;
      case -2:
      default:
      }
   }
}
