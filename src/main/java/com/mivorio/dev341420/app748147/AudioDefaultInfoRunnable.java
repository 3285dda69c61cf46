/*
 * Fills audio's track info fields from the item's title and location alone, then sets
 * trackInfoShown and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class AudioDefaultInfoRunnable implements Runnable {
  AudioDefaultInfoRunnable(final Audio272858 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.cancelTrackInfoRequest();
    audio.resetTrackInfoDialog();
    audio.infoTitle = item.title;
    // Artist, album, genre and comment are blanked so values left from an earlier track are not
    // shown.
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoLocation = item.location;
    audio.updateTrackInfo();
    audio.trackInfoShown = true;
    audio.showDialog(2);
  }

  /*=============================[Fields]===========================*/

  private final Audio272858 audio;

  private final AudioItem item;
}
