package com.elratec.twice;

/**
 * Fills audio's track-info fields from the loaded info, then builds and shows the dialog.
 */
final class Audio422646TrackInfoDialogCallback implements DialogCallback {

	final AudioItem item;
	
	Audio422646TrackInfoDialogCallback(Audio422646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		// Set instance variables for showing the dialog
		audio.clearTrackInfo();
		audio.trackInfoTitle = this.item.title;
		// Null info still shows the dialog, with blank artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		// Create the dialog
		audio.prepareTrackInfoDialog();
		
		// Then show the dialog
		audio.showingTrackInfo = true;
		// All fields are set before prepareTrackInfoDialog, which builds the dialog from them.
		audio.dismissMediaControlPlayback();
		audio.showDialog(2);
	}
	
	final Audio422646 audio;
}
