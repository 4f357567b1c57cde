package com.elratec.twice;

import android.widget.Toast;

// Removes the Audio422638 pending dialog when the track info could not be read, displaying a
//Toast to indicate the error
final class TrackInfoErrorRunnable implements Runnable {
  final Audio422638 activity;
  TrackInfoErrorRunnable(Audio422638 activity) { this.activity = activity; }

  @Override
  public final void run() {
	// Only the pending dialog is removed here; no track info dialog is shown on this path.
	activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
  }
}
