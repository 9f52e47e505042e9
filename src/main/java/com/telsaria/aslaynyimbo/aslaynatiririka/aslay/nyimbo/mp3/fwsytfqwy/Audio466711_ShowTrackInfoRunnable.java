/*
 * Opens the track-info dialog for one item using only what the item itself holds: it closes the
 * progress dialog, fills title and description from the item, blanks the looked-up fields and
 * resets the scroll before showing the dialog.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class Audio466711_ShowTrackInfoRunnable implements Runnable {

Audio466711_ShowTrackInfoRunnable(Audio466711 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}


final Audio466711 activity;
final AudioItem item;

@Override
public final void run() {
activity.removeDialog(Audio466711.DIALOG_GETTING_TRACK_INFO);
// Both lookup fields are cleared here, as the result callback also does after a lookup.
activity.metadataTask = null; activity.gettingTrackInfo = null;
activity.trackInfoTitle = item.title;
activity.trackInfoShoutcast = "";
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoDescription = item.description;
activity.trackInfoScrollY = 0;
activity.showingTrackInfo = true;
activity.showDialog(Audio466711.DIALOG_TRACK_INFO);
}
}
