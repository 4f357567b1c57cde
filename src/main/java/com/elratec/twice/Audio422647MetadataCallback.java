/*
 * Receives one item's stream result on the activity; an empty result first stores the item's uri
 * in lastHtml, then the activity shows the info.
 */
package com.elratec.twice;

/**
 * Shows the stream statistics for one item on the activity. A page that could not be read
 * is remembered in lastHtml, so it is not fetched again.
 */
final class Audio422647MetadataCallback implements StreamMetadataTask.Listener {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647MetadataCallback(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ItemData data){
		// Compared by reference, so only the shared empty instance counts as empty.
		if (data == ItemData.empty()){
			outer.lastHtml = item.uri;
		}
		outer.showTrackInfo(item, data);
	}
	
};
