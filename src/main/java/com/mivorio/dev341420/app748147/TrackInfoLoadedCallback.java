/*
 * Listener that fills owner's track-info fields and then calls showDialog(2). Title and
 * description come from the item; artist, album and year come from the returned TrackInfo.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
  final Audio272752 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio272752 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  owner.removeDialog(3);
	  owner.initializeTrackInfoVars();
	  owner.trackInfoTitle = this.item.title;

	  // A null trackInfo yields empty strings rather than nulls for artist, album and year.
	  if (trackInfo != null)
	  {
		  owner.trackInfoArtist = trackInfo.artist;
		  owner.trackInfoAlbum = trackInfo.album;
		  owner.trackInfoYear = trackInfo.year;
	  }
	  else
	  {
		  owner.trackInfoArtist = "";
		  owner.trackInfoAlbum = "";
		  owner.trackInfoYear = "";
	  }

	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = this.item.description;
	  owner.unsetAccompanyingData();
	  owner.showingTrackInfo = true;
	  // Called only after every field is set, so the view shows the new values.
	  owner.updateTrackInfoView();
	  owner.showDialog(2);
  }
}
