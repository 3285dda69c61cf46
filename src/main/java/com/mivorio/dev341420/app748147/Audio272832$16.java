package com.mivorio.dev341420.app748147;

/**
 * Relays the stream lookup for one AudioItem back to the activity.
 */
final class Audio272832$16 implements StreamInfoTask2.ResultListener {
	Audio272832$16(Audio272832 audio272832, AudioItem ai) {
		activity = audio272832;
		item = ai;
	}

	final Audio272832 activity;
	final AudioItem item;

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int result) {
		switch(result) {
			// Results -3 and -1 store the item's uri in lastHtmlUrl. Other results are ignored.
			case -3:
				// Fall through
			case -1:
				activity.lastHtmlUrl = item.uri;
				break;
		}
	}
}
