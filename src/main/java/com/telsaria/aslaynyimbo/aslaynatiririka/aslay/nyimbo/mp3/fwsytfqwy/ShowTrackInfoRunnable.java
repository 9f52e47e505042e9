/*
 * Fills the activity's track-info fields from the track alone, then opens the track-info dialog;
 * it writes into dialog state that the activity shares with TrackInfoResultCallback.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Shows the track-info dialog for a track without any metadata. Every field except title and description is blanked.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio466712 activity;
  final AudioItem trackItem;

  ShowTrackInfoRunnable(Audio466712 activity, AudioItem trackItem)
  {
    this.activity = activity;
    this.trackItem = trackItem;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the track-info dialog is shown. This is the same order TrackInfoResultCallback
    // uses.
    this.activity.removeDialog(Audio466712.DIALOG_GETTING_TRACK_INFO);
    // Both lookup references are dropped, as on the success path, so neither keeps pointing at a
    // finished lookup.
    this.activity.metadataTask = null; this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.trackItem.title;
    // Blanking these fields keeps values from a previously shown track out of the dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoDescription = this.trackItem.description;
    // Resets the stored scroll offset, so the dialog for this track does not reuse the offset kept
    // for an earlier one.
    this.activity.trackInfoScrollY = 0;
    // The flag is set before showDialog is called, matching TrackInfoResultCallback.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio466712.DIALOG_TRACK_INFO);
  }
}
