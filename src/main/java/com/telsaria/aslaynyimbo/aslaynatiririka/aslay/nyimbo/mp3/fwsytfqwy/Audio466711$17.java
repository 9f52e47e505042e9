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
__this.metadataTask = null; __this.gettingTrackInfo = null;
__this.trackInfoTitle = val$item.title;
// Null metadata clears title, artist and album, so nothing from an earlier track is left showing.
if(arg0 != null) {
__this.trackInfoShoutcast = arg0.title;
__this.trackInfoArtist = arg0.artist;
__this.trackInfoAlbum = arg0.album;
} else {
__this.trackInfoShoutcast = "";
__this.trackInfoArtist = "";
__this.trackInfoAlbum = "";
}
__this.trackInfoYear = "";
__this.trackInfoDescription = val$item.description;
__this.trackInfoScrollY = 0;
__this.showingTrackInfo = true;
__this.showDialog(2);
}
}
