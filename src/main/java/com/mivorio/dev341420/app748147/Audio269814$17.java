package com.mivorio.dev341420.app748147;

final class Audio269814$17
  implements TrackInfoCallback
{
  final Audio269814 audio;
  final AudioItem item;

  Audio269814$17(Audio269814 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 closes before dialog 2 opens. Title and description always come from the item,
    // whether or not track info arrived.
    audio.removeDialog(3);
    Audio269814.access$5300(audio);
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      // A null result clears artist, album and genre, so values from an earlier track never
      // remain.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoGenre = "";
    }
    // The comment field is always cleared.
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio269814.access$5100(audio);
    audio.trackInfoLoaded = true;
    Audio269814.access$5500(audio);
    audio.showDialog(2);
  }
}
