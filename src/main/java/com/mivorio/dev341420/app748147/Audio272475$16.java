/*
 * Callback bound to one AudioItem that passes a dialog result for it to Audio272475.access$3300
 * and, for error codes -1 and -3 only, stores the error text in the owner's lastBadHtml.
 */
package com.mivorio.dev341420.app748147;

final class Audio272475$16
  implements DialogListeners.DownloadListener
{
  final Audio272475 owner;
  final AudioItem val$tmpItem;

  Audio272475$16(Audio272475 paramAudio272475, AudioItem paramAudioItem)
  {
    this.owner = paramAudio272475;
    this.val$tmpItem = paramAudioItem;
  }

  @Override
  public final void onResult(DialogResult paramDialogResult)
  {
    Audio272475.access$3300(owner, val$tmpItem, paramDialogResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -1 and -3 fall through to the assignment; any other code returns and leaves
    // lastBadHtml unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    owner.lastBadHtml = paramString;
  }
}
