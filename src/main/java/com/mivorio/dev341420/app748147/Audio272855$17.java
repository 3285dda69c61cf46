/*
 * Callback that fills the activity's track-info fields for one audio item when track info arrives,
 * runs the activity helpers, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class
Audio272855$17
implements TrackInfoCallback
{
	final Audio272855 activity;
	final AudioItem	  item;

	Audio272855$17(Audio272855 audio272855, AudioItem audioitem)
	{
		activity = audio272855;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio272855.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and genre so values from an earlier item are not
		// shown; title and description always come from the item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoGenre = trackinfo.genre;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		Audio272855.access$5100(activity);
		activity.trackInfoAvailable = true;
		Audio272855.access$5500(activity);
		activity.showDialog(2);
	}
}
