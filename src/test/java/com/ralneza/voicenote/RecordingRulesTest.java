/*
 * Checks the engine's and service's smaller rules: picking a free name, choosing extension and
 * folder by output format, counting time only while recording, saving the running job when a new
 * one starts, and deleting a recording with its row. It also checks how insertMediaRecord fills
 * the album, duration and title, and how it stores and clears pending tag times. Some tests reach
 * private fields with ReflectionHelpers to set up one rule without a full recording job.
 */
package com.ralneza.voicenote;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;

import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.service.SoundRecorderService;
import com.ralneza.voicenote.util.RecorderUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    /**
     * supportSelectEncoder is static and one test sets it, so resetting it after every test keeps
     * later tests on the flat folder layout.
     */
    @After
    public void resetEncoderFlag() {
        RecorderUtil.supportSelectEncoder = false;
    }

    @Test
    public void newNameSkipsNamesAlreadyTaken() throws Exception {
        Recorder r = new Recorder();
        Recorder.recordingDir().mkdirs();
        // With numbers 0 and 1 already taken as .aac files, the next recording gets number 2, both
        // as its name and as its .temp sample.
        new File(Recorder.recordingDir(), "Voice note 0.aac").createNewFile();
        new File(Recorder.recordingDir(), "Voice note 1.aac").createNewFile();
        r.click(R.id.recordButton);
        r.awaitState(1);
        assertEquals("Voice note 2", r.engine().sampleFileName);
        assertEquals("Voice note 2.temp", r.engine().getSampleFile().getName());
    }

    /** Renames a sample of the given output format and returns the file it became, or null. */
    private File rename(int format) throws Exception {
        // A bare engine built on the application, not taken from the service. Its storage folder
        // and output format are set by reflection, so only renameSampleFile is exercised.
        RecordingEngine engine = new RecordingEngine(RuntimeEnvironment.getApplication());
        String storage = RecorderUtil.getDefaultStoragePath(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(engine, "storageDir", storage);
        ReflectionHelpers.setField(engine, "outputFormat", format);
        new File(storage, "Recording").mkdirs();
        engine.sampleFile = new File(storage + "/Recording", "Note 3.temp");
        engine.sampleFile.createNewFile();
        boolean renamed = engine.renameSampleFile();
        // The returned flag must agree with whether the final file exists, so success always means
        // a real file.
        assertEquals(renamed, engine.getFinalFile() != null && engine.getFinalFile().exists());
        return renamed ? engine.getFinalFile() : null;
    }

    @Test
    public void sampleIsRenamedByOutputFormatAndFolder() throws Exception {
        File dir = Recorder.recordingDir();
        // Each call makes a fresh Note 3.temp. The ADTS rename still succeeds onto Note 3.aac, a
        // name the 3GPP call already used. MPEG_4 is not renamed, so the helper returns null.
        assertEquals(new File(dir, "Note 3.amr"), rename(MediaRecorder.OutputFormat.AMR_NB));
        assertEquals(new File(dir, "Note 3.aac"), rename(MediaRecorder.OutputFormat.THREE_GPP));
        assertEquals(new File(dir, "Note 3.aac"), rename(MediaRecorder.OutputFormat.AAC_ADTS));
        assertNull(rename(MediaRecorder.OutputFormat.MPEG_4));

        // With the flag on, AMR and 3GPP go into amr and aac subfolders, while ADTS stays in the
        // Recording folder.
        RecorderUtil.supportSelectEncoder = true;
        assertEquals(new File(dir, "amr/Note 3.amr"), rename(MediaRecorder.OutputFormat.AMR_NB));
        assertEquals(new File(dir, "aac/Note 3.aac"), rename(MediaRecorder.OutputFormat.THREE_GPP));
        assertEquals(new File(dir, "Note 3.aac"), rename(MediaRecorder.OutputFormat.AAC_ADTS));
    }

    @Test
    public void elapsedTimeCountsOnlyRecordingAcrossPause() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(4);
        r.click(R.id.recordButton);
        r.awaitState(4);
        // A real second passes while paused, yet the count stays at 4. Paused time is not counted.
        Thread.sleep(1100);
        assertEquals(4, r.engine().getElapsedSeconds());
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(2);
        assertEquals(6, r.engine().getElapsedSeconds());
        r.click(R.id.stopButton);
        r.awaitState(0);
        try (Cursor c = r.activity.getContentResolver().query(RecorderUtil.getAudioContentUri(),
                new String[]{"duration"}, null, null, null)) {
            c.moveToFirst();
            // The four and two recorded seconds are stored as 6000 ms.
            assertEquals(6000, c.getLong(0));
        }
    }

    @Test
    public void startingAgainSavesTheRecordingUnderWayAndRecordsAnew() throws Exception {
        Recorder r = new Recorder();
        r.click(R.id.recordButton);
        r.awaitState(1);
        r.record(2);
        // Calling startRecording while a job runs saves the current sample as Voice note 0.aac and
        // starts Voice note 1.temp.
        r.engine().startRecording(MediaRecorder.OutputFormat.THREE_GPP, ".temp", r.activity);
        r.awaitState(1);
        assertTrue(new File(Recorder.recordingDir(), "Voice note 0.aac").exists());
        assertEquals(new File(Recorder.recordingDir(), "Voice note 1.temp"), r.engine().getSampleFile());
        r.record(1);
        r.engine().stopRecording();
        r.awaitState(0);
        assertTrue(new File(Recorder.recordingDir(), "Voice note 1.aac").exists());
    }

    @Test
    public void adtsRecordingIsSavedBesideTheOthersAndDeletedWithItsRow() throws Exception {
        Recorder r = new Recorder();
        Recorder.recordingDir().mkdirs();
        new File(Recorder.recordingDir(), "Voice note 0.aac").createNewFile();
        // Voice note 0.aac already exists, so this ADTS job takes number 1 and stays beside it in
        // the Recording folder.
        r.engine().startRecording(MediaRecorder.OutputFormat.AAC_ADTS, ".temp", r.activity);
        r.awaitState(1);
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, shadowOf(r.engine().recorder).getOutputFormat());
        r.record(1);
        r.engine().stopRecording();
        r.awaitState(0);
        File saved = r.engine().getFinalFile();
        assertEquals(new File(Recorder.recordingDir(), "Voice note 1.aac"), saved);
        assertTrue(saved.exists());

        ContentValues row = new ContentValues();
        row.put("_data", saved.getAbsolutePath());
        row.put("_display_name", saved.getName());
        // Gives the saved file a media row, so the check after deleteRecording shows that both the
        // file and the row are gone.
        r.activity.getContentResolver().insert(RecorderUtil.getAudioContentUri(), row);
        r.engine().deleteRecording();
        assertFalse(saved.exists());
        try (Cursor c = r.activity.getContentResolver().query(RecorderUtil.getAudioContentUri(),
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    private ContentValues insertAndRead(SoundRecorderService service, File file, long seconds) {
        // Sets the engine's private durationSeconds directly, then reads back the three columns
        // insertMediaRecord filled for the new row.
        ReflectionHelpers.setField(service.getRecordingEngine(), "durationSeconds", seconds);
        Uri uri = service.insertMediaRecord(file);
        try (Cursor c = service.getContentResolver().query(uri, new String[]{"album", "duration", "title"},
                null, null, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("album", c.getString(0));
            values.put("duration", c.getLong(1));
            values.put("title", c.getString(2));
            return values;
        }
    }

    @Test
    public void mediaRowTakesAlbumFromPathAndLengthInMillis() throws Exception {
        SoundRecorderService service = Phone.setUp();
        File dir = new File(Recorder.recordingDir(), "aac");
        dir.mkdirs();
        // A file in the aac subfolder gets album aac, its 65 seconds are stored as 65000 ms, and
        // its title is the name without the extension.
        ContentValues aac = insertAndRead(service, new File(dir, "a.aac"), 65);
        assertEquals("aac", aac.getAsString("album"));
        assertEquals(65000L, (long) aac.getAsLong("duration"));
        assertEquals("a", aac.getAsString("title"));
        // b.amr lies directly in the Recording folder and still gets album amr, while c.3gpp gets
        // no album.
        assertEquals("amr", insertAndRead(service, new File(Recorder.recordingDir(), "b.amr"), 1).getAsString("album"));
        assertNull(insertAndRead(service, new File(Recorder.recordingDir(), "c.3gpp"), 1).getAsString("album"));
    }

    @Test
    public void tagBatchReplacesTheRecordingsTags() throws Exception {
        SoundRecorderService service = Phone.setUp();
        Recorder.recordingDir().mkdirs();
        File file = new File(Recorder.recordingDir(), "t.aac");
        file.createNewFile();
        ReflectionHelpers.setField(service.getRecordingEngine(), "finalFile", file);
        // The first batch holds 3, 0, 3 and 9. The second insert of the same file returns the same
        // uri with only 5 pending, and afterwards only that one tag row is left.
        service.addTagTime(3);
        service.addTagTime(0);
        service.addTagTime(3);
        service.addTagTime(9);
        Uri uri = service.insertMediaRecord(file);
        ReflectionHelpers.setField(service.getRecordingEngine(), "finalFile", file);
        service.addTagTime(5);
        assertEquals(uri, service.insertMediaRecord(file));

        try (Cursor c = service.getContentResolver().query(VoiceNoteContract.Tags.TAGS_URI,
                new String[]{"tag_time"}, "media_id = ?", new String[]{uri.getLastPathSegment()}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5, c.getLong(0));
        }
        // After an insert, the service's pending tag list is empty.
        assertTrue(service.getTagTimes().isEmpty());
        assertFalse(service.getTagTimes().contains(0L));
    }
}
