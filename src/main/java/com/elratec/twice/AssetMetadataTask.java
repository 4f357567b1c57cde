/*
 * A TagTask whose source is an AssetFileDescriptor: it passes the descriptor's file, start offset
 * and length to the MediaMetadataRetriever, then closes it.
 */
package com.elratec.twice;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor. */
final class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    /** The descriptor may be closed as soon as the retriever has it. */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            // Closing sits in finally, so the descriptor is released even when setDataSource
            // throws; a failed close is ignored.
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
