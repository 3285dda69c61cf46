/*
 * Download-dialog listener for one AudioItem: results go to Audio272794.access$3300 with that
 * item, and only response codes -1 and -3 store lastUrl into lastHtml.
 */
package com.mivorio.dev341420.app748147;

final class Audio272794$16 implements DialogListeners.DownloadListener {

	final Audio272794 this$0;
	final AudioItem item;
	
	Audio272794$16(Audio272794 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void onResult(DialogResult result) {
		Audio272794.access$3300(this$0, item, result);
	}

	@Override
	public final void onStatus(String lastUrl, int responseCode) {
		switch (responseCode) {
		case -1:
		case -3:
			this$0.lastHtml = lastUrl;
			break;	
		}
	}

}
