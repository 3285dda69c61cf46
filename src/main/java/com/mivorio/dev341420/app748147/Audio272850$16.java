/*
 * Receives stream metadata for one AudioItem and hands the item and the metadata to the
 * Audio272850 instance; on error codes -3 and -1 it stores the returned HTML in lastBadHtml, and
 * it ignores other codes.
 */
package com.mivorio.dev341420.app748147;

final class Audio272850$16 implements StreamInfoTask2.ResultListener {
	final Audio272850 this$0;
	final AudioItem val$item;

	Audio272850$16(Audio272850 audio272850, AudioItem audioitem) {
		this.this$0 = audio272850;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		Audio272850.access$3300(this.this$0, this.val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
