package com.ralneza.voicenote;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ralneza.voicenote.adapter.RecordPagerAdapter;
import com.ralneza.voicenote.fragment.RecordListFragment;
import com.ralneza.voicenote.util.RecorderUtil;

import com.ralneza.voicenote.service.SoundRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app started as Launch starts it, and the microphone's part of a recording.
 */
public class Recorder {
    public final SoundRecorderService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /**
     * The service is set up before the activity starts; idle then runs what starting posted.
     */
    public Recorder() {
        service = Phone.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    public RecordingEngine engine() {
        return service.getRecordingEngine();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the engine's worker threads to finish, then runs what they posted. */
    void awaitState(int state) throws InterruptedException {
        // Joins every thread whose name starts with ThreadName:, up to 5 s each, so the state is
        // read after their work and posts are done; a thread still running after 5 s is left, and
        // the state check may then fail.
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
        // Append mode, so each call adds to the sample instead of replacing what earlier calls
        // wrote.
        try (FileOutputStream out = new FileOutputStream(engine().getSampleFile(), true)) {
            // 1024 zero bytes per second: record(3) writes 3072 bytes.
            out.write(new byte[1024 * seconds]);
        }
        // Moving startTime back by the same seconds makes the engine's clock read that much more
        // without the test waiting.
        engine().startTime -= seconds * 1000L;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File recordingDir() {
        return folder("Recording");
    }

    public static File folder(String name) {
        return new File(RecorderUtil.getDefaultStoragePath(
                org.robolectric.RuntimeEnvironment.getApplication()), name);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void until(BooleanSupplier condition) {
        // Gives up after about 500 rounds of 20 ms, roughly 10 s.
        for (long i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) fail("condition not met");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The paths that File.delete or File.deleteOnExit was asked for while the action ran. */
    public static List<String> deletesDuring(Runnable action) {
        // Deletes may be checked on other threads, so the list must take concurrent adds.
        List<String> paths = new CopyOnWriteArrayList<>();
        // checkPermission allows everything, so this manager can be installed and later removed;
        // only checkDelete records anything.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkDelete(String file) {
                paths.add(file);
            }
        });
        try {
            action.run();
        } finally {
            // Removed in finally so a failing action does not leave it in place for later tests.
            System.setSecurityManager(null);
        }
        return paths;
    }

    /** Puts a recording in the media store with a file of the given size behind it. */
    public static Uri add(String folder, String name, long dateAdded, long duration, int bytes) throws IOException {
        File dir = folder(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // The name must contain a dot, or substring(0, -1) throws; the title is the name up to its
        // last dot, so Talk.aac gives Talk.
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("_display_name", name);
        values.put("date_added", dateAdded);
        values.put("duration", duration);
        values.put("mime_type", "audio/3gpp");
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(RecorderUtil.getAudioContentUri(), values);
    }

    public RecordPagerAdapter pages() {
        return (RecordPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /** Opens the list tab and waits for the given number of rows. */
    public RecordListFragment showList(int rows) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Rows load in the background, so the count is polled; a wrong count fails after about 10
        // s.
        until(() -> pages().getRecordCount() == rows);
        // The list is page 1 of the adapter, the same index setCurrentItem opened.
        return (RecordListFragment) pages().getFragment(1);
    }
}
