/*
 * Fills the owner's track info fields from the item and the looked-up TrackInfo, then swaps dialog
 * 3 for dialog 2. When trackInfo is null, artist, album and year are blank. saveTrackInfoDisplay
 * runs before the fields change, and restoreTrackInfoDisplay and storeTrackInfoDisplay run after
 * them.
 */
package com.mivorio.dev341420.app748147;

final class Audio272817$17
  implements TrackInfoListener
{
  final Audio272817 owner;
  final AudioItem item;

  Audio272817$17(Audio272817 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.saveTrackInfoDisplay();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here, whatever trackInfo holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.restoreTrackInfoDisplay();
    this.owner.showingTrackInfo = true;
    this.owner.storeTrackInfoDisplay();
    this.owner.showDialog(2);
  }
}
