/*
 * Shows track info built from the item alone: it clears the pending task and item, resets the
 * scroll, takes title and description from the item, blanks the tag fields, removes dialog 3 and
 * opens dialog 2.
 */
package com.elratec.twice;

final class Audio422647ShowTrackInfoRunnable implements Runnable {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647ShowTrackInfoRunnable(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
