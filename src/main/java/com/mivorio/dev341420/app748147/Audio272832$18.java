package com.mivorio.dev341420.app748147;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked.
 */
final class Audio272832$18 implements Runnable {
	Audio272832$18(Audio272832 audio272832, AudioItem ai) {
		_audio$tag = audio272832;
		_ai$tag = ai;
	}

	final Audio272832 _audio$tag;
	final AudioItem _ai$tag;

	@Override
	public final void run() {
		_audio$tag.removeDialog(3);
		_audio$tag.infoTask = null;
		_audio$tag.pendingItem = null;
		_audio$tag.trackInfoTitle = _ai$tag.title;
		_audio$tag.trackInfoArtist = "";
		_audio$tag.trackInfoAlbum = "";
		_audio$tag.trackInfoYear = "";
		_audio$tag.trackInfoShoutcast = "";
		_audio$tag.trackInfoDescription = _ai$tag.description;
		_audio$tag.trackInfoScrollY = 0;
		_audio$tag.showingTrackInfo = true;
		_audio$tag.showDialog(2);
	}
}
