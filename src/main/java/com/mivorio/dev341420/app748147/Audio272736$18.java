package com.mivorio.dev341420.app748147;

/**
 * This fallback shows dialog 2 with only title and path. Artist, album, year and comment are
 * cleared to empty strings.
 */
final class Audio272736$18
  implements Runnable
{
  final Audio272736 owner;
  final AudioItem item;
  
  Audio272736$18(Audio272736 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio272736.access$5300(this.owner);
    Audio272736.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audio272736.access$5100(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
