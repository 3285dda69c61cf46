/*
 * Download callback bound to one owner and item: a result is passed to the owner to show track
 * info, and error codes -3 and -1 record the failing URL on the owner.
 */
package com.mivorio.dev341420.app748147;

final class Audio270241$16 implements Downloader.DownloadListener {
	final Audio270241 owner;
	final AudioItem item;

	Audio270241$16(Audio270241 initOwner, AudioItem initItem) {
		this.owner = initOwner;
		this.item = initItem;
	}

	@Override
	public final void onResult(DialogResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int downloadError) {
		// All other error codes are ignored.
		switch (downloadError) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
