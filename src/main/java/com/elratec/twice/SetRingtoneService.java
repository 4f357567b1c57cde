package com.elratec.twice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, registers it with the
 * media store and makes it the system's default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.example.twice.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type falls back to ringtone; copy also sends any type other than
        // alarm or notification to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.uri == null) {
                // Thrown so that a missing track leaves by the same ERROR broadcast as a failed
                // copy.
                throw new IOException("no track");
            }
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
            // At most one of the three flags is true, the one matching the type, and the copy is
            // never marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            try {
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } catch (RuntimeException e) {
                // no media store provider: the file itself becomes the default below
            }
            // The media store URI is preferred; when the insert threw or returned null, the plain
            // file URI is set instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.example.twice.extra.ERROR_MESSAGE",
                    "Unable to set " + (item != null ? item.title : "track") + ": " + e.getMessage());
        }
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder for the type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The file name is the URI's last path segment without any query, so .../a/b.mp3?x=1 gives
        // b.mp3; an existing file of that name is overwritten.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        File target = new File(dir, query >= 0 ? name.substring(0, query) : name);
        InputStream in;
        HttpURLConnection connection = null;
        // Assets are opened under the folder extra when one is given. http and https URIs read the
        // copy AudioCacheService has already downloaded, if any, and fetch otherwise. Anything
        // else is a local path, with a file: URI reduced to its path.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.uri.startsWith("http")) {
            File local = AudioCacheService.getDownloadedFile(item.uri);
            if (local != null) {
                in = new FileInputStream(local);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // A reply other than 200 aborts before the target file is opened, so no empty file
                // is left behind.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            }
        } else {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // Both streams close on every exit, and the finally then releases the HTTP connection
        // whether or not the copy succeeded.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }

    /** The MIME type that the file name's extension gives; MP3 for any other extension. */
    private static String mimeType(String name) {
        // Locale.US keeps the lower-casing independent of the device language: Tone.OGG gives
        // audio/ogg, ring.m4a gives audio/mpeg.
        String lower = name.toLowerCase(java.util.Locale.US);
        return lower.endsWith(".wav") ? "audio/wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
    }
}
