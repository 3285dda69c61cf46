/*
 * Shows dialog 2 for the item with only its title and description; artist, album, year and
 * shoutcast text are left blank. It first removes dialog 3 and clears the pending task and item.
 */
package com.mivorio.dev341420.app748147;

final class Audio272736$18
  implements Runnable
{
  final Audio272736 owner;
  final AudioItem item;
  
  Audio272736$18(Audio272736 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Resets the scroll position so the dialog opens at the top.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
