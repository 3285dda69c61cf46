package com.mivorio.dev341420.app748147;

final class AudioItemLoadListener implements Downloader.DownloadListener {

	final Audio272828 owner;
	
	final AudioItem item;

	AudioItemLoadListener(Audio272828 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onDownloaded(DialogResult result) {
		Audio272828.showTrackInfo(owner, item, result);
    }

@Override
public final void onDownloadError(String html, int httpStatus) {
	// Only statuses -3 and -1 keep the returned html on the owner. Other errors are ignored.
	switch (httpStatus) {
	case -3:
	case -1:
		owner.lastBadHtml = html;
		break;
	}
}
}
