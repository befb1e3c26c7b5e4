/*
 * Tests the rename screen that follows a finished recording, using Robolectric. Each test records,
 * stops, starts RenameActivity with the intent the app launched, and then acts on the latest
 * dialog. The tests cover a valid save, in which both the file and its media row are renamed and
 * the controls come back, and a table of rejected names with the toast each must show. They also
 * cover the cancel path, whose confirmation either returns to the rename dialog or deletes the
 * recording. The shared recorder and rename fields are set only by recordAndOpenRename, so each
 * test must call it first.
 */
package com.ralneza.voicenote;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.ralneza.voicenote.util.RecorderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenameJobTest {

    /**
     * Set by recordAndOpenRename and read afterwards for the application, recording directory and
     * looper helpers.
     */
    private Recorder recorder;
    /**
     * The rename activity under test; media() uses its content resolver, and the tests check its
     * buttons and finishing state.
     */
    private RenameActivity rename;

    /** Records two seconds, stops, and opens the rename screen the service asks for. */
    private AlertDialog recordAndOpenRename() throws Exception {
        recorder = new Recorder();
        recorder.click(R.id.recordButton);
        recorder.awaitState(1);
        recorder.record(2);
        recorder.click(R.id.stopButton);
        recorder.awaitState(0);
        // The launch is read from the application's shadow, because that is the queue the launched
        // rename intent lands in here.
        Intent intent = shadowOf(recorder.activity.getApplication()).getNextStartedActivity();
        rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        // Lets queued work run before the dialog is fetched, so the dialog shown during setup is
        // the latest one.
        Recorder.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Column 0 is the file path and column 1 is the title; the caller must close the cursor.
     */
    private Cursor media() {
        return rename.getContentResolver().query(RecorderUtil.getAudioContentUri(),
                new String[]{"_data", "title"}, null, null, null);
    }

    /**
     * Types the name and presses the positive button, then lets the save's follow-up work finish
     * before callers assert on files, rows or toasts.
     */
    private void save(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.recordName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.idle();
    }

    @Test
    public void saveRenamesFileAndRow() throws Exception {
        AlertDialog dialog = recordAndOpenRename();
        assertTrue(dialog.isShowing());
        // The dialog opens with a default name, and the record and stop buttons stay disabled
        // while it is up.
        assertEquals("Voice note 0", ((EditText) dialog.findViewById(R.id.recordName)).getText().toString());
        assertFalse(rename.findViewById(R.id.recordButton).isEnabled());
        assertFalse(rename.findViewById(R.id.stopButton).isEnabled());

        File renamed = new File(Recorder.recordingDir(), "Meeting.aac");
        // The paths deleted during the save must not include the target path, and the renamed file
        // must then exist under the new name.
        assertFalse(Recorder.deletesDuring(() -> save(dialog, "Meeting")).contains(renamed.getAbsolutePath()));
        assertTrue(renamed.exists());
        try (Cursor c = media()) {
            c.moveToFirst();
            assertEquals(renamed.getAbsolutePath(), c.getString(0));
            assertEquals("Meeting", c.getString(1));
        }
        assertFalse(dialog.isShowing());
        // Saving closes the dialog but keeps the activity open and enables the recording controls
        // again.
        assertFalse(rename.isFinishing());
        assertTrue(rename.findViewById(R.id.recordButton).isEnabled());
        assertTrue(rename.findViewById(R.id.stopButton).isEnabled());
    }

    @Test
    public void badNamesGiveTheirMessageAndRenameNothing() throws Exception {
        AlertDialog dialog = recordAndOpenRename();
        File recording = new File(Recorder.recordingDir(), "Voice note 0.aac");
        // A file that already exists, so the name "Taken" must be refused as a duplicate.
        new File(Recorder.recordingDir(), "Taken.aac").createNewFile();
        // Each row pairs an input with the toast it must raise; null means no toast. The
        // recording's own current name is accepted here.
        String[][] cases = {
                {"", rename.getString(R.string.fih_voicenote_notify_filename_nonull_txt)},
                {"  ", rename.getString(R.string.fih_voicenote_notify_filename_nonull_txt)},
                {"a/b", rename.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {" a", rename.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {".a", rename.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {"Taken", rename.getString(R.string.fih_voicenote_notify_filename_exist_txt)},
                {"Voice note 0", null},
        };
        for (String[] c : cases) {
            // The toast is reset and the dialog shown again before each case, because a save can
            // dismiss the dialog and an earlier toast would otherwise still be the latest.
            ShadowToast.reset();
            dialog.show();
            save(dialog, c[0]);
            // The input is used as the assertion message, so a failure names its case; the
            // original file must survive every case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(recording.exists());
        }
    }

    @Test
    public void cancelAsksToDeleteAndCancelBringsRenameBack() throws Exception {
        AlertDialog dialog = recordAndOpenRename();
        // Cancelling does not delete anything yet: it swaps the rename dialog for a confirmation
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Recorder.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(dialog.isShowing());
        // Declining the confirmation brings the rename dialog back, with recording still disabled.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Recorder.idle();
        assertTrue(dialog.isShowing());
        assertFalse(rename.findViewById(R.id.recordButton).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Recorder.idle();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the file and its media row, closes the confirmation and leaves the
        // activity running.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.idle();

        assertFalse(new File(Recorder.recordingDir(), "Voice note 0.aac").exists());
        try (Cursor c = media()) {
            assertEquals(0, c.getCount());
        }
        assertFalse(confirm.isShowing());
        assertFalse(rename.isFinishing());
    }
}
