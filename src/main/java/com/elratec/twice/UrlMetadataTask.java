/*
 * Overrides TagTask's setDataSource so the MediaMetadataRetriever reads from a URL string. The
 * listener goes straight to the TagTask constructor.
 */
package com.elratec.twice;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
final class UrlMetadataTask extends MetadataTask.TagTask<String> {

    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The single-string overload takes a file path; the overload with a header map accepts a
        // network URL, here with no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
