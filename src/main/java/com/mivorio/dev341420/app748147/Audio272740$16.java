/*
 * Download listener tied to one Audio272740 and one AudioItem: on completion it passes the dialog
 * result and item to an Audio272740 helper, and some errors store their text on the activity.
 */
package com.mivorio.dev341420.app748147;

final class Audio272740$16
  implements DialogListeners.DownloadListener
{
  final Audio272740 this$0;
  final AudioItem val$item;
  
  Audio272740$16(Audio272740 paramAudio272740, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio272740;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onComplete(DialogResult paramDialogResult)
  {
    Audio272740.access$3300(this.this$0, this.val$item, paramDialogResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to save the string in lastBadHtml; every other code
    // returns and leaves it unchanged.
    switch (paramInt) {
      case -3:
      case -1:
        break;
      default: 
        return;
    }
    this.this$0.lastBadHtml = paramString;
  }
}
