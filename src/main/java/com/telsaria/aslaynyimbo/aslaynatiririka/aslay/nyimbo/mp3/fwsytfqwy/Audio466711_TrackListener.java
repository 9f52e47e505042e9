/*
 * Passes MetadataTask's listener calls on to Audio466711: metadata goes to showTrackInfo together
 * with the item bound at construction, and some status messages are stored in lastBadHtml.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Listener bound to one item; metadata goes to the outer activity together with that item.
 */
final class Audio466711_TrackListener implements MetadataTask.TrackListener {

Audio466711_TrackListener(Audio466711 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}


final Audio466711 activity;
final AudioItem item;

@Override
public final void onMetadata(StreamMetadata metadata) {
activity.showTrackInfo(item, metadata);
}

@Override public final void onStatus(String message, int code) {
// Only codes -1 and -3 are kept as status message.
if((code == -1) || (code == -3)) {
// Overwrites any earlier message; every other code leaves the stored one as it was.
activity.lastBadHtml = message;
}
}
}
