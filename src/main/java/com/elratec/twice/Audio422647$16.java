package com.elratec.twice;

/**
 * Stores metadata for one item on the activity. Most errors are dropped.
 */
final class Audio422647$16 implements MetadataLoader.Callback {
	final Audio422647 outer;
	private final AudioItem item;

	Audio422647$16(Audio422647 audioActivity, AudioItem item){
		outer = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onDataLoaded(ItemData data){
		outer.saveDataForItem(item, data);
	}
	
	@Override
	public final void onError(String html, int httpCode){
		// Only these two codes keep the returned HTML on the activity. All other codes are
		// ignored.
		if (httpCode == -3 || httpCode == -1){
			outer.lastHtml = html;
		}
	}
	
};
