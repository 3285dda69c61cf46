/*
 * Download listener for one AudioItem: the result is passed, with the item, to
 * Audio272813.access$3300, and status text reported with code -3 or -1 is kept in
 * audio.lastBadHtml.
 */
package com.mivorio.dev341420.app748147;

final class Audio272813$16
  implements Downloader.DownloadListener
{
  final Audio272813 audio;
  final AudioItem item;

  Audio272813$16(Audio272813 paramAudio272813, AudioItem paramAudioItem)
  {
    audio = paramAudio272813;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(DialogResult paramDialogResult)
  {
	  Audio272813.access$3300(audio, item, paramDialogResult);
	
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      audio.lastBadHtml = paramString;
  }
}
