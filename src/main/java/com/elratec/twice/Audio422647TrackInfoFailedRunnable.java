/*
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.elratec.twice;

import android.widget.Toast;

final class Audio422647TrackInfoFailedRunnable implements Runnable {
	final Audio422647 outer;

	Audio422647TrackInfoFailedRunnable(Audio422647 audioActivity){
		outer = audioActivity;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
