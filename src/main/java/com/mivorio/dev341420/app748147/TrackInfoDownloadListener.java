package com.mivorio.dev341420.app748147;

final class TrackInfoDownloadListener implements DialogListeners.DownloadListener
{
	final Audio272820 owner;
	final AudioItem item;
    
    TrackInfoDownloadListener(Audio272820 outer, AudioItem ai)
    {
        owner = outer;
        item = ai;
    }
    
    @Override
    public final void onDownloaded(DialogResult result)
    {
    	Audio272820.access$3300(owner, item, result);
    }
    
    @Override
    public final void onDownloadError(String badHtml, int buttonId)
    {
        // Only button ids -3 and -1 store the bad HTML on the owner. Any other id leaves
        // lastBadHtml unchanged.
        if ((buttonId == -3 || buttonId == -1)) {
            owner.lastBadHtml = badHtml;
        }
    }
}
