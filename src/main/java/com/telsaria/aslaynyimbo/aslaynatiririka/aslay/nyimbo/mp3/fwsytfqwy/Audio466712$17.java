package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class TrackInfoResultCallback
  implements TrackInfoCallback
{
  final Audio466712 this$0;
  final AudioItem val$selectedTrack;

  TrackInfoResultCallback(Audio466712 paramAudio466712, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio466712;
    this.val$selectedTrack = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null; this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$selectedTrack.title;
    // A null result blanks artist, album and title, so values from a previously shown track cannot
    // carry over.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoShoutcast = paramTrackMetadata.title;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoShoutcast = "";
    }
    // Title and description always come from the bound track, never from the metadata. The year field
    // is always cleared.
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoDescription = this.val$selectedTrack.description;
    this.this$0.trackInfoScrollY = 0;
    // showingTrackInfo is set before showDialog(2), which runs after it.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
