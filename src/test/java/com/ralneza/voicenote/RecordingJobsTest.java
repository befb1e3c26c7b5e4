/*
 * Drives whole recording jobs through MainActivity's buttons, the service's broadcasts, audio
 * focus and notification actions, then checks what each job leaves behind. Those traces are the
 * saved file and the temporary sample, the media store row, the tag rows, the rename screen, the
 * notification and the toast. Each test builds a Recorder, which starts the service and activity,
 * and waits between steps with awaitState. That helper joins the engine's worker threads and runs
 * the main looper before comparing the engine's state number. The LoudMicrophone shadow gives
 * every recorder a fixed amplitude, so level-driven views react.
 */
package com.ralneza.voicenote;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.RecorderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobsTest.LoudMicrophone.class)
public class RecordingJobsTest {

    /** A microphone that hears something. */
    @Implements(MediaRecorder.class)
    public static class LoudMicrophone extends ShadowMediaRecorder {
        /**
         * Every call returns 1000, so the wave view sees the same level on each poll.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return 1000;
        }
    }

    /**
     * Returns every row of the app's audio table. Callers close the cursor.
     */
    private static Cursor media(Context context) {
        return context.getContentResolver().query(RecorderUtil.getAudioContentUri(), null, null, null, null);
    }

    private static int drawableOf(View view) {
        // Returns the resource id the view's background drawable was inflated from, which is how
        // the button's play or pause look is checked.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String timer(Recorder r) {
        // Reads the recording voice line's private timeText field, the time it is drawing.
        return ReflectionHelpers.getField(r.activity.findViewById(R.id.voiceLine_record), "timeText");
    }

    @Test
    public void recordPauseResumeStopSavesAndOpensRename() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        File sample = r.engine().getSampleFile();
        assertEquals(new File(Recorder.recordingDir(), "Voice note 0.temp"), sample);
        assertEquals(R.drawable.pause_btn, drawableOf(r.activity.findViewById(R.id.recordButton)));
        // record(2) writes two seconds' worth of bytes and moves startTime back 2000 ms, so the
        // pause that follows sees two seconds recorded.
        r.record(2);
        r.click(R.id.recordButton);
        r.awaitState(4);
        assertEquals("00:00:02", timer(r));
        assertEquals(R.drawable.start_btn, drawableOf(r.activity.findViewById(R.id.recordButton)));
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(1);
        // Two seconds before the pause plus one after it give the 3000 ms duration asserted below.
        r.click(R.id.stopButton);
        r.awaitState(0);

