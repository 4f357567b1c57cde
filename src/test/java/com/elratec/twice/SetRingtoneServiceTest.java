/*
 * Runs SetRingtoneService on one asset track, track1.wav from the given audio folder. It checks
 * the broadcast the service sends, the copy it leaves in the public Ringtones or Alarms directory
 * and the default sound that RingtoneManager reports afterwards. setAs performs the whole run for
 * one ringtone type and returns the broadcasts as "action message" strings. defaultPath turns the
 * default URI into something that can be compared with a file's path.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService copies an asset track to the public folder and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.example.twice.SetRingtoneService.";

    /**
     * The receiver records each action together with its ERROR_MESSAGE extra, so a success shows
     * up as the RINGTONE_SET action followed by "null".
     */
    private List<String> setAs(int type) {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction() + " " + intent.getStringExtra("com.example.twice.extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("track1.wav", "Song", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio422638/playlist_852132_756127_422638");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy and the setting are done before it
        // returns; the main looper is then idled so that LocalBroadcastManager delivers the
        // result.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    private static String defaultPath(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // A file URI is compared by its path and any other URI by its whole string, so the check
        // holds for either form.
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    @Test
    public void assetBecomesTheDefaultRingtone() {
        List<String> actions = setAs(RingtoneManager.TYPE_RINGTONE);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        // Exactly one broadcast, RINGTONE_SET with no error message, is expected, and the copy
        // must not be empty.
        assertEquals("[" + P + "RINGTONE_SET null]", actions.toString());
        assertTrue(copy.length() > 0);
        assertEquals(copy.getAbsolutePath(), defaultPath(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void alarmTypeSetsTheAlarm() {
        setAs(RingtoneManager.TYPE_ALARM);
        // The alarm type copies the track into the public Alarms directory instead of Ringtones.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
        assertEquals(copy.getAbsolutePath(), defaultPath(RingtoneManager.TYPE_ALARM));
    }
}
