package com.elratec.twice;

/**
 * Passes loaded stream statistics for one item back to audio. A page that could not be read
 * is recorded, so it is not fetched again.
 */
final class Audio422646MetadataCallback implements StreamMetadataTask.Listener {
	
	final AudioItem item;
	
	Audio422646MetadataCallback(Audio422646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ItemData info) {
		if (info == ItemData.empty()) {
			audio.lastBadHtml = this.item.uri;
		}
		audio.showTrackInfo(this.item, info);
	}
		
	final Audio422646 audio;
}
