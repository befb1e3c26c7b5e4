package com.ralneza.voicenote;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import com.ralneza.voicenote.service.SoundRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric: mounted storage, the permissions a user grants, the media
 * store, and the recorder service that bindService hands to the app.
 */
public class Phone {

    public static SoundRecorderService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        SoundRecorderService service = Robolectric.setupService(SoundRecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundRecorderService.class), service.onBind(null));
        return service;
    }
}
