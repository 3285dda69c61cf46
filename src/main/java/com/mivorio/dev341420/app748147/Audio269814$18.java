package com.mivorio.dev341420.app748147;

final class Audio269814$18
  implements Runnable
{
  final Audio269814 audio;
  final AudioItem item;

  Audio269814$18(Audio269814 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same outcome as a null track info result: only title and description are filled, and the
    // other fields are emptied.
    audio.removeDialog(3);
    Audio269814.access$5300(audio);
    Audio269814.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoGenre = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio269814.access$5100(audio);
    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }
}
