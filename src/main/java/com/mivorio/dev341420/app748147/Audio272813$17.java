/*
 * Fills the track-info fields of an Audio272813 from a TrackInfo lookup for one AudioItem, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are set to empty when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev341420.app748147;

final class Audio272813$17
  implements TrackInfoListener
{
  final Audio272813 audio;
  final AudioItem item;

  Audio272813$17(Audio272813 paramAudio272813, AudioItem paramAudioItem)
  {
    audio = paramAudio272813;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
	audio.removeDialog(3);
    Audio272813.access$5300(audio);
    audio.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
    	audio.trackInfoArtist = paramTrackInfo.artist;
    	audio.trackInfoAlbum = paramTrackInfo.album;
    	audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    Audio272813.access$5100(audio);
    // showingTrackInfo is set after access$5100 and before access$5500 and the dialog.
    audio.showingTrackInfo = true;
    Audio272813.access$5500(audio);
    
    audio.showDialog(2);
  }
}
