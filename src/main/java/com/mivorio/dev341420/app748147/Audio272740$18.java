/*
 * Runnable that closes dialog 3 and opens dialog 2 for one item, showing only its title and
 * description with the other track info fields cleared.
 */
package com.mivorio.dev341420.app748147;

final class Audio272740$18
  implements Runnable
{
  final Audio272740 this$0;
  final AudioItem val$item;
  
  Audio272740$18(Audio272740 paramAudio272740, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio272740;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Matches the null-info path of Audio272740$17, except that access$5500 runs before the fields
    // are filled instead of after showingTrackInfo is set.
    this.this$0.removeDialog(3);
    Audio272740.access$5300(this.this$0);
    Audio272740.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio272740.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
