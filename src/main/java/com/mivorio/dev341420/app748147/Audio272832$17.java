/*
 * Callback that closes dialog 3, clears the pending request and fills the activity's track-info
 * fields, using empty strings for artist, album and year when info is null, then opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272832$17 implements TrackInfoListener {
	Audio272832$17(Audio272832 audio272832, AudioItem ai) {
		activity = audio272832;
		item = ai;
	}

	final Audio272832 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
