/*
 * Download listener tied to one owner and item. On completion it hands the item and the result to
 * owner.dialogComplete, and on an error it may store the text in owner.lastBadHtml, ignoring every
 * other code.
 */
package com.mivorio.dev341420.app748147;

final class Audio272816$16
  implements DialogListeners.DownloadListener
{
  final Audio272816 owner;
  final AudioItem item;

  Audio272816$16(Audio272816 paramAudio272816, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272816;
    this.item = paramAudioItem;
  }

  @Override
  public final void onComplete(DialogResult paramDialogResult)
  {
    this.owner.dialogComplete(this.item, paramDialogResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
