/*
 * Same dialog swap as the TrackInfo listener, but with no lookup data, so artist, album, year and
 * shoutcast are blank. storeTrackInfoDisplay runs before the fields change and before
 * showingTrackInfo is set.
 */
package com.mivorio.dev341420.app748147;

final class Audio272817$18
  implements Runnable
{
  final Audio272817 owner;
  final AudioItem item;

  Audio272817$18(Audio272817 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.saveTrackInfoDisplay();
    this.owner.storeTrackInfoDisplay();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.restoreTrackInfoDisplay();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
