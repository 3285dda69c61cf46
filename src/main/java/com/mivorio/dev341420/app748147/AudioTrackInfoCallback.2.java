/*
 * Fills audio's info fields for one item from a track info reply, or blanks them when the reply is
 * null, then opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class AudioTrackInfoCallback implements TrackInfoCallback {
  AudioTrackInfoCallback(final Audio272858 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.cancelTrackInfoRequest();
    audio.infoTitle = item.title;
    // A null reply still opens the dialog, with only the title and location filled.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoGenre = trackInfo.genre;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }
    audio.infoComment = "";
    audio.infoLocation = item.location;
    audio.updateTrackInfo();
    audio.trackInfoShown = true;
    // Here the reset comes after updateTrackInfo, while the default info runnable resets first.
    audio.resetTrackInfoDialog();
    audio.showDialog(2);
  }

  /*=============================[Fields]===========================*/

  private final Audio272858 audio;

  private final AudioItem item;
}
