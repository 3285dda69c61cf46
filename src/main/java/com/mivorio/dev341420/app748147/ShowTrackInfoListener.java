/*
 * Receives track info for one audio item and copies it, with the item's own title and description,
 * into the owner's track-info fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class ShowTrackInfoListener implements TrackInfoListener
{
	final Audio272820 owner;
	final AudioItem item;
	
    ShowTrackInfoListener(Audio272820 outer, AudioItem ai)
    {
        owner = outer;
        item = ai;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            TrackInfo ti = trackInfo;
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
