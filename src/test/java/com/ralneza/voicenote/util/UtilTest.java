/*
 * Exercises RecorderUtil's static helpers under Robolectric, each test first setting up the shadow
 * system service, preference file or file the helper reads and then asserting its result. The
 * cases cover time and date formatting, file-name and size helpers, storage volumes and free
 * space, call and SIM state, and the ringtone broadcast. They also cover the bind and unbind cycle
 * of the recorder service, whose connections RecorderUtil tracks per activity in
 * activityConnections.
 */
package com.ralneza.voicenote.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import com.ralneza.voicenote.service.SoundRecorderService;
import com.ralneza.voicenote.storage.VolumeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Robolectric's application for the current test, used as the Context for the helpers and
     * shadows below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void durationsAndDatesAreFormatted() {
        // Durations are in milliseconds and truncated to whole seconds: 3725999 ms is 3725 s, or 1
        // h 2 min 5 s. 360000000 ms is 100 h, so the hour field grows past two digits. 999 ms
        // rounds down to zero.
        assertEquals("01:02:05", RecorderUtil.formatDuration(3725999));
        assertEquals("100:00:00", RecorderUtil.formatDuration(360000000L));
        assertEquals("00:00:00", RecorderUtil.formatDuration(999));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 13);
        today.set(Calendar.MINUTE, 5);
        // formatDateTime takes seconds, hence the division by 1000; a time on the current day
        // gives only hours and minutes.
        assertEquals("13:05", RecorderUtil.formatDateTime(today.getTimeInMillis() / 1000));
        Calendar other = Calendar.getInstance();
        other.set(2020, Calendar.MARCH, 4, 7, 8);
        // Any other day gives year/month/day before the time, 16 characters in all.
        assertEquals("2020/03/04 07:08", RecorderUtil.formatDateTime(other.getTimeInMillis() / 1000));
        // The same day of the year but a year earlier must still use the long form, so the helper
        // has to compare the year and not only the day.
        other.set(Calendar.YEAR, today.get(Calendar.YEAR) - 1);
        other.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, RecorderUtil.formatDateTime(other.getTimeInMillis() / 1000).length());
    }

    @Test
    public void fileNamesExtensionsAndSizes() throws Exception {
        // getFileName keeps the text after the last slash, or the whole string when there is none,
        // and passes null through.
        assertEquals("c.amr", RecorderUtil.getFileName("a/b/c.amr"));
        assertEquals("c.amr", RecorderUtil.getFileName("c.amr"));
        assertNull(RecorderUtil.getFileName(null));
        // Only the last extension is stripped. A name whose only dot leads it, like .nomedia, is
        // kept whole, as is a name with no dot.
        assertEquals("c.tar", RecorderUtil.getFileNameWithoutExtension("a/c.tar.gz"));
        assertEquals(".nomedia", RecorderUtil.getFileNameWithoutExtension("a/.nomedia"));
        assertEquals("notes", RecorderUtil.getFileNameWithoutExtension("notes"));
        // A real file of 1234 bytes is written so getFileSize can be checked against it; a path
        // that does not exist must give 0.
        File file = File.createTempFile("size", ".aac");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1234]);
        }
        assertEquals(1234, RecorderUtil.getFileSize(file.getPath()));
        assertEquals(0, RecorderUtil.getFileSize(file.getPath() + ".missing"));
        assertEquals(Environment.getExternalStorageDirectory().toString(), RecorderUtil.getDefaultStoragePath(app));
    }

    @Test
    public void externalVolumesAreTheMountedOnes() {
        // Two volumes are registered: a removable, mounted SD card and an unmounted USB one. Only
        // the mounted one must come back, with its path and description carried into VolumeInfo.
        StorageManager storage = app.getSystemService(StorageManager.class);
        File card = new File(app.getFilesDir(), "card");
        File usb = new File(app.getFilesDir(), "usb");
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", usb, "USB",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_UNMOUNTED).build());

        ArrayList<VolumeInfo> volumes = RecorderUtil.getExternalVolumes(app);
        assertEquals(1, volumes.size());
        assertEquals(card.getPath(), volumes.get(0).getPath());
        assertEquals("SD card", volumes.get(0).getDescription());
    }

    @Test
    public void preferenceFlags() {
        // With no stored preference, the notice flag defaults to true and the sort flag to 0.
        assertTrue(RecorderUtil.getPermissionNoticeFlag(app));
        RecorderUtil.setPermissionNoticeFlag(app, false);
        assertFalse(RecorderUtil.getPermissionNoticeFlag(app));
        assertEquals(0, RecorderUtil.getSortFlag(app));
        // Writing sort_flag straight into SettingPrefsFile shows that getSortFlag reads that file
        // and key. commit writes synchronously, so the next read sees 2.
        app.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE).edit().putInt("sort_flag", 2).commit();
        assertEquals(2, RecorderUtil.getSortFlag(app));
    }

    @Test
    public void spaceCallsAndSims() {
        String path = RecorderUtil.getDefaultStoragePath(app);
        // 5 MiB is 1280 blocks of 4 KiB
        ShadowStatFs.registerStats(path, 100000, 1279, 1279);
        // One block short of 5 MiB is not enough, so the threshold is inclusive: exactly 1280
        // available blocks passes.
        assertFalse(RecorderUtil.hasEnoughSpace(app));
        ShadowStatFs.registerStats(path, 100000, 1280, 1280);
        assertTrue(RecorderUtil.hasEnoughSpace(app));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Only MODE_IN_CALL counts as a call; MODE_IN_COMMUNICATION, the mode for VoIP calls, does
        // not.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(RecorderUtil.isInCall(app));
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(RecorderUtil.isInCall(app));

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // One phone slot gives false and two give true.
        shadowOf(phone).setPhoneCount(1);
        assertFalse(RecorderUtil.hasMultiSim(app));
        shadowOf(phone).setPhoneCount(2);
        assertTrue(RecorderUtil.hasMultiSim(app));
    }

    @Test
    public void callRingtoneIsBroadcastAndNeedsContextAndUri() {
        Uri uri = Uri.parse("content://media/external/audio/media/4");
        RecorderUtil.setCallRingtone(app, uri);
        // The helper sends a broadcast instead of setting the ringtone itself. The first recorded
        // broadcast carries the action and the URI as a string extra.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("AP_SET_CALL_RINGTONE", sent.getAction());
        assertEquals(uri.toString(), sent.getStringExtra("callringUri"));
        // Masking with 0x01000000 checks only that this bit is set, whatever other flags the
        // intent carries.
        assertEquals(0x01000000, sent.getFlags() & 0x01000000);
        try {
            // Neither argument may be null: a null URI or a null context throws
            // NullPointerException.
            RecorderUtil.setCallRingtone(app, null);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            RecorderUtil.setCallRingtone(null, uri);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void recorderServiceIsStartedBoundAndUnbound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IBinder binder = new Binder();
        ComponentName service = new ComponentName(app, SoundRecorderService.class);
        // The shadow application hands this binder to any bind for SoundRecorderService, without
        // running the service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        // A one-element array lets the anonymous callback store the binder it receives.
        final IBinder[] connected = new IBinder[1];
        ServiceConnection callback = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                connected[0] = b;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        assertTrue(RecorderUtil.bindRecorderService(activity, callback));
        // Robolectric delivers onServiceConnected through the main looper, so the looper must be
        // idled before the binder is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Binding also starts the service, which is recorded as the next started service intent.
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(binder, connected[0]);

        // Unbinding records one unbound connection and removes the activity from
        // activityConnections.
        RecorderUtil.unbindRecorderService(activity);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(RecorderUtil.activityConnections.containsKey(activity));
        // A second unbind for the same activity must unbind nothing more, so the count stays at 1.
        RecorderUtil.unbindRecorderService(activity);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
