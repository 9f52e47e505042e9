/*
 * Closes the track-info progress dialog and tells the user, with a long toast, that the lookup
 * failed.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.widget.Toast;

/**
 * Failure path of the track-info lookup.
 */
final class TrackInfoFailureRunnable implements Runnable
{
  final Audio466712 activity;

  TrackInfoFailureRunnable(Audio466712 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed first so it does not stay open behind the toast.
    this.activity.removeDialog(Audio466712.DIALOG_GETTING_TRACK_INFO);
    // The activity serves as the toast's context, and showing a toast needs a looper thread, so
    // this must run on the main thread.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
