package com.elratec.twice;

/**
 * Shows the track-info dialog with only the item's title and description; other fields are blank.
 */
final class Audio422646ShowTrackInfoRunnable implements Runnable {
	
	Audio422646ShowTrackInfoRunnable(Audio422646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close loading track info dialog, if it's showing
		audio.removeDialog(3);
		// Set instance variables for showing the dialog
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		// New info opens at the top
		audio.trackInfoScrollY = 0;

		// Then show the dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audio422646 audio;
}
