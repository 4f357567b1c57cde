package com.elratec.twice;

// Removes the pending dialog for Audio422638 and shows the track info
//dialog without any metadata
final class AudioDismissDialogRunnable implements Runnable {
  final Audio422638 activity;
  final AudioItem item;
  AudioDismissDialogRunnable(Audio422638 activity, AudioItem item) {
	  this.activity = activity;
	  this.item = item;
  }

	@Override
	public final void run() {
		activity.removeDialog(3);
        //clear any pending dialog state data
        activity.metadataTask = null;
        activity.pendingItem = null;
		//prepare the track info dialog, with no associated metadata
		activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
		// The same blank values the metadata callback uses when metadata is null, so both paths
		// show a consistent dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		//display the dialog
		activity.showDialog(2);
	}
}
