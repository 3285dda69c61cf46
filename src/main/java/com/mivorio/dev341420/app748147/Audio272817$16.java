/*
 * Passes download dialog callbacks for one AudioItem back to its owning Audio272817, forwarding
 * results and keeping only some status messages.
 */
package com.mivorio.dev341420.app748147;

final class Audio272817$16
  implements DialogListeners.DownloadListener
{
  final Audio272817 owner;
  final AudioItem item;

  Audio272817$16(Audio272817 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(DialogResult result)
  {
    // Passes the owner and captured item along with the result.
    Audio272817.access$3300(this.owner, this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // only codes -3 and -1 keep the message
    if (code != -3 && code != -1)
    {
      return;
    }
    // Other codes leave the owner's previous errorMessage as it was.
    this.owner.errorMessage = message;
  }
}
