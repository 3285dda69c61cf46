package com.mivorio.dev341420.app748147;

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
		Audio272828.stopTitleBlink(owner);
		Audio272828.startRefreshIndicator(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272828.refreshList(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
