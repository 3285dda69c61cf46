/*
 * Runnable doing the same fill-and-show as the track-info listener, but with no track info:
 * artist, album, year and shoutcast are blank. Here prepareDialog runs before the fields are
 * filled.
 */
package com.mivorio.dev341420.app748147;

final class Audio272816$18
  implements Runnable
{
  final Audio272816 owner;
  final AudioItem item;

  Audio272816$18(Audio272816 paramAudio272816, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272816;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.updateScreen();
    this.owner.prepareDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
