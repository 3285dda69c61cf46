/*
 * Passes a finished download to showTrackInfo on the Audio272838 and records the URL for some load
 * errors.
 */
package com.mivorio.dev341420.app748147;

final class TrackLoadCallback implements Downloader.DownloadListener {
	final Audio272838 audio;
	final AudioItem item;

	TrackLoadCallback(final Audio272838 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded (final DialogResult result) {
		audio.showTrackInfo (item, result);
	}

	@Override
	public final void onLoadError(final String url, final int errorCode) {
		// Only error codes -3 and -1 store the URL in lastFailedUrl; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastFailedUrl = url;
				break;
		}
	}
}
