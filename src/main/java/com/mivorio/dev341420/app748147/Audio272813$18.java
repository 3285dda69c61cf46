/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, and clears
 * artist, album, year and shoutcast. Unlike the TrackInfo listener, it calls access$5500 before
 * setting the fields rather than after access$5100.
 */
package com.mivorio.dev341420.app748147;

final class Audio272813$18
  implements Runnable
{
  final Audio272813 audio;
  final AudioItem item;

  Audio272813$18(Audio272813 paramAudio272813, AudioItem paramAudioItem)
  {
    audio = paramAudio272813;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio272813.access$5300(audio);
    Audio272813.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    Audio272813.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
