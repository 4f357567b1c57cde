/*
 * Fills the activity's track-info fields from one item's loaded tags, then replaces dialog 3 with
 * dialog 2.
 */
package com.elratec.twice;

final class Audio422647TrackInfoDialogCallback implements MetadataTask.Listener {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647TrackInfoDialogCallback(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(String title, String artist, String album, String year){
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		// A null or empty title falls back to the item's title; the other missing tags become
		// empty strings, so the dialog never gets null.
		outer.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
		outer.trackInfoArtist = artist != null ? artist : "";
		outer.trackInfoAlbum = album != null ? album : "";
		outer.trackInfoYear = year != null ? year : "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		// New info opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		
	}
	
};
