package com.elratec.twice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's Shoutcast statistics from the /7.html page of its server. */
final class StreamMetadataTask extends MetadataTask<String, ItemData> {

    interface Listener {
        void onMetadataLoaded(ItemData data);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** A page that cannot be read gives ItemData.empty(). */
    @Override
    protected ItemData doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // The page sits at the root of the stream's server: scheme://host:port/7.html.
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers serve the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ItemData.empty();
            }
            return ItemData.parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return ItemData.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ItemData data) {
        listener.onMetadataLoaded(data);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The cap is checked before each read, so the text can exceed MAX_PAGE_BYTES by up to
            // one buffer less a byte: at most 16384 + 4095 = 20479 bytes.
            for (int n; out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
