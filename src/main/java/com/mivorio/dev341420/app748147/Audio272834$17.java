/*
 * Callback that removes dialog 3, fills the activity's track-info fields for one AudioItem when
 * track info arrives, and then shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272834$17
  implements TrackInfoCallback
{
  final Audio272834 this$0;
  final AudioItem item;

  Audio272834$17(Audio272834 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio272834.access$5300(this.this$0);
    // The title and description always come from the item, never from trackInfo.
    this.this$0.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to empty strings, so no values are carried over
    // from an earlier item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio272834.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio272834.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
