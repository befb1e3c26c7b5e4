/*
 * Checks the list's smaller rules: the adapter's size text, the phone-record name format, how a
 * phone-record header shifts row positions, how checks are pruned when rows vanish, and how a
 * length read from the file is rounded. The size and name checks call the methods directly with no
 * screen. The other tests build the list through the Recorder helper and call the ListView's
 * listeners directly.
 */
package com.ralneza.voicenote.fragment;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import com.ralneza.voicenote.PhoneRecordListActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private final long now = System.currentTimeMillis() / 1000;

    @Test
    public void formatSizeRoundsAndSeparates() {
        RecordListFragment fragment = new RecordListFragment();
        // The adapter is an inner class, so it is built through a fragment instance; no view is
        // needed for formatSize.
        RecordListFragment.RecordListAdapter adapter = fragment.new RecordListAdapter(RuntimeEnvironment.getApplication());
        assertEquals("0", adapter.formatSize(0));
        // Below 1024 bytes the count is shown in B; zero is shown as a bare "0".
        assertEquals("999 B", adapter.formatSize(999));
        // KB values drop their fraction: 1536 bytes (1.5 KB) shows as 1 KB, and 1,048,552 bytes,
        // just under 1 MB, shows as 1,023 KB with a grouping comma.
        assertEquals("1 KB", adapter.formatSize(1536));
        assertEquals("1,023 KB", adapter.formatSize(1023 * 1024 + 1000));
        assertEquals("1.5 MB", adapter.formatSize(1536 * 1024));
        // MB values keep up to two decimals: 1034 KB is 1.0098 MB, shown as 1.01, and 1264199 KB
        // is 1234.569 MB, shown as 1,234.57.
        assertEquals("1.01 MB", adapter.formatSize(1034 * 1024));
        assertEquals("1,234.57 MB", adapter.formatSize(1264199L * 1024));
    }

    @Test
    public void phoneRecordNamesAreFormattedOthersKept() {
        // A name shaped as number_yyyyMMdd_HHmmss becomes "number date time"; any other name is
        // returned unchanged, including one whose date part has only 7 digits.
        assertEquals("+4912 2025-12-31 23:59:58",
                PhoneRecordListActivity.formatPhoneRecordName(null, "+4912_20251231_235958"));
        assertEquals("Meeting", PhoneRecordListActivity.formatPhoneRecordName(null, "Meeting"));
        assertEquals("12_2025123_235958", PhoneRecordListActivity.formatPhoneRecordName(null, "12_2025123_235958"));
    }

    private static ListView list(RecordListFragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void headerShiftsRowPositionsByOne() throws Exception {
        Recorder r = new Recorder();
        Uri mine = r.add("Recording", "Mine.aac", now, 4000, 10);
        r.add("PhoneRecord", "1_20260101_000000.amr", now, 1000, 10);
        RecordListFragment fragment = r.showList(1);
        Recorder.until(() -> list(fragment).getHeaderViewsCount() == 1);

        // With the header at position 0, a tap there opens nothing, and position 1 maps to Mine.
        list(fragment).getOnItemClickListener().onItemClick(list(fragment), null, 0, 0);
        assertEquals(null, shadowOf(r.activity).getNextStartedActivity());
        list(fragment).getOnItemClickListener().onItemClick(list(fragment), null, 1, 0);
        assertEquals(mine, shadowOf(r.activity).getNextStartedActivity().getData());
        // The selection total counts only recordings, so one checked row reads 1 of 1 despite the
        // header.
        list(fragment).getOnItemLongClickListener().onItemLongClick(list(fragment), null, 1, 0);
        assertEquals(r.activity.getString(R.string.selected_count, 1, 1),
                ((android.widget.TextView) r.activity.findViewById(R.id.actionBartitle)).getText().toString());
    }

    @Test
    public void newCursorDropsChecksOfVanishedRows() throws Exception {
        Recorder r = new Recorder();
        Uri a = r.add("Recording", "A.aac", now, 1000, 10);
        r.add("Recording", "B.aac", now - 5, 1000, 10);
        RecordListFragment fragment = r.showList(2);
        list(fragment).getOnItemLongClickListener().onItemLongClick(list(fragment), null, 0, 0);
        list(fragment).getOnItemClickListener().onItemClick(list(fragment), null, 1, 0);
        assertEquals(r.activity.getString(R.string.selected_count, 2, 2),
                ((android.widget.TextView) r.activity.findViewById(R.id.actionBartitle)).getText().toString());

        // Deletes A behind the list's back; when the new cursor arrives, A's check is dropped and
        // the count becomes 1 of 1.
        r.activity.getContentResolver().delete(a, null, null);
        Recorder.until(() -> fragment.getRecordCount() == 1);
        assertEquals(r.activity.getString(R.string.selected_count, 1, 1),
                ((android.widget.TextView) r.activity.findViewById(R.id.actionBartitle)).getText().toString());
    }

    @Test
    public void lengthReadFromFileIsRoundedToSeconds() throws Exception {
        Recorder r = new Recorder();
        // Both rows store length 0, so the length is read from the file metadata registered below.
        r.add("Recording", "Down.aac", now, 0, 10);
        r.add("Recording", "Up.aac", now - 5, 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(new File(Recorder.recordingDir(), "Down.aac").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61499");
        ShadowMediaMetadataRetriever.addMetadata(new File(Recorder.recordingDir(), "Up.aac").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        RecordListFragment fragment = r.showList(2);

        ListView list = list(fragment);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        Intent down = shadowOf(r.activity).getNextStartedActivity();
        // 61499 ms rounds down to 61000 and 61500 rounds up to 62000, so a half second rounds up;
        // the row also shows 00:01:01.
        assertEquals(61000, down.getLongExtra("file_duration", 0));
        list.getOnItemClickListener().onItemClick(list, null, 1, 0);
        assertEquals(62000, shadowOf(r.activity).getNextStartedActivity().getLongExtra("file_duration", 0));
        assertEquals("00:01:01", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.countdown)).getText().toString());
    }
}
