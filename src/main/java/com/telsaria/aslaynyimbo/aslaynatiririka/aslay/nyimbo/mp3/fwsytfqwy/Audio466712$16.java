package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Forwards a metadata lookup for one selected track to the activity. The track is bound when the
 * listener is created, so the result is applied to that track even if the selection has changed
 * since.
 */
final class Audio466712$16
  implements MetadataTask.TrackListener
{
  final Audio466712 this$0;
  final AudioItem val$selectedTrack;

  Audio466712$16(Audio466712 paramAudio466712, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio466712;
    this.val$selectedTrack = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.this$0.showTrackInfo(this.val$selectedTrack, paramStreamMetadata);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 set lastBadHtml. Any other code is ignored and leaves the
    // previous message in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
