package com.mivorio.dev341420.app748147;

/**
 * Fills the owner's track fields from the looked-up info, then shows dialog 2.
 */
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
    Audio272736.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;
    // With no info, artist, album and year become empty strings rather than null.
    if (info != null)
    {
      this.owner.trackArtist = info.artist;
      this.owner.trackAlbum = info.album;
      this.owner.trackYear = info.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audio272736.access$5100(this.owner);
    // This is set only after every field has been assigned.
    this.owner.trackInfoReady = true;
    Audio272736.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
