package com.mivorio.dev341420.app748147;

final class Audio269822$18 implements Runnable {
   final AudioItem item;
   final Audio269822 activity;

   Audio269822$18(Audio269822 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      // Same fields as the info path but with artist, album and year left blank. Here prepareTrackInfoDialog
      // runs before showingTrackInfo is set.
      this.activity.prepareTrackInfoDialog();
      Audio269822 activity = this.activity;
      AudioItem item = this.item;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
