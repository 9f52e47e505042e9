/*
 * Ends a track-info lookup that gave no info; unlike the result callback, it leaves the activity's
 * lookup fields and showingTrackInfo untouched.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.widget.Toast;

final class Audio466711_TrackInfoFailureRunnable implements Runnable {

Audio466711_TrackInfoFailureRunnable(Audio466711 activity) {
this.activity = activity;
}


final Audio466711 activity;

@Override
public final void run() {
// Closes the progress dialog and reports the failure in a long toast instead of the info dialog.
activity.removeDialog(Audio466711.DIALOG_GETTING_TRACK_INFO);
Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
