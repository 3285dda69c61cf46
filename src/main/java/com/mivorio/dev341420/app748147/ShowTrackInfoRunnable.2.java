/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio272820 owner;
	final AudioItem item;
    
    ShowTrackInfoRunnable(Audio272820 outer, AudioItem ai)
    {
        owner = outer;
        item = ai;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio272820.access$5300(owner);
        Audio272820.access$5500(owner);
        // Only the title and description come from the item; no track info is fetched here.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio272820.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
