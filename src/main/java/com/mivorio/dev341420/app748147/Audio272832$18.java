/*
 * Runnable that opens dialog 2 without fetched details: it closes dialog 3, clears the pending
 * request, takes title and description from the item and empties the other fields.
 */
package com.mivorio.dev341420.app748147;

final class Audio272832$18 implements Runnable {
	Audio272832$18(Audio272832 audio272832, AudioItem ai) {
		activity = audio272832;
		item = ai;
	}

	final Audio272832 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
