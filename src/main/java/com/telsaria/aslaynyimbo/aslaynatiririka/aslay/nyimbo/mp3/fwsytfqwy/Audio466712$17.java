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
    Audio466712.hideTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$selectedTrack.title;
    // A null result blanks artist, album and genre, so values from a previously shown track cannot
    // carry over.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoGenre = paramTrackMetadata.genre;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoGenre = "";
    }
    // Title and URL always come from the bound track, never from the metadata. The comment field
    // is always cleared.
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoUrl = this.val$selectedTrack.url;
    Audio466712.updateTrackDisplay(this.this$0);
    // trackInfoReady is set before refreshTrackInfo and showDialog(2), which run after it.
    this.this$0.trackInfoReady = true;
    Audio466712.refreshTrackInfo(this.this$0);
    this.this$0.showDialog(2);
  }
}
