package com.ralneza.voicenote;

import android.os.Looper;

import com.ralneza.voicenote.service.SoundRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app started as Launch starts it, and the microphone's part of a recording.
 */
class Recorder {
    final SoundRecorderService service;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Recorder() {
        service = Phone.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    RecordingEngine engine() {
        return service.getRecordingEngine();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the engine's worker threads to finish, then runs what they posted. */
    void awaitState(int state) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("ThreadName:")) {
                t.join(5000);
            }
        }
        idle();
        assertEquals(state, engine().getState());
    }

    /** Records for the given seconds: the microphone's bytes and the time passed. */
    void record(int seconds) throws IOException {
        try (FileOutputStream out = new FileOutputStream(engine().getSampleFile(), true)) {
            out.write(new byte[1024 * seconds]);
        }
        engine().startTime -= seconds * 1000L;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File recordingDir() {
        return new File(com.ralneza.voicenote.util.RecorderUtil.getDefaultStoragePath(
                org.robolectric.RuntimeEnvironment.getApplication()), "Recording");
    }
}
