/*
 * Binds one owner and item: ready metadata goes back to the owner through access$3300, and a set
 * path is stored as streamPath only for urlType -3 or -1.
 */
package com.mivorio.dev341420.app748147;

final class Audio272479$16 implements StreamResolver.ResultListener {
 	final Audio272479 owner;
	final AudioItem item;

	Audio272479$16 (Audio272479 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onItemReady(StreamMetadata result) {
		Audio272479.access$3300(owner, item, result);
	}

	@Override
	public final void onPathSet(String path, int urlType) {
		if ((urlType == -3) || (urlType == -1)) {
			owner.streamPath = path;
		}
	}
}
