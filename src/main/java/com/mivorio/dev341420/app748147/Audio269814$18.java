/*
 * Runnable that shows the track-info dialog with only the item's title and description. Unlike the
 * lookup callback, it calls prepareTrackInfoDialog before assigning the fields. It then blanks the
 * other fields, refreshes the views and shows dialog 2.
 */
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
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
