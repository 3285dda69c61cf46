package com.mivorio.dev341420.app748147;

final class Audio269822$17 implements TrackInfoListener {
   final AudioItem val$item;
   final Audio269822 this$0;

   Audio269822$17(Audio269822 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onTrackInfoReceived(TrackInfo info) {
      // Dialog 3 is removed first. All info fields are filled before showDialog(2) so the dialog
      // reads current values. A null info leaves artist, album and year empty.
      this.this$0.removeDialog(3);
      Audio269822.access$5300(this.this$0);
      Audio269822 activity = this.this$0;
      AudioItem item = this.val$item;
      activity.infoTitle = item.title;
      if(info != null) {
         activity.infoArtist = info.artist;
         activity.infoAlbum = info.album;
         activity.infoYear = info.year;
      } else {
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoYear = "";
      }

      // The comment is cleared on every call.
      activity.infoComment = "";
      activity.infoLocation = item.location;
      Audio269822.access$5100(activity);
      this.this$0.showingTrackInfo = true;
      Audio269822.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
