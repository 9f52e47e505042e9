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
Audio466711.access$5300(__this);
Audio466711.access$5500(__this);
__this.infoName = val$item.name;
__this.infoTitle = "";
__this.infoArtist = "";
__this.infoAlbum = "";
__this.infoComment = "";
__this.infoDescription = val$item.description;
Audio466711.access$5100(__this);
__this.trackInfoShown = true;
__this.showDialog(2);
}
}
