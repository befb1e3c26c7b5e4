/*
 * Checks two PlayActivity rules under Robolectric: how computePeakDb turns raw bytes into a
 * decibel peak, and how touching the playback voice line seeks. The seek test stores a media row
 * with Recorder.add, gives the shadow player a longer length than the intent's file_duration
 * extra, and reads the line's private fields by reflection.
 */
package com.ralneza.voicenote;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

    /**
     * The ints let bytes above 127 be written in hex, and the cast wraps them into Java's signed
     * byte range. computePeakDb is private, so it is called by reflection on a PlayActivity made
     * with new, with no lifecycle run.
     */
    private static double peakDb(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return ReflectionHelpers.callInstanceMethod(new PlayActivity(), "computePeakDb",
                ClassParameter.from(byte[].class, data));
    }

    @Test
    public void peakDbTakesTheLargestLittleEndianSample() {
        assertEquals(20.0, peakDb(0xE8, 0x03), 1e-9);
        // Adding a second, larger pair raises the result from 20 to 40, so the largest sample sets
        // the peak.
        assertEquals(40.0, peakDb(0xE8, 0x03, 0x10, 0x27, 0x18, 0xFC), 1e-9);
        // A lone trailing byte leaves the result as it was for the two bytes before it, so an
        // unpaired byte is not read as a sample.
        assertEquals(20.0, peakDb(0xE8, 0x03, 0x7F), 1e-9);
        assertEquals(0.0, peakDb(0x18, 0xFC), 1e-9);
        assertEquals(0.0, peakDb(0x01, 0x00), 1e-9);
    }

    @Test
    public void seekScalesByIntentLengthAndExactEndFinishes() throws Exception {
        Phone.setUp();
        Uri uri = Recorder.add("Recording", "Talk.aac", 1, 8000, 100);
        // The player reports a longer file; the intent's length wins.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(9000, 0));
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent().setDataAndType(uri, "audio/3gpp").putExtra("file_duration", 8000L)).setup().get();
        Recorder.idle();
        View line = activity.findViewById(R.id.playvoicLine);

        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, line.getWidth() / 4f, 1, 0));
        // The press alone sets the progress to 0.25, before any release.
        assertEquals(0.25f, (float) ReflectionHelpers.getField(line, "circleProgress"), 0.001f);
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, line.getWidth() / 4f, 1, 0));
        // Advancing the clock 100 ms runs what the release posted: 0.25 of the intent's 8000 ms is
        // 2000 ms, shown as 00:00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:00:02", ReflectionHelpers.getField(line, "timeText"));

        // A press at the full width, with no release, reaches the end. The time shows the intent's
        // 8 seconds, the progress is exactly 1 and the media player field is null.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, line.getWidth(), 1, 0));
        assertEquals("00:00:08", ReflectionHelpers.getField(line, "timeText"));
        assertEquals(1f, (float) ReflectionHelpers.getField(line, "circleProgress"), 0);
        assertNull(ReflectionHelpers.getField(activity, "mediaPlayer"));
    }
}
