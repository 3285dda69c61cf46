/*
 * Listener that holds an Audio272834 activity and one AudioItem, and passes metadata results to
 * access$3300 together with that item.
 */
package com.mivorio.dev341420.app748147;

final class Audio272834$16
        implements MetadataDownloader.DownloadListener
{
  final Audio272834 this$0;
  final AudioItem item;

  Audio272834$16(Audio272834 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio272834.access$3300(this.this$0, this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -1 and -3 fall through and store the HTML; all other codes return without a
    // change.
    switch (errorCode)
    {
      default:
        return;
      case -1:
      case -3:
    }
    this.this$0.lastBadHtml = html;
  }
}
