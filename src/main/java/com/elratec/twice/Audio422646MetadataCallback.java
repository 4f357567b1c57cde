package com.elratec.twice;

/**
 * Passes loaded metadata for one item back to audio. Only some errors are recorded.
 */
final class Audio422646MetadataCallback implements MetadataLoader.Callback {
	
	final AudioItem item;
	
	Audio422646MetadataCallback(Audio422646 context, AudioItem item) {
		this.audio = context;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastInfo info) {
		audio.completeRequestPlaylistItems(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
		
	final Audio422646 audio;
}
