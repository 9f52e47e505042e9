/*
 * Turns the outcome of a track-info lookup for one item into the activity's dialog state. The item
 * supplies title and description; the TrackMetadata, when present, supplies the shoutcast title,
 * artist and album. It also clears the activity's metadataTask and gettingTrackInfo before showing
 * the dialog.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class Audio466711_TrackInfoResultCallback implements TrackInfoCallback {

Audio466711_TrackInfoResultCallback(Audio466711 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}


final Audio466711 activity;
final AudioItem item;

@Override
public final void onTrackInfo(TrackMetadata metadata) {
// The progress dialog is removed first; the track-info dialog shows the fetched info last.
activity.removeDialog(Audio466711.DIALOG_GETTING_TRACK_INFO);
activity.metadataTask = null; activity.gettingTrackInfo = null;
activity.trackInfoTitle = item.title;
// Null metadata clears title, artist and album, so nothing from an earlier track is left showing.
if(metadata != null) {
activity.trackInfoShoutcast = metadata.title;
activity.trackInfoArtist = metadata.artist;
activity.trackInfoAlbum = metadata.album;
} else {
activity.trackInfoShoutcast = "";
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
}
// Year is always blank here, even when metadata is present.
activity.trackInfoYear = "";
activity.trackInfoDescription = item.description;
activity.trackInfoScrollY = 0;
activity.showingTrackInfo = true;
activity.showDialog(Audio466711.DIALOG_TRACK_INFO);
}
}
