/*
 * Robolectric tests of PlayActivity, each opening it through open(). open adds a media row with
 * Recorder.add, gives ShadowMediaPlayer the length for that uri, and starts the screen with the
 * extras PhoneRecordListActivity sends. The tests then move simulated time on the main looper with
 * advance, click views and open options-menu dialogs with menu. They read private fields of the
 * activity and its voice line through ReflectionHelpers. Tags are checked both on screen and in
 * the VoiceNoteContract tags table.
 */
package com.ralneza.voicenote;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.RecorderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {

    /**
     * Set by each open call. file is where the recording with the given name is expected in its
     * folder.
     */
    private Uri uri;
    private File file;
    private PlayActivity activity;
    private ActivityController<PlayActivity> controller;

    /** Opens the player on a new recording as the list does; the intent may name an older path. */
    private PlayActivity open(String name, long duration, boolean phone, String intentName) throws Exception {
        Phone.setUp();
        String folder = phone ? "PhoneRecord" : "Recording";
        // Date added is the current time in seconds.
        uri = Recorder.add(folder, name, System.currentTimeMillis() / 1000, duration, 100);
        file = new File(Recorder.folder(folder), name);
        // MediaInfo gives the shadow player this duration and no preparation delay, so playback
        // time moves only with advance.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        // The file_path extra can name a different file from the media row, so a test can see
        // which one the title follows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .setDataAndType(uri, "audio/3gpp")
                .putExtra("file_path", new File(Recorder.folder(folder), intentName).getAbsolutePath())
                .putExtra("file_id", Integer.parseInt(uri.getLastPathSegment()))
                .putExtra("file_duration", duration)
                .putExtra("phoneRecord", phone);
        controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        activity = controller.get();
        Recorder.idle();
        return activity;
    }

    private PlayActivity open(String name, long duration) throws Exception {
        return open(name, duration, false, name);
    }

    /**
     * Reads the voice line's private timeText, the string the timer checks compare.
     */
    private String timer() {
        return ReflectionHelpers.getField(activity.findViewById(R.id.playvoicLine), "timeText");
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.actionBartitle)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward and runs every post that falls due within ms; this is
     * how playback time passes in these tests.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Cursor tags() {
        // Rows come back ordered by tag_time ascending, so the first row is the earliest tag.
        return activity.getContentResolver().query(VoiceNoteContract.Tags.TAGS_URI, new String[]{"tag_time"},
                null, null, "tag_time");
    }

    /**
     * Returns the latest dialog shown, so callers assume the menu item opens one.
     */
    private AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        Recorder.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playsByItselfPausesResumesStopsAndEnds() throws Exception {
        // The intent names 'Old name.aac', but the test waits for the title 'Talk', which comes
        // from the media row.
        open("Talk.aac", 5000, false, "Old name.aac");
        Recorder.until(() -> title().equals("Talk"));
        advance(1000);
        assertEquals("00:00:01", timer());
        // One second in, the timer reads 00:00:01 and the play button shows the pause drawable.
        assertEquals(R.drawable.pause_btn, shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId());

        // Clicking play pauses: the timer stays at 00:00:01 through another second, and the button
        // shows the play drawable.
        click(R.id.play);
        advance(1000);
        assertEquals("00:00:01", timer());
        assertEquals(R.drawable.play_btn, shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId());
        // Playing again resumes from 1 s and reaches 00:00:02 a second later; stop resets the
        // timer to zero.
        click(R.id.play);
        advance(1000);
        assertEquals("00:00:02", timer());
        click(R.id.stop);
        assertEquals("00:00:00", timer());
        click(R.id.play);
        // Six seconds of playback on a 5 s recording stop the timer at 00:00:05 with
        // circleProgress at 1.
        advance(6000);
        assertEquals("00:00:05", timer());
        assertEquals(1f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.playvoicLine), "circleProgress"), 0);
    }

    @Test
    public void touchOnVoiceLineAndTagTapSeek() throws Exception {
        open("Talk.aac", 60000);
        // Waits for tagCursor to load before tags are added and tapped.
        Recorder.until(() -> ((Cursor) ReflectionHelpers.getField(activity, "tagCursor")) != null);
        View line = activity.findViewById(R.id.playvoicLine);
        // A tap at half the line's width on a 60 s recording seeks to 30 s.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, line.getWidth() / 2f, 1, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, line.getWidth() / 2f, 1, 0));
        advance(100);
        assertEquals("00:00:30", timer());

        // One more second puts playback at 31 s, where the tag is placed. After 10 further
        // seconds, tapping that tag row seeks back to 00:00:31.
        advance(1000);
        click(R.id.tag);
        Recorder.until(() -> ((ListView) activity.findViewById(R.id.tagList)).getAdapter().getCount() == 1);
        advance(10000);
        ListView tags = (ListView) activity.findViewById(R.id.tagList);
        tags.performItemClick(null, 0, 0);
        advance(100);
        assertEquals("00:00:31", timer());
    }

    @Test
    public void tagButtonAddsEachSecondOnceAndRowDeleteRemovesIt() throws Exception {
        // Tag clicks at 0.5 s, twice at 1.5 s and once at 4.5 s of playback are expected to leave
        // exactly two rows, at 1 s and 4 s. The two clicks within the same second add only one
        // row.
        open("Talk.aac", 10000);
        advance(500);
        click(R.id.tag);
        advance(1000);
        click(R.id.tag);
        click(R.id.tag);
        advance(3000);
        click(R.id.tag);
        ListView list = (ListView) activity.findViewById(R.id.tagList);
        Recorder.until(() -> list.getAdapter().getCount() == 2);

        try (Cursor c = tags()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getLong(0));
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        List<Float> marks = ReflectionHelpers.getField(activity.findViewById(R.id.playvoicLine), "markList");
        assertEquals(2, marks.size());
        // Marks are tag time over duration, newest first: 4 s of 10 s gives 0.4, and 1 s gives
        // 0.1.
        assertEquals(0.4f, marks.get(0), 0.001f);
        assertEquals(0.1f, marks.get(1), 0.001f);

        // Row 0 of the list is the newest tag, 00:00:04. Deleting it leaves only the 1 s tag in
        // the table.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("00:00:04", ((TextView) newest.findViewById(R.id.time)).getText().toString());
        newest.findViewById(R.id.delete).performClick();
        Recorder.until(() -> list.getAdapter().getCount() == 1);
        try (Cursor c = tags()) {
            c.moveToFirst();
            assertEquals(1, c.getLong(0));
        }
    }

    @Test
    public void renameChecksNamesAndRenamesFileRowAndTitle() throws Exception {
        open("Talk.aac", 5000);
        Recorder.until(() -> ReflectionHelpers.getField(activity, "mediaCursor") != null);
        // An existing Taken.aac makes the 'Taken' case collide.
        new File(file.getParentFile(), "Taken.aac").createNewFile();
        // Each case pairs an entered name with the toast it should raise. null means no toast, and
        // only 'Lecture' is accepted.
        String[][] cases = {
                {"", activity.getString(R.string.fih_voicenote_notify_filename_nonull_txt)},
                {"a/b", activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {" a", activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {".a", activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {"Talk", activity.getString(R.string.fih_voicenote_notify_filename_nochange_txt)},
                {"Taken", activity.getString(R.string.fih_voicenote_notify_filename_exist_txt)},
                {"Lecture", null},
        };
        for (String[] c : cases) {
            AlertDialog dialog = menu(R.id.menu_popup_rename);
            EditText name = (EditText) dialog.findViewById(R.id.recordName);
            // Only the empty case checks the prefilled field, which holds the title 'Talk'.
            if (c[0].isEmpty()) {
                assertEquals("Talk", name.getText().toString());
            }
            // Reset so that a toast from an earlier case cannot satisfy this case's check.
            ShadowToast.reset();
            name.setText(c[0]);
            // deletesDuring must come back empty for every case, including the accepted rename.
            assertTrue(Recorder.deletesDuring(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Recorder.idle();
            }).isEmpty());
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // The accepted rename moves the file to Lecture.aac and changes both the screen title and
        // the media row's title.
        File lecture = new File(file.getParentFile(), "Lecture.aac");
        assertTrue(lecture.exists());
        assertFalse(file.exists());
        Recorder.until(() -> title().equals("Lecture"));
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{"title"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("Lecture", c.getString(0));
        }

        // The file went away outside the app, so the rename fails and the row keeps its path.
        lecture.delete();
        AlertDialog dialog = menu(R.id.menu_popup_rename);
        ((EditText) dialog.findViewById(R.id.recordName)).setText("Seminar");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.idle();
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{"_data", "title"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(lecture.getAbsolutePath(), c.getString(0));
            assertEquals("Lecture", c.getString(1));
        }
    }

    @Test
    public void renameOfPhoneRecordingShowsFormattedName() throws Exception {
        // A call recording's title and its rename field both show the name formatted as
        // formatPhoneRecordName does: 5551234_20260102_030405 becomes 5551234 2026-01-02 03:04:05.
        open("5551234_20260102_030405.amr", 5000, true, "5551234_20260102_030405.amr");
        assertEquals("5551234 2026-01-02 03:04:05", title());
        AlertDialog dialog = menu(R.id.menu_popup_rename);
        assertEquals("5551234 2026-01-02 03:04:05",
                ((EditText) dialog.findViewById(R.id.recordName)).getText().toString());
    }

    @Test
    public void deleteRemovesFileRowAndTagsAndCloses() throws Exception {
        open("Talk.aac", 5000);
        // A tag at 2 s gives the delete a row to remove from the tags table.
        advance(2000);
        click(R.id.tag);
        AlertDialog confirm = menu(R.id.menu_popup_delete);
        // Confirming is expected to remove the file, the only media row and every tag, and then
        // finish the screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.until(() -> activity.isFinishing());

        assertFalse(file.exists());
        try (Cursor c = activity.getContentResolver().query(RecorderUtil.getAudioContentUri(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = tags()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void shareSendsTheRecordingThroughTheChooser() throws Exception {
        open("Talk.aac", 5000);
        // Share waits for mediaCursor. The chooser should wrap an ACTION_SEND that carries the
        // row's MIME type and uri as the stream.
        Recorder.until(() -> ReflectionHelpers.getField(activity, "mediaCursor") != null);
        shadowOf(activity).clickMenuItem(R.id.menu_popup_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/3gpp", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void inBackgroundNotifiesAndPausesForOthers() throws Exception {
        open("Talk.aac", 60000);
        advance(1000);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Pausing and then stopping the activity posts notification 100 with the playing ticker
        // and an intent back to PlayActivity. Starting and resuming it cancels the notification.
        controller.pause().stop();
        assertEquals(activity.getString(R.string.fih_voicenote_status_playing),
                shadowOf(notifications).getNotification(100).tickerText);
        assertEquals(PlayActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(100)
                .contentIntent).getSavedIntent().getComponent().getClassName());
        controller.start().resume();
        assertNull(shadowOf(notifications).getNotification(100));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Losing audio focus moves playState to 2, and tapping play sets it to 1. A music
        // playstatechanged broadcast with playing true sets it back to 2.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(activity, "playState"));
        click(R.id.play);
        assertEquals(1, (int) (Integer) ReflectionHelpers.getField(activity, "playState"));
        activity.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("playing", true));
        Recorder.idle();
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(activity, "playState"));
    }

    @Test
    public void withoutStoragePermissionGoesBackToMainScreen() throws Exception {
        Phone.setUp();
        // Only reading storage is denied after setUp, and the player is expected to finish and
        // open MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
