package com.mivorio.dev341420.app748147;

/**
 * This is a download callback tied to one item. Results go to the owner together with that item.
 */
final class Audio272736$16
  implements StreamInfoTask2.ResultListener
{
  final Audio272736 owner;
  final AudioItem item;
  
  Audio272736$16(Audio272736 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(StreamMetadata result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // only codes -3 and -1 keep the message
    if (code != -3 && code != -1)
    {
      return;
    }
    // This overwrites any earlier bad stream. Other codes leave the earlier one in place.
    this.owner.lastBadHtml = this.item.uri;
  }
}
