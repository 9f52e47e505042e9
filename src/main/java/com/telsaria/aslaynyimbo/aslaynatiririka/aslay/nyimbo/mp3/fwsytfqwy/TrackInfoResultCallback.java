/*
 * Turns a finished tag lookup into the track-info dialog. It clears the activity's lookup state
 * and copies the track's title and description, plus the lookup's artist, album and title, into
 * the activity's dialog fields. Then it shows the dialog.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class TrackInfoResultCallback
  implements TrackInfoCallback
{
  final Audio466712 activity;
  final AudioItem selectedTrack;

  TrackInfoResultCallback(Audio466712 activity, AudioItem selectedTrack)
  {
    this.activity = activity;
    this.selectedTrack = selectedTrack;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // The progress dialog is removed before the track-info dialog is shown, so the two are never open together.
    this.activity.removeDialog(Audio466712.DIALOG_GETTING_TRACK_INFO);
    // Both lookup references are dropped so they do not keep pointing at the finished lookup.
    this.activity.metadataTask = null; this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.selectedTrack.title;
    // A null result blanks artist, album and title, so values from a previously shown track cannot
    // carry over.
    if (metadata != null)
    {
      // The fields are copied as they are, so a null artist or album in the metadata stays null.
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      // The metadata's title goes into the Shoutcast field, because the dialog's title comes from
      // the track.
      this.activity.trackInfoShoutcast = metadata.title;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoShoutcast = "";
    }
    // Title and description always come from the bound track, never from the metadata. The year field
    // is always cleared.
    this.activity.trackInfoYear = "";
    this.activity.trackInfoDescription = this.selectedTrack.description;
    this.activity.trackInfoScrollY = 0;
    // showingTrackInfo is set before showDialog, which runs after it.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio466712.DIALOG_TRACK_INFO);
  }
}
