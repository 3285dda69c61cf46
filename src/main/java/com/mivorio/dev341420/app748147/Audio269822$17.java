/*
 * Fills the activity's track-info fields for one item from a fetched TrackInfo, then shows dialog
 * 2 after removing dialog 3. A null info blanks artist, album and year; the title and description
 * always come from the item.
 */
package com.mivorio.dev341420.app748147;

final class Audio269822$17 implements TrackInfoListener {
   final AudioItem item;
   final Audio269822 activity;

   Audio269822$17(Audio269822 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      Audio269822 activity = this.activity;
      AudioItem item = this.item;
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

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      // The flag is set before prepareTrackInfoDialog here, which is the reverse of the order in
      // the no-info Runnable.
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
