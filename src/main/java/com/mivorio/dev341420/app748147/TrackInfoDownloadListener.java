package com.mivorio.dev341420.app748147;

final class TrackInfoDownloadListener implements StreamInfoTask2.ResultListener
{
	final Audio272820 owner;
	final AudioItem item;
    
    TrackInfoDownloadListener(Audio272820 outer, AudioItem ai)
    {
        owner = outer;
        item = ai;
    }
    
    @Override
    public final void onResult(StreamMetadata result)
    {
    	owner.showTrackInfoDialog(item, result);
    }
    
    @Override
    public final void onError(String badHtml, int buttonId)
    {
        // Only button ids -3 and -1 store the item's uri on the owner. Any other id leaves
        // lastBadHtml unchanged.
        if ((buttonId == -3 || buttonId == -1)) {
            owner.lastBadHtml = item.uri;
        }
    }
}
