/*
 * Does for Audio466712 what Audio466711_TrackListener does for Audio466711: onMetadata passes the
 * bound track and the metadata to showTrackInfo, and onStatus may record the message in
 * lastBadHtml.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Forwards a metadata lookup for one selected track to the activity. The track is bound when the
 * listener is created, so the result is applied to that track even if the selection has changed
 * since.
 */
final class Audio466712_TrackListener
  implements MetadataTask.TrackListener
{
  /**
   * Both fields are final, so a listener can never be moved to another activity or track.
   */
  final Audio466712 activity;
  final AudioItem selectedTrack;

  Audio466712_TrackListener(Audio466712 activity, AudioItem selectedTrack)
  {
    this.activity = activity;
    this.selectedTrack = selectedTrack;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.selectedTrack, metadata);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only error codes -3 and -1 set lastBadHtml. Any other code is ignored and leaves the
    // previous message in place.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = message;
  }
}
