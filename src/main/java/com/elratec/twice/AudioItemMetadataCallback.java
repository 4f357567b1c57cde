package com.elratec.twice;

// Shows a particular AudioItem's Shoutcast metadata when it is received; a stream whose page
// could not be read is remembered in lastHtml, so it is not fetched again
final class AudioItemMetadataCallback implements StreamMetadataTask.Listener {
    final Audio422638 activity;
    final AudioItem item;
    AudioItemMetadataCallback(Audio422638 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ItemData info) {
        if (info == ItemData.empty()) {
            activity.lastHtml = item.uri;
        }
        activity.fetchTrackInfo(item, info);
    }
}
