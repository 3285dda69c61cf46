package com.mivorio.dev341420.app748147;

final class Audio269822$16 implements Downloader.DownloadListener {
   final AudioItem val$item;
   final Audio269822 this$0;

   Audio269822$16(Audio269822 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onItemReady(DialogResult result) {
      Audio269822.access$3300(this.this$0, this.val$item, result);
   }

   public final void onItemError(String message, int code) {
      // Only codes -1 and -3 store the message; -2 and every other code are ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.errorMessage = message;
         return;
      case -2:
      default:
      }
   }
}
