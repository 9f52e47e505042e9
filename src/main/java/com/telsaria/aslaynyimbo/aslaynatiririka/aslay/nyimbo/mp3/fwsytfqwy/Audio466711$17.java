package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

final class Audio466711$17 implements TrackInfoCallback {

Audio466711$17(Audio466711 __this, AudioItem val$item) {
this.__this = __this;
this.val$item = val$item;
}


final Audio466711 __this;
final AudioItem val$item;

@Override
public final void onTrackInfo(TrackMetadata arg0) {
// Dialog 3 is removed first; dialog 2 shows the fetched info last.
__this.removeDialog(3);
Audio466711.access$5300(__this);
__this.infoName = val$item.name;
// Null metadata clears title, artist and album, so nothing from an earlier track is left showing.
if(arg0 != null) {
__this.infoTitle = arg0.title;
__this.infoArtist = arg0.artist;
__this.infoAlbum = arg0.album;
} else {
__this.infoTitle = "";
__this.infoArtist = "";
__this.infoAlbum = "";
}
__this.infoComment = "";
__this.infoDescription = val$item.description;
Audio466711.access$5100(__this);
__this.trackInfoShown = true;
Audio466711.access$5500(__this);
__this.showDialog(2);
}
}
