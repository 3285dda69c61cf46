package com.mivorio.dev341420.app748147;

final class Audio269814$16
  implements StreamInfoTask2.ResultListener
{
  final Audio269814 audio;
  final AudioItem item;

  Audio269814$16(Audio269814 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the item's uri, and all other codes are dropped.
    if ((code == -3) || (code == -1)) {
      audio.lastBadHtml = item.uri;
    }
  }
}
