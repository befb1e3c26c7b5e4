/*
 * Tests the recordings list fragment end to end under Robolectric. Each test adds recordings
 * through the Recorder helper, shows the list, then drives rows through the ListView's own click
 * and long-click listeners. Results are read back from views, started intents, dialogs, toasts,
 * system settings and the content provider. The row helper builds views with the adapter's
 * getView, so it reflects what the adapter would draw now rather than a view already on screen.
 * The tests cover row details and ordering, inline playback, opening the player, edit-mode
 * selection, delete, rename, share, ringtone setting and the separate phone-recording screen.
 */
package com.ralneza.voicenote.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralneza.voicenote.PhoneRecordListActivity;
import com.ralneza.voicenote.PlayActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.Recorder;
import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.RecorderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /**
     * Now in whole seconds, the unit the add calls take for a recording's date; older rows are
     * made by subtracting seconds.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private static ListView list(RecordListFragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * Asks the adapter for a fresh view of the position; with a header added, the ListView's
     * adapter counts the header as position 0.
     */
    private static View row(RecordListFragment fragment, int position) {
        ListView list = list(fragment);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the listener directly with a null view, so only the position and the fragment's own
     * state decide the outcome.
     */
    private static void longPress(RecordListFragment fragment, int position) {
        ListView list = list(fragment);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static void tap(RecordListFragment fragment, int position) {
        ListView list = list(fragment);
        list.getOnItemClickListener().onItemClick(list, null, position, 0);
    }

    private static String title(Recorder r) {
        return ((TextView) r.activity.findViewById(R.id.actionBartitle)).getText().toString();
    }

    /**
     * Columns are path, title, ringtone flag and notification flag, ordered by _id so the first
     * row is the earliest insert.
     */
    private static Cursor rows(Context context) {
        return context.getContentResolver().query(RecorderUtil.getAudioContentUri(),
                new String[]{"_data", "title", "is_ringtone", "is_notification"}, null, null, "_id");
    }

    @Test
    public void listShowsRecordingsNewestFirstWithTheirDetails() throws Exception {
        Recorder r = new Recorder();
        RecordListFragment fragment = r.showList(0);
        // With no recordings, the empty-state layout is shown.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.no_record_layout).getVisibility());

        // The add arguments, as the assertions below bear out, are a kind, a file name, a date in
        // seconds, a length in ms and a size in bytes: 3 days ago, 5 s and 2 KB here.
        r.add("Recording", "Old.aac", now - 3 * 86400, 5000, 2048);
        // 65000 ms and 5 × 1024 × 1024 bytes, to be shown below as 00:01:05 and 5.0 MB.
        Uri today = r.add("Recording", "Today.aac", now, 65000, 5 * 1024 * 1024);
        ContentValues tag = new ContentValues();
        // Two tag rows for the same media id, so its row must read "2 tags".
        tag.put("media_id", today.getLastPathSegment());
        tag.put("tag_time", 3);
        r.activity.getContentResolver().insert(VoiceNoteContract.Tags.TAGS_URI, tag);
        r.activity.getContentResolver().insert(VoiceNoteContract.Tags.TAGS_URI, tag);
        // Waits for both rows, reloads, then waits until the tag count has reached the first row,
        // because the counts arrive after the records.
        Recorder.until(() -> fragment.getRecordCount() == 2);
        fragment.loadRecords();
        Recorder.idle();
        Recorder.until(() -> row(fragment, 0).findViewById(R.id.tagNumLayout).getVisibility() == View.VISIBLE);

        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.no_record_layout).getVisibility());
        // Row 0 is the newest (Today), so the list runs newest first.
        View first = row(fragment, 0);
        assertEquals("Today", text(first, R.id.title));
        assertEquals("5.0 MB", text(first, R.id.file_size));
        assertEquals("00:01:05", text(first, R.id.countdown));
        assertEquals(RecorderUtil.formatDateTime(now), text(first, R.id.savedate));
        // A date of today formats to 5 characters, while the 3-day-old date below formats to 16.
        assertEquals(5, text(first, R.id.savedate).length());
        assertEquals("2 tags", text(first, R.id.tagNum));
        View second = row(fragment, 1);
        assertEquals("Old", text(second, R.id.title));
        assertEquals("2 KB", text(second, R.id.file_size));
        assertEquals(16, text(second, R.id.savedate).length());
        // A recording without tags hides the tag layout entirely.
        assertEquals(View.GONE, second.findViewById(R.id.tagNumLayout).getVisibility());
    }

    @Test
    public void playButtonPlaysPausesResumesAndStops() throws Exception {
        Recorder r = new Recorder();
        Uri uri = r.add("Recording", "Song.aac", now, 4000, 100);
        // Registers a 4000 ms length for the content URI so the shadow media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r.activity, uri),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        RecordListFragment fragment = r.showList(1);

        row(fragment, 0).findViewById(R.id.play).performClick();
        // After one simulated second of playing, the row shows the seek bar, the pause icon and an
        // elapsed 00:00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View playing = row(fragment, 0);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.seekbar).getVisibility());
        assertEquals(R.mipmap.list_pause, shadowOf(((android.widget.ImageView) playing.findViewById(R.id.play))
                .getDrawable()).getCreatedFromResId());
        assertEquals("00:00:01", text(playing, R.id.countdown));

        playing.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View paused = row(fragment, 0);
        assertEquals("00:00:01", text(paused, R.id.countdown));
        // A second click pauses: another second passes with no change, and the bar sits at about a
        // quarter, one of four seconds.
        int progress = ((SeekBar) paused.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 250 && progress < 275);

        paused.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Resuming moves on to 00:00:02.
        assertEquals("00:00:02", text(row(fragment, 0), R.id.countdown));
        AudioManager audio = (AudioManager) r.activity.getSystemService(Context.AUDIO_SERVICE);
        // A transient audio-focus loss pauses playback, so a further second leaves the countdown
        // at 00:00:02.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00:02", text(row(fragment, 0), R.id.countdown));

        // Resumes with 2 s left and runs 3 s, past the end, so the seek bar is hidden again.
        row(fragment, 0).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, row(fragment, 0).findViewById(R.id.seekbar).getVisibility());

        // Uses the attached child rather than a fresh adapter view, to check that the on-screen
        // row is updated in place.
        View shown = list(fragment).getChildAt(0);
        shown.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((android.support.v4.view.ViewPager) r.activity.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Switching the pager to page 0 stops playback: the bar is hidden and the countdown shows
        // the full 00:00:04 again.
        assertEquals(View.GONE, shown.findViewById(R.id.seekbar).getVisibility());
        assertEquals("00:00:04", text(shown, R.id.countdown));
    }

    @Test
    public void tappingRowOpensPlayerOrErrorForUnreadableLength() throws Exception {
        Recorder r = new Recorder();
        // Stored length 0 and no metadata registered, so this row's length cannot be read; it is
        // 10 s older, so it sits at position 1.
        r.add("Recording", "Broken.aac", now - 10, 0, 10);
        Uri good = r.add("Recording", "Good.aac", now, 7000, 10);
        RecordListFragment fragment = r.showList(2);

        tap(fragment, 0);
        // A readable row opens PlayActivity with its URI and its path, id and length as extras.
        Intent play = shadowOf(r.activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(good, play.getData());
        assertEquals(new File(Recorder.recordingDir(), "Good.aac").getAbsolutePath(), play.getStringExtra("file_path"));
        assertEquals(Integer.parseInt(good.getLastPathSegment()), play.getIntExtra("file_id", 0));
        assertEquals(7000, play.getLongExtra("file_duration", 0));

        tap(fragment, 1);
        // The unreadable row starts nothing and shows an error dialog instead.
        assertEquals(null, shadowOf(r.activity).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(r.activity.getString(R.string.fih_voicenote_title_Error_txt),
                shadowOf(error).getTitle().toString());
    }

    @Test
    public void editModeChecksRowsAndShowsSingleItemActions() throws Exception {
        Recorder r = new Recorder();
        r.add("Recording", "A.aac", now, 1000, 10);
        r.add("Recording", "B.aac", now - 5, 1000, 10);
        RecordListFragment fragment = r.showList(2);

        // A long press enters edit mode with the pressed row checked, shows checkboxes on every
        // row and shows the edit bar with rename, a single-item action.
        longPress(fragment, 0);
        assertTrue(r.activity.isEditMode());
        assertEquals(View.VISIBLE, row(fragment, 1).findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.VISIBLE, r.activity.findViewById(R.id.edit_bar).getVisibility());
        assertEquals(View.VISIBLE, r.activity.findViewById(R.id.rename).getVisibility());
        assertEquals(r.activity.getString(R.string.selected_count, 1, 2), title(r));

        tap(fragment, 1);
        // Two rows checked hides rename; tapping row 0 again unchecks it, so the count falls back
        // to 1 of 2.
        assertEquals(View.GONE, r.activity.findViewById(R.id.rename).getVisibility());
        assertTrue(((android.widget.CheckBox) row(fragment, 1).findViewById(R.id.checkbox)).isChecked());
        tap(fragment, 0);
        assertEquals(r.activity.getString(R.string.selected_count, 1, 2), title(r));

        // Select-all toggles from partial to all (2 of 2), then to none; with nothing selected,
        // the edit bar is hidden.
        r.pages().toggleSelectAll();
        assertEquals(r.activity.getString(R.string.selected_count, 2, 2), title(r));
        r.pages().toggleSelectAll();
        assertEquals(r.activity.getString(R.string.selected_count, 0, 2), title(r));
        assertEquals(View.GONE, r.activity.findViewById(R.id.edit_bar).getVisibility());

        // Back leaves edit mode first instead of finishing the activity, and restores the app
        // title and hides the checkboxes.
        r.activity.onBackPressed();
        assertFalse(r.activity.isEditMode());
        assertFalse(r.activity.isFinishing());
        assertEquals(r.activity.getString(R.string.app_name), title(r));
        assertEquals(View.GONE, row(fragment, 0).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void deleteRemovesFilesRowsAndTags() throws Exception {
        Recorder r = new Recorder();
        Uri a = r.add("Recording", "A.aac", now, 1000, 10);
        r.add("Recording", "B.aac", now - 5, 1000, 10);
        ContentValues tag = new ContentValues();
        tag.put("media_id", a.getLastPathSegment());
        tag.put("tag_time", 1);
        r.activity.getContentResolver().insert(VoiceNoteContract.Tags.TAGS_URI, tag);
        RecordListFragment fragment = r.showList(2);

        // Row 0 is A, the newest; deleting it after confirmation removes its file and its tag row
        // while B stays.
        longPress(fragment, 0);
        r.click(R.id.delete);
        Recorder.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.until(() -> fragment.getRecordCount() == 1);

        assertFalse(new File(Recorder.recordingDir(), "A.aac").exists());
        assertTrue(new File(Recorder.recordingDir(), "B.aac").exists());
        try (Cursor c = r.activity.getContentResolver().query(VoiceNoteContract.Tags.TAGS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertFalse(r.activity.isEditMode());
    }

    @Test
    public void renameChecksTheNameAndRenamesFileAndRow() throws Exception {
        Recorder r = new Recorder();
        r.add("Recording", "A.aac", now, 1000, 10);
        r.add("Recording", "B.aac", now - 5, 1000, 10);
        RecordListFragment fragment = r.showList(2);

        // Inputs and the toast each must raise, with null meaning success. Unlike the
        // post-recording screen, the row's unchanged name "A" is refused with its own message.
        String[][] cases = {
                {"", r.activity.getString(R.string.fih_voicenote_notify_filename_nonull_txt)},
                {"x/y", r.activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {" x", r.activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {".x", r.activity.getString(R.string.fih_voicenote_notify_invalidname_txt)},
                {"A", r.activity.getString(R.string.fih_voicenote_notify_filename_nochange_txt)},
                {"B", r.activity.getString(R.string.fih_voicenote_notify_filename_exist_txt)},
                {"C", null},
        };
        for (String[] c : cases) {
            // Each attempt ends edit mode, so every case enters it again with a long press on the
            // same row.
            longPress(fragment, 0);
            r.click(R.id.rename);
            Recorder.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText name = (EditText) dialog.findViewById(R.id.recordName);
            assertEquals("A", name.getText().toString());
            ShadowToast.reset();
            name.setText(c[0]);
            // No file may be deleted during any attempt, whether it fails or renames.
            assertTrue(Recorder.deletesDuring(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Recorder.idle();
            }).isEmpty());
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(r.activity.isEditMode());
            // A failed case must leave A.aac in place.
            if (c[1] != null) {
                assertTrue(new File(Recorder.recordingDir(), "A.aac").exists());
            }
        }
        File renamed = new File(Recorder.recordingDir(), "C.aac");
        assertTrue(renamed.exists());
        // The earliest-inserted row is A's; after the successful case it holds the C path and
        // title.
        try (Cursor c = rows(r.activity)) {
            c.moveToFirst();
            assertEquals(renamed.getAbsolutePath(), c.getString(0));
            assertEquals("C", c.getString(1));
        }

        // The file went away outside the app, so the rename fails and the row keeps its path.
        renamed.delete();
        longPress(fragment, 0);
        r.click(R.id.rename);
        Recorder.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.recordName)).setText("D");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recorder.idle();
        // The rename fails, so the row keeps the C path and title.
        try (Cursor c = rows(r.activity)) {
            c.moveToFirst();
            assertEquals(renamed.getAbsolutePath(), c.getString(0));
            assertEquals("C", c.getString(1));
        }
    }

    @Test
    public void shareSendsOneOrSeveralRecordings() throws Exception {
        Recorder r = new Recorder();
        Uri a = r.add("Recording", "A.aac", now, 1000, 10);
        Uri b = r.add("Recording", "B.aac", now - 5, 1000, 10);
        RecordListFragment fragment = r.showList(2);

        // One selected row is shared as an ACTION_SEND inside a chooser, typed audio/3gpp, with
        // the row's URI as the stream.
        longPress(fragment, 0);
        r.click(R.id.share);
        Intent chooser = shadowOf(r.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent one = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("audio/3gpp", one.getType());
        assertEquals(a, one.getParcelableExtra(Intent.EXTRA_STREAM));

        // Adding B to the selection switches to ACTION_SEND_MULTIPLE carrying both URIs.
        tap(fragment, 1);
        r.click(R.id.share);
        Intent several = shadowOf(r.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.contains(a) && uris.contains(b));
    }

    /**
     * Selects row 0, picks a choice in the ringtone dialog, then waits until the first row's flag
     * column for that choice (2 for ringtone, 3 for notification) reads 1.
     */
    private void setRingtone(Recorder r, RecordListFragment fragment, int choice) {
        longPress(fragment, 0);
        r.pages().showRingtoneDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        Recorder.until(() -> {
            try (Cursor c = rows(r.activity)) {
                c.moveToFirst();
                return c.getInt(choice == R.id.ringtone_phone ? 2 : 3) == 1;
            }
        });
    }

    @Test
    public void setAsRingtoneOrNotificationSound() throws Exception {
        Recorder r = new Recorder();
        Uri a = r.add("Recording", "A.aac", now, 1000, 10);
        RecordListFragment fragment = r.showList(1);

        // With the default phone count, the ringtone choice writes the row's URI into the RINGTONE
        // setting and shows a toast naming the recording.
        setRingtone(r, fragment, R.id.ringtone_phone);
        assertEquals(a.toString(), Settings.System.getString(r.activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("\"A\" is now the phone ringtone", ShadowToast.getTextOfLatestToast());

        setRingtone(r, fragment, R.id.ringtone_notification);
        assertEquals(a.toString(), Settings.System.getString(r.activity.getContentResolver(),
                Settings.System.NOTIFICATION_SOUND));
        assertEquals("\"A\" is now the notification sound", ShadowToast.getTextOfLatestToast());
        assertFalse(r.activity.isEditMode());

        // With two phones reported, the ringtone goes out as the AP_SET_CALL_RINGTONE broadcast
        // carrying the URI, and the cleared RINGTONE setting stays null.
        shadowOf((TelephonyManager) r.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(2);
        Settings.System.putString(r.activity.getContentResolver(), Settings.System.RINGTONE, null);
        setRingtone(r, fragment, R.id.ringtone_phone);
        Intent broadcast = shadowOf(r.activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "AP_SET_CALL_RINGTONE".equals(i.getAction())).findFirst().get();
        assertEquals(a.toString(), broadcast.getStringExtra("callringUri"));
        assertEquals(null, Settings.System.getString(r.activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void phoneRecordingsHaveTheirOwnScreen() throws Exception {
        Recorder r = new Recorder();
        r.add("Recording", "Mine.aac", now, 1000, 10);
        // A PhoneRecord file is kept out of the ordinary rows and counted in a header instead.
        Uri call = r.add("PhoneRecord", "5551234_20260102_030405.amr", now, 9000, 10);
        RecordListFragment fragment = r.showList(1);
        Recorder.until(() -> list(fragment).getHeaderViewsCount() == 1);

        // Position 0 is the header, which shows the phone-record count; Mine follows at position
        // 1.
        View header = row(fragment, 0);
        assertEquals(r.activity.getString(R.string.phone_record_items, 1), text(header, R.id.phone_record_number));
        assertEquals("Mine", text(row(fragment, 1), R.id.title));
        header.performClick();
        Intent open = shadowOf(r.activity).getNextStartedActivity();
        assertEquals(PhoneRecordListActivity.class.getName(), open.getComponent().getClassName());

        PhoneRecordListActivity phone = Robolectric.buildActivity(PhoneRecordListActivity.class, open).setup().get();
        ListView calls = (ListView) phone.findViewById(android.R.id.list);
        Recorder.until(() -> calls.getAdapter().getCount() == 1);
        View item = calls.getAdapter().getView(0, null, calls);
        // The phone list turns number_date_time into readable text without the extension, and 9000
        // ms into 00:00:09.
        assertEquals("5551234 2026-01-02 03:04:05", text(item, android.R.id.text1));
        assertEquals("00:00:09", text(item, android.R.id.text2));
        calls.performItemClick(item, 0, 0);
        Intent play = shadowOf(phone).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(call, play.getData());
        // Opening a phone recording marks the player intent with phoneRecord true.
        assertTrue(play.getBooleanExtra("phoneRecord", false));
        assertEquals(9000, play.getLongExtra("file_duration", 0));
    }
}
