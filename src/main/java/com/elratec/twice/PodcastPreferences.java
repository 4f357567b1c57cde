package com.elratec.twice;

import android.content.Context;

/**
 * Podcast settings shared by the playlist screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("com.example.twice.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no StreamType
        // constant.
        return StreamType.valueOf(name);
    }
}
