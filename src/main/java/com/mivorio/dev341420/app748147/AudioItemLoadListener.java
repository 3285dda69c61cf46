package com.mivorio.dev341420.app748147;

final class AudioItemLoadListener implements StreamInfoTask2.ResultListener {

	final Audio272828 owner;
	
	final AudioItem item;

	AudioItemLoadListener(Audio272828 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(StreamMetadata result) {
		owner.showTrackInfo(item, result);
    }

@Override
public final void onError(String html, int httpStatus) {
	// Only statuses -3 and -1 record the item's uri on the owner. Other errors are ignored.
	switch (httpStatus) {
	case -3:
	case -1:
		owner.lastBadHtml = item.uri;
		break;
	}
}
}
