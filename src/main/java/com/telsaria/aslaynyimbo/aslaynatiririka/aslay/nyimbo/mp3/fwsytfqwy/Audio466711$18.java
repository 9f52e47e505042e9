package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class Audio466711$18 implements Runnable {

Audio466711$18(Audio466711 __this, AudioItem val$item) {
this.__this = __this;
this.val$item = val$item;
}


final Audio466711 __this;
final AudioItem val$item;

@Override
public final void run() {
__this.removeDialog(3);
__this.metadataTask = null; __this.gettingTrackInfo = null;
__this.trackInfoTitle = val$item.title;
__this.trackInfoShoutcast = "";
__this.trackInfoArtist = "";
__this.trackInfoAlbum = "";
__this.trackInfoYear = "";
__this.trackInfoDescription = val$item.description;
__this.trackInfoScrollY = 0;
__this.showingTrackInfo = true;
__this.showDialog(2);
}
}
