package com.elratec.twice;

final class Audio422647$18 implements Runnable {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647$18(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.resetShowAllTrackInfoVars();
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fetchShoutcastMetadata();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
