package com.mivorio.dev341420.app748147;

/**
 * Passes metadata for the given item to showTrackInfo. Error codes other than -1 and -3 are
 * ignored.
 */
final class TrackLoadCallback implements StreamInfoTask2.ResultListener {
	final AudioItem item;
	final Audio272824 audio;
	// Constructor
	TrackLoadCallback(Audio272824 audio, AudioItem view) {
		this.audio  = audio;
		this.item = view;	
	}
	// Listener methods
	final public void onResult(StreamMetadata result) {
		audio.showStreamInfo(item, result);
	}
	final public void onError(String msg, int errorCode) {
		// The item's uri is kept only for these two error codes
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = item.uri;
			break;
		}
	} 
}
