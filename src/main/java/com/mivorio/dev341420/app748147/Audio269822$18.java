package com.mivorio.dev341420.app748147;

final class Audio269822$18 implements Runnable {
   final AudioItem val$item;
   final Audio269822 this$0;

   Audio269822$18(Audio269822 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      Audio269822.access$5300(this.this$0);
      // Same fields as the info path but with artist, album and year left blank. Here access$5500
      // runs before showingTrackInfo is set.
      Audio269822.access$5500(this.this$0);
      Audio269822 activity = this.this$0;
      AudioItem item = this.val$item;
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
      activity.infoComment = "";
      activity.infoLocation = item.location;
      Audio269822.access$5100(activity);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
