/*
 * Shows only the item's own title and description: closes dialog 3, stops blinking, starts the
 * refresh animation, blanks artist, album, year and shoutcast, saves preferences, marks track info
 * as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272840$18 implements Runnable {
    final Audio272840 outer;
    final AudioItem item;
    
    Audio272840$18(final Audio272840 outer, final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }
    
    @Override
    public final void run() {
      this.outer.removeDialog(3);
      Audio272840.stopBlinking(this.outer);
      Audio272840.startRefreshAnimation(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio272840.savePreferences(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
