/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand records
 * cancel requests at once on the main thread, in a set of URIs that the worker checks before
 * connecting and after every read. Every broadcast copies the request's extras, so receivers can
 * match DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR to their request. A cancel intent
 * also joins the queue, and reports CANCELLED by itself only when no download consumed it.
 */
package com.elratec.twice;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts carrying the request's extras. The file is written under a
 * temporary name and renamed when complete, so a cancelled or failed
 * download leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; its FROM_URI extra names the download to stop.
     */
    static final String ACTION_CANCEL = "com.example.twice.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.twice.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.twice.extra.";

    /** URIs whose cancel has not been taken up yet by their download. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelled.add(uri);
        }
        // The cancel intent still goes to the worker queue, where onHandleIntent settles a cancel
        // that no download took up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // No download took the cancel up: report it so a stale QUEUED status settles.
            if (uri != null && cancelled.remove(uri))
                broadcast(intent, "CANCELLED");
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing URI or an empty target path is reported as ERROR before any connection is
        // made.
        if (uri == null || toPath == null || toPath.length() == 0) {
            error(intent, "Nothing to download");
            return;
        }
        if (cancelled.remove(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Written as TO_PATH plus .part and renamed only after the last byte, so TO_PATH never
        // holds a partial file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx, e.g. 404 or 500, becomes an ERROR carrying the code and the
            // URI.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error(intent, "Unacceptable content type " + type + ": " + uri);
                return;
            }
            // getContentLength gives -1 when the length is unknown; that becomes 0, so receivers
            // see TOTAL_BYTES 0 for an unknown size.
            long total = Math.max(connection.getContentLength(), 0);
            File dir = part.getParentFile();
            if (dir != null)
                dir.mkdirs();
            broadcast(intent, "DOWNLOADING");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel stops the download within one 16 KB
                    // buffer; the chunk in hand is not written.
                    if (cancelled.remove(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 16 KB reads this reports every fourth chunk, at 65536 and 131072
                    // bytes and so on, carrying the running count and the total.
                    if (bytes - lastReport >= 65536) { // a report per 64 KB
                        lastReport = bytes;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // A cancel that came after the last read is caught here too; the partial file is
            // deleted before CANCELLED is sent.
            if (stopped || cancelled.remove(uri)) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            File file = new File(toPath);
            // Any older file at TO_PATH is deleted before the rename; if the rename fails, the
            // part file is removed and ERROR is sent.
            file.delete();
            if (part.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                error(intent, "Cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** True when the base type (before any ";") is listed; "type/*" entries match a whole type. */
    private static boolean isUnacceptable(String contentType, List<String> types) {
        if (contentType == null || types == null)
            return false;
        String base = contentType.split(";")[0].trim().toLowerCase();
        for (String type : types) {
            String t = type.toLowerCase();
            if (t.equals(base) || (t.endsWith("/*") && base.startsWith(t.substring(0, t.length() - 1))))
                return true;
        }
        return false;
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so every broadcast carries FROM_URI, TO_PATH and any
        // extras the caller added.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        send(broadcastIntent(request, name));
    }

    private void error(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
