/*
 * Fills the activity's track-info fields from one audio item alone, with artist, album, genre and
 * comment empty, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class
Audio272855$18
implements Runnable
{
	final Audio272855 activity;
	final AudioItem	  item;

	Audio272855$18(Audio272855 audio272855, AudioItem audioitem)
	{
		activity = audio272855;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio272855.access$5300(activity);
		Audio272855.access$5500(activity);
		// No track info is consulted here, so only the title and description carry data.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		Audio272855.access$5100(activity);
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	}
}
