package com.elratec.twice;

/**
 * Fills audio's track-info fields from the loaded info, then builds and shows the dialog.
 */
final class Audio422646TrackInfoDialogCallback implements MetadataTask.Listener {

	final AudioItem item;
	
	Audio422646TrackInfoDialogCallback(Audio422646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(String title, String artist, String album, String year) {
		audio.removeDialog(3);
		// Set instance variables for showing the dialog
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = (title != null && title.length() > 0) ? title : this.item.title;
		// Missing tags still show the dialog, with blank artist, album and year.
		audio.trackInfoArtist = (artist != null) ? artist : "";
		audio.trackInfoAlbum = (album != null) ? album : "";
		audio.trackInfoYear = (year != null) ? year : "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		// New info opens at the top
		audio.trackInfoScrollY = 0;
		
		// Then show the dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio422646 audio;
}
