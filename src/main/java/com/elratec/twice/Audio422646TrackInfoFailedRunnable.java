/*
 * Closes the loading dialog and shows a long toast saying track info could not be obtained.
 */
package com.elratec.twice;

import android.widget.Toast;

final class Audio422646TrackInfoFailedRunnable implements Runnable {

	Audio422646TrackInfoFailedRunnable(Audio422646 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Close loading track info dialog, if it's showing
		audio.removeDialog(3);
		// The audio object serves as the toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio422646 audio;
}
