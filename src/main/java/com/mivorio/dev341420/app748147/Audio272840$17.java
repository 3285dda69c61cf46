/*
 * Track-info callback for one AudioItem: closes dialog 3, stops blinking, fills the activity's
 * track-info fields, saves them to preferences, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272840$17 implements TrackInfoCallback {
    final Audio272840 outer;
    final AudioItem item;
    
    Audio272840$17(final Audio272840 outer, final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio272840.stopBlinking(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Artist, album and year come from trackInfo when present and are blanked when it is null,
      // so values from an earlier track are always overwritten; title and description always come
      // from the item.
      if (trackInfo != null) {
        this.outer.trackInfoArtist = trackInfo.artist;
        this.outer.trackInfoAlbum = trackInfo.album;
        this.outer.trackInfoYear = trackInfo.year;
      } else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
      }
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio272840.savePreferences(this.outer);
      this.outer.showingTrackInfo = true;
      Audio272840.startRefreshAnimation(this.outer);
      this.outer.showDialog(2);
    }
  }
