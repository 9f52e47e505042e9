package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.widget.Toast;

/**
 * Failure path of the track-info lookup.
 */
final class TrackInfoFailureRunnable implements Runnable
{
  final Audio466712 this$0;

  TrackInfoFailureRunnable(Audio466712 paramAudio466712)
  {
    this.this$0 = paramAudio466712;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first so it does not stay open behind the toast. Duration 1 is
    // Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
