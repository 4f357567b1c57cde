package com.elratec.twice;

// Updates a particular AudioItem with Shoutcast metadata when it is received
final class AudioItemMetadataCallback implements ShoutcastClient.Callback {
    final Audio422638 activity;
    final AudioItem item;
    AudioItemMetadataCallback(Audio422638 actv, AudioItem aItem) {
        activity = actv;
        item = aItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio422638.applyShoutcastInfo(activity, item, info);
    }

    @Override
    public final void onError(String fieldName, int statusCode) {
        // Only status codes -3 and -1 record the failing field name; all other codes are ignored.
        switch (statusCode){
            case -3:
            case -1:
                activity.metadataErrorField = fieldName;
                break;
        }
    }
}