        File saved = new File(Recorder.recordingDir(), "Voice note 0.aac");
        assertTrue(saved.exists());
        // After the stop, the .temp sample is gone and only the .aac file remains.
        assertFalse(sample.exists());
        try (Cursor c = media(r.activity)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(saved.getAbsolutePath(), c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
            assertEquals("Voice note 0", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            assertEquals(3000, c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            assertEquals("audio/3gpp", c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
        }
        // A saved recording opens the rename screen with the final file's name and path as extras.
        Intent rename = shadowOf(r.activity.getApplication()).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(saved.getName(), rename.getStringExtra("fileName"));
        assertEquals(saved.getPath(), rename.getStringExtra("filePath"));
    }

    @Test
    public void stopWithNothingRecordedLeavesNoFileAndNoRow() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        File sample = r.engine().getSampleFile();
        // No bytes were written and no time passed, so the stop keeps nothing and opens nothing.
        r.click(R.id.stopButton);
        r.awaitState(0);

        assertFalse(sample.exists());
        try (Cursor c = media(r.activity)) {
            assertEquals(0, c.getCount());
        }
        assertNull(shadowOf(r.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedSaveKeepsTheRecordingAndOpensNoRename() throws Exception {
        Recorder r = new Recorder();
        // The first query makes the provider create its database, so the audio table exists for
        // the trigger.
        media(r.activity).close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                r.activity.getDatabasePath("media_stand_in.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // From here on, every insert into the audio table fails. This makes the save at the
            // end of the job fail.
            db.execSQL("CREATE TRIGGER full BEFORE INSERT ON audio BEGIN SELECT RAISE(FAIL, 'full'); END");
        }
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(1);
        r.click(R.id.stopButton);
        r.awaitState(0);

        // The file on disk survives the failed insert, no rename screen opens, and the record
        // button is back to its start look and enabled.
        assertTrue(new File(Recorder.recordingDir(), "Voice note 0.aac").exists());
        assertNull(shadowOf(r.activity.getApplication()).getNextStartedActivity());
        assertEquals(R.drawable.start_btn, drawableOf(r.activity.findViewById(R.id.recordButton)));
        assertTrue(r.activity.findViewById(R.id.recordButton).isEnabled());
    }

    @Test
    public void tagsAreListedDeletedUndoneAndSaved() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        // Four tag clicks, at 0, 2, 2 and 65 seconds, end as two entries. The count and saved rows
        // below show that the tag at 0 and the repeat at 2 are not kept.
        r.click(R.id.tagButton);
        r.record(2);
        r.click(R.id.tagButton);
        r.click(R.id.tagButton);
        r.record(63);
        r.click(R.id.tagButton);

        ListView tags = (ListView) r.activity.findViewById(R.id.tagList);
        assertEquals(2, tags.getAdapter().getCount());
        // Position 0 holds the newest tag: index 2 at 65 seconds, shown as 00:01:05.
        View newest = tags.getAdapter().getView(0, null, tags);
        assertEquals("2", ((TextView) newest.findViewById(R.id.index)).getText().toString());
        assertEquals("00:01:05", ((TextView) newest.findViewById(R.id.time)).getText().toString());
        newest.findViewById(R.id.delete).performClick();
        assertEquals(1, tags.getAdapter().getCount());
        // Runs the main looper so the snackbar the delete showed is in the view tree before its
        // undo action is clicked.
        Recorder.idle();
        r.activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(2, tags.getAdapter().getCount());

        r.click(R.id.stopButton);
        r.awaitState(0);
        long id;
        try (Cursor c = media(r.activity)) {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }
        // Tags are stored against the media row's _id and come back in time order, 2 then 65, so
        // the undone tag was saved too.
        try (Cursor c = r.activity.getContentResolver().query(VoiceNoteContract.Tags.TAGS_URI,
                new String[]{"tag_time"}, "media_id = ?", new String[]{String.valueOf(id)}, "tag_time")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getLong(0));
            c.moveToNext();
            assertEquals(65, c.getLong(0));
        }
    }

    @Test
    public void interruptedRecordingIsSavedWithoutRename() throws Exception {
        Recorder r = new Recorder();
        final AudioManager audio = (AudioManager) r.activity.getSystemService(Context.AUDIO_SERVICE);
        List<Runnable> interrupts = new ArrayList<>();
        // Each entry stops the running job a different way: 800 is MediaRecorder's max-duration
        // info code, then a shutdown broadcast, the app's force-stop broadcast, a transient focus
        // loss, a full focus loss with a ringing phone, and ten minutes of recorded time followed
        // by a one-second tick.
        interrupts.add(() -> r.engine().onInfo(null, 800, 0));
        interrupts.add(() -> r.activity.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN)));
        interrupts.add(() -> r.activity.sendBroadcast(new Intent("FORCE_STOP_RECORDING")));
        interrupts.add(() -> shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        interrupts.add(() -> {
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            r.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        });
        interrupts.add(() -> {
            // Moving startTime back 600000 ms makes the engine count ten extra minutes. The
            // one-second idle lets the timed work see that.
            r.engine().startTime -= 600_000L;
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        });

        int saved = 0;
        // All six rounds use the same Recorder, so rows accumulate. The count is checked against
        // the running total of saves.
        for (Runnable interrupt : interrupts) {
            r.click(R.id.recordButton);
            r.awaitState(1);
            r.record(1);
            interrupt.run();
            Recorder.idle();
            r.awaitState(0);
            saved++;
            try (Cursor c = media(r.activity)) {
                assertEquals(saved, c.getCount());
            }
            // Notification id 101 and the latest toast both carry the save text. No rename screen
            // follows an interrupted save.
            Notification notice = shadowOf(r.service.getSystemService(android.app.NotificationManager.class))
                    .getNotification(101);
            assertEquals(r.activity.getString(R.string.fih_voicenote_status_save), notice.tickerText);
            assertEquals(r.activity.getString(R.string.fih_voicenote_status_save), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(r.activity.getApplication()).getNextStartedActivity());
            // Clears the toast so the next round cannot pass on this round's message.
            ShadowToast.reset();
        }
    }

    @Test
    public void notificationShowsTimeAndActionsThatReachMainScreen() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(5);
        // One second of looper time lets the foreground notification refresh with the five seconds
        // that record(5) added.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Notification recording = shadowOf(r.service).getLastForegroundNotification();
        assertEquals("00:00:05", recording.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(r.activity.getString(R.string.fih_voicenote_status_recording),
                recording.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, recording.actions.length);

        // The notification's action intents are delivered to MainActivity through newIntent. The
        // first one pauses the job.
        Intent pause = shadowOf(recording.actions[0].actionIntent).getSavedIntent();
        r.controller.newIntent(pause);
        r.awaitState(4);
        Notification paused = shadowOf(r.service).getLastForegroundNotification();
        assertEquals(r.activity.getString(R.string.fih_voicenote_status_paused),
                paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While paused, the first action carries the recording_new_name label and resumes the job,
        // and the second action stops and saves it.
        assertEquals(r.activity.getString(R.string.recording_new_name), paused.actions[0].title.toString());

        r.controller.newIntent(shadowOf(paused.actions[0].actionIntent).getSavedIntent());
        r.awaitState(1);
        r.controller.newIntent(shadowOf(paused.actions[1].actionIntent).getSavedIntent());
        r.awaitState(0);
        assertTrue(new File(Recorder.recordingDir(), "Voice note 0.aac").exists());
    }

    @Test
    public void levelReachesVoiceLineWhileRecording() throws Exception {
        Recorder r = new Recorder();
        View voiceLine = r.activity.findViewById(R.id.voiceLine_record);
        r.click(R.id.recordButton);
        r.awaitState(1);
        // 200 ms of looper time lets the level polling reach the voice line before its fields are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue((Boolean) ReflectionHelpers.getField(voiceLine, "active"));
        // 1000 is 20 dB, which takes two steps off the wave's density of 6
        assertEquals(4, (int) (Integer) ReflectionHelpers.getField(voiceLine, "sampleDensity"));

        r.record(1);
        r.click(R.id.stopButton);
        r.awaitState(0);
        // Stopping the job turns the voice line off.
        assertFalse((Boolean) ReflectionHelpers.getField(voiceLine, "active"));
    }
}
