package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.widget.Toast;

final class Audio466711$19 implements Runnable {

Audio466711$19(Audio466711 __this) {
this.__this = __this;
}


final Audio466711 __this;

@Override
public final void run() {
// Closes dialog 3 and reports the failure in a long toast instead of the info dialog.
__this.removeDialog(3);
Toast.makeText(__this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
