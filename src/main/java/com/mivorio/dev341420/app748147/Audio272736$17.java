/*
 * When track info arrives, fills the owner's track-info fields and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item, and the metadata task and pending
 * item are cleared.
 */
package com.mivorio.dev341420.app748147;

final class Audio272736$17
  implements TrackInfoListener
{
  final Audio272736 owner;
  final AudioItem item;
  
  Audio272736$17(Audio272736 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // Null info leaves artist, album and year as empty strings instead of null.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
