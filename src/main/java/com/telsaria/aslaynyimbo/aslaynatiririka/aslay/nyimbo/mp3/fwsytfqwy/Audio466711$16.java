package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Listener bound to one item; metadata goes to the outer activity together with that item.
 */
final class Audio466711$16 implements MetadataTask.TrackListener {

Audio466711$16(Audio466711 __this, AudioItem val$item) {
this.__this = __this;
this.val$item = val$item;
}


final Audio466711 __this;
final AudioItem val$item;

@Override
public final void onMetadata(StreamMetadata arg0) {
__this.showTrackInfo(val$item, arg0);
}

@Override public final void onStatus(String arg0, int p) {
// Only codes -1 and -3 are kept as status message.
if((p == -1) || (p == -3)) {
__this.lastBadHtml = arg0;
}
}
}
