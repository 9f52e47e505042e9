package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Shows dialog 2 for a track without any metadata. Every field except title and description is blanked.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio466712 this$0;
  final AudioItem val$trackItem;

  ShowTrackInfoRunnable(Audio466712 paramAudio466712, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio466712;
    this.val$trackItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown. This is the same order TrackInfoResultCallback
    // uses.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null; this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$trackItem.title;
    // Blanking these fields keeps values from a previously shown track out of the dialog.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoDescription = this.val$trackItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
