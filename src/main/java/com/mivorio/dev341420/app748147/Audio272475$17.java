/*
 * Handles track info for one AudioItem: it closes dialog 3, fills the owner's trackInfo fields
 * from the item and the received TrackInfo, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272475$17
  implements TrackInfoListener
{
  final Audio272475 owner;
  final AudioItem val$tmpItem;

  Audio272475$17(Audio272475 paramAudio272475, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272475;
    this.val$tmpItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio272475.access$5300(this.owner);
    this.owner.trackInfoTitle = this.val$tmpItem.title;
    // A null TrackInfo leaves artist, album and year as empty strings; title and description
    // always come from the item, and the Shoutcast field is always cleared.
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
    this.owner.trackInfoDescription = this.val$tmpItem.description;
    Audio272475.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio272475.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
