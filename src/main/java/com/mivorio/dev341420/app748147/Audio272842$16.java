/*
 * Forwards a download dialog's result, together with the AudioItem captured at construction, to
 * the owning Audio272842, and stores clicked text in its lastHtml.
 */
package com.mivorio.dev341420.app748147;

final class Audio272842$16 implements DialogListeners.DownloadListener {
    final AudioItem item;
    final Audio272842 owner;

    Audio272842$16(final Audio272842 audio, final AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDialogResult(DialogResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onButtonClicked(String text, int button) {
        // Only buttons -3 and -1 store the text; any other button leaves lastHtml unchanged.
        if ((button == -3) || (button == -1))
            owner.lastHtml = text;
    }
}
