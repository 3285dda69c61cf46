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
      this.this$0.resetTrackInfo();
      // Same fields as the info path but with artist, album and year left blank. Here prepareTrackInfoDialog
      // runs before showingTrackInfo is set.
      this.this$0.prepareTrackInfoDialog();
      Audio269822 activity = this.this$0;
      AudioItem item = this.val$item;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
