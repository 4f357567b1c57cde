/*
 * Declares the base of the background tag lookups and TagTask, which runs MediaMetadataRetriever
 * off the main thread and hands four tags to a listener on the main thread. Subclasses only choose
 * how to point the retriever at their kind of source.
 */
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

    /**
     * Reads title, artist, album and year through MediaMetadataRetriever from the source that a
     * subclass hands it; an unreadable source gives no tags.
     */
    abstract static class TagTask<P> extends MetadataTask<P, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /**
         * Points the retriever at the source; any IOException or RuntimeException thrown here
         * yields four null tags.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @SafeVarargs
        @Override
        protected final String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is used; with none, the index error is caught and all tags
                // are null.
                setDataSource(retriever, sources[0]);
                return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                };
            } catch (IOException | RuntimeException e) {
                return new String[4]; // unreadable: no tags
            } finally {
                try {
                    // Release is always attempted, and its failures are swallowed so they cannot
                    // replace the result already chosen.
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            // Array positions 0 to 3 hold title, artist, album and year, in the order
            // doInBackground fills them.
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
