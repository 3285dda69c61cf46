/*
 * Track-info listener for one item. It removes dialog 3, refreshes the owner's screen, fills the
 * owner's track-info fields from the result and the item, then prepares and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272816$17
  implements TrackInfoListener
{
  final Audio272816 owner;
  final AudioItem item;

  Audio272816$17(Audio272816 paramAudio272816, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272816;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.updateScreen();
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null, and shoutcast
    // is always cleared.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.prepareDialog();
    this.owner.showDialog(2);
  }
}
