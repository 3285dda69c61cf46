package com.mivorio.dev341420.app748147;

final class Audio269822$16 implements StreamInfoTask2.ResultListener {
   final AudioItem val$item;
   final Audio269822 this$0;

   Audio269822$16(Audio269822 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onResult(StreamMetadata result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   public final void onError(String message, int code) {
      // Only codes -1 and -3 store the item's uri; -2 and every other code are ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = this.val$item.uri;
         return;
      case -2:
      default:
      }
   }
}
