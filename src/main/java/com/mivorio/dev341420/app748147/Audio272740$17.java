/*
 * Track info listener for one item that closes dialog 3, fills the activity's track info fields
 * from the item and the received info, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272740$17
  implements TrackInfoListener
{
  final Audio272740 this$0;
  final AudioItem val$item;
  
  Audio272740$17(Audio272740 paramAudio272740, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio272740;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio272740.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are overwritten.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Shoutcast text is cleared in both cases.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio272740.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio272740.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
