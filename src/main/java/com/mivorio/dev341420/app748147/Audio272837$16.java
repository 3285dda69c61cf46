/*
 * Passes the outcome of a track-info download for one AudioItem back to the Audio272837 activity:
 * a result goes to showTrackInfo with the item, and for some error codes the response text is kept
 * on the activity.
 */
package com.mivorio.dev341420.app748147;

/**
 * Listener for a track info download.
 */
final class MetadataDownloadListener implements DialogListeners.DownloadListener {
    final AudioItem item;
    final Audio272837 activity;

    MetadataDownloadListener(final Audio272837 audio272837, final AudioItem item) {
        activity = audio272837;
        this.item = item;
    }

    @Override
    public final void onResult(final DialogResult result) {
        Audio272837.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(final String bad_html, final int exception_error_code) {
        // Keep the response text for error codes -3 and -1.
        if (exception_error_code == -3 || exception_error_code == -1) {
            activity.lastBadHtml = bad_html;
        }
    }
}
