/*
 * Runnable that fills owner's track-info fields from the AudioItem alone, leaving artist, album,
 * year and shoutcast empty, then calls showDialog(2).
 */
package com.mivorio.dev341420.app748147;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio272752 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio272752 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
	  owner.removeDialog(3);
	  owner.initializeTrackInfoVars();
	  // The view is refreshed here before the fields below are set, unlike
	  // TrackInfoLoadedCallback, which refreshes after.
	  owner.updateTrackInfoView();
	  owner.trackInfoTitle = this.item.title;
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = this.item.description;
	  owner.unsetAccompanyingData();
	  owner.showingTrackInfo = true;
	  owner.showDialog(2);
  }
}
