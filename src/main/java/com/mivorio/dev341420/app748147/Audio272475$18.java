/*
 * Runnable that shows track info for one AudioItem without lookup data: it closes dialog 3, takes
 * title and description from the item, blanks the artist, album, year and Shoutcast fields, and
 * opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272475$18
  implements Runnable
{
  final Audio272475 owner;
  final AudioItem val$tmpItem;

  Audio272475$18(Audio272475 paramAudio272475, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272475;
    this.val$tmpItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio272475.access$5300(this.owner);
    Audio272475.access$5500(this.owner);
    // These are the same fields as the TrackInfo callback sets for a null result, but here
    // access$5500 runs before the fields are set, not after.
    this.owner.trackInfoTitle = this.val$tmpItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.val$tmpItem.description;
    Audio272475.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
