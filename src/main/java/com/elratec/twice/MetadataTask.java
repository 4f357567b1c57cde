package com.elratec.twice;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: an AsyncTask the screens keep so that they can cancel it.
 * Results reach the listener on the main thread (onPostExecute); a cancelled task calls nothing.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Tags of an asset or remote file; a missing tag is null. */
    interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year of the retriever's data source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
