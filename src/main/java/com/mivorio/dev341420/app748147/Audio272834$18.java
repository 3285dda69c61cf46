/*
 * Fallback that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev341420.app748147;

final class Audio272834$18
  implements Runnable
{
  final Audio272834 this$0;
  final AudioItem item;

  Audio272834$18(Audio272834 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio272834.access$5300(this.this$0);
    Audio272834.access$5500(this.this$0);
    // Unlike Audio272834$17, this calls access$5500 before any field is set.
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio272834.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
