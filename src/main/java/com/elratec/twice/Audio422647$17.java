package com.elratec.twice;

final class Audio422647$17 implements DialogCallback {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647$17(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo){
		outer.removeDialog(3);
		outer.resetShowAllTrackInfoVars();
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null){
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fetchShoutcastMetadata();
		
		outer.showingTrackInfo = true;
		// Prepared after the fields are filled and the Shoutcast fetch is started.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		
	}
	
};
