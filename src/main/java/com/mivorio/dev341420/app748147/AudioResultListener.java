/*
 * Passes a stream info task's result for one item on to audio and keeps the error message only for
 * two error codes.
 */
package com.mivorio.dev341420.app748147;

final class AudioResultListener implements StreamInfoTask2.ResultListener {
  AudioResultListener(final Audio272858 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    audio.onStreamMetadata(item, result);
  }

  @Override
  public final void onError(final String message, final int errorCode) {
    // Any other error code is ignored, leaving streamInfoMessage as it was.
    if (errorCode == -3 || errorCode == -1) {
      audio.streamInfoMessage = message;
    }
  }

  /*=============================[Fields]===========================*/

  private final Audio272858 audio;

  private final AudioItem item;
}
