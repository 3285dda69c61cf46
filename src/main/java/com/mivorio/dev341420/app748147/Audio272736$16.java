package com.mivorio.dev341420.app748147;

import com.mivorio.dev341420.app748147.DialogListeners.DownloadListener;

/**
 * This is a download callback tied to one item. Results go to the owner together with that item.
 */
final class Audio272736$16
  implements DownloadListener
{
  final Audio272736 owner;
  final AudioItem item;
  
  Audio272736$16(Audio272736 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(DialogResult result)
  {
    Audio272736.access$3300(this.owner, this.item, result);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // only codes -3 and -1 keep the message
    if (code != -3 && code != -1)
    {
      return;
    }
    // This overwrites any earlier message. Other codes leave the earlier message in place.
    this.owner.errorMessage = message;
  }
}
