package com.mivorio.dev341420.app748147;

/**
 * Shows track details with no lookup result. It closes dialog 3, stops blinking, takes the title
 * and description from the item, blanks the other fields and shows dialog 2.
 */
final class AudioTrackResetRunnable implements Runnable {

	final Audio272828 owner;
	
	final AudioItem item;

	AudioTrackResetRunnable(Audio272828 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.blinkTimer.stop();
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
