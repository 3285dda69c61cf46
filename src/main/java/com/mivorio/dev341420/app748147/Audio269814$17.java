/*
 * Callback for a finished track-info lookup on one item. It removes dialog 3 and resets the
 * activity's track-info fields. It then fills them from the item and the result, blanking the
 * result fields when it is null. Last it refreshes the views, sets showingTrackInfo, and prepares
 * and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio269814$17
  implements TrackInfoListener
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
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.genre;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
