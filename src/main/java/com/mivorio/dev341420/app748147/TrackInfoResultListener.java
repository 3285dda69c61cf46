/*
 * Forwards a successful stream-info result, with the item, to owner.trackInfoFromStreamMetadata.
 * Errors only record the returned html.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
  final Audio272752 owner;
  final AudioItem item;

  TrackInfoResultListener(Audio272752 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
	  owner.trackInfoFromStreamMetadata(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Only codes -1 and -3 store the html in owner.lastBadHtml; any other code is ignored here.
    case -1:
    case -3:
      owner.lastBadHtml=html;
    }
  }
}
