package com.mivorio.dev341420.app748147;

final class Audio269822$17 implements TrackInfoListener {
   final AudioItem val$item;
   final Audio269822 this$0;

   Audio269822$17(Audio269822 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. All info fields are filled before showDialog(2) so the dialog
      // reads current values. A null info leaves artist, album and year empty.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      Audio269822 activity = this.this$0;
      AudioItem item = this.val$item;
      activity.trackInfoTitle = item.title;
      if(info != null) {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      // The comment is cleared on every call.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
