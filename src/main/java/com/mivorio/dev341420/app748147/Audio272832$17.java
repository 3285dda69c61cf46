package com.mivorio.dev341420.app748147;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2.
 */
final class Audio272832$17 implements TrackInfoListener {
	Audio272832$17(Audio272832 audio272832, AudioItem ai) {
		_audio$tag = audio272832;
		_ai$tag = ai;
	}

	final Audio272832 _audio$tag;
	final AudioItem _ai$tag;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		_audio$tag.removeDialog(3);
		_audio$tag.infoTask = null;
		_audio$tag.pendingItem = null;
		_audio$tag.trackInfoTitle = _ai$tag.title;
		// Null info blanks artist, album and year, so values from an earlier track do not remain.
		if(info != null) {
			_audio$tag.trackInfoArtist = info.artist;
			_audio$tag.trackInfoAlbum = info.album;
			_audio$tag.trackInfoYear = info.year;
		} else {
			_audio$tag.trackInfoArtist = "";
			_audio$tag.trackInfoAlbum = "";
			_audio$tag.trackInfoYear = "";
		}
		_audio$tag.trackInfoShoutcast = "";
		_audio$tag.trackInfoDescription = _ai$tag.description;
		// Every track-info field is assigned before the callbacks are prepared and showDialog(2)
		// runs.
		_audio$tag.trackInfoScrollY = 0;
		_audio$tag.showingTrackInfo = true;
		_audio$tag.showDialog(2);
	}
}
