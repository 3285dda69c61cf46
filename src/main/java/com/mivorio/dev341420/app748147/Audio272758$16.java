/*
 * Metadata listener tied to one activity and audio item: received metadata is passed with that
 * item to Audio272758.access$3300, and an error keeps the HTML only for response codes -3 or -1.
 */
package com.mivorio.dev341420.app748147;

final class Audio272758$16 implements StreamMetadataFetcher.ResultListener {
	final AudioItem item;
	final Audio272758 this$0;

	Audio272758$16(final Audio272758 activity, final AudioItem audioitem) {
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadataReceived(final StreamMetadata streammetadata) {
		Audio272758.access$3300(this$0, item, streammetadata);
	}

	@Override
	public final void onError(final String strHtml, final int nResponseCode) {
		// Any other code leaves lastBadHtml unchanged.
		if (nResponseCode == -3 || nResponseCode == -1) {
			this$0.lastBadHtml = strHtml;
		}
	}
}
