/*
 * Lists the media store audio rows under the PhoneRecord folder, each shown as a formatted name
 * and a duration, and opens PlayActivity for a tapped row. Loader 0 runs
 * MainActivity.createRecordLoader, and the cursor it delivers is swapped into a two-line
 * SimpleCursorAdapter whose view binder formats both columns. A tap passes the row's path, id,
 * duration and a content uri with its MIME type to the player.
 */
package com.ralneza.voicenote;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneza.voicenote.util.RecorderUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the call recordings of the PhoneRecord folder; a tap plays one in PlayActivity.
 */
public class PhoneRecordListActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    // <number>_<yyyyMMdd>_<HHmmss>, as the phone app names a call recording
    private static final Pattern PHONE_RECORD_NAME =
            Pattern.compile("(.+)_(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})");

    /**
     * Holds the loader's cursor; it is null before the first load and again after a reset.
     */
    private SimpleCursorAdapter adapter;

    /**
     * "<number>_<yyyyMMdd>_<HHmmss>" becomes "<number> <yyyy-MM-dd HH:mm:ss>"; any other name is
     * returned unchanged.
     */
    public static String formatPhoneRecordName(Context context, String name) {
        // A null name returns null. For example, '5551234_20260102_030405' becomes '5551234
        // 2026-01-02 03:04:05'. Group 1 is greedy, so a number part with underscores such as
        // 'a_b_20260102_030405' keeps them. A name that still carries an extension fails the match
        // and comes back whole.
        Matcher m = name == null ? null : PHONE_RECORD_NAME.matcher(name);
        if (m == null || !m.matches()) {
            return name;
        }
        return m.group(1) + " " + m.group(2) + "-" + m.group(3) + "-" + m.group(4) + " "
                + m.group(5) + ":" + m.group(6) + ":" + m.group(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_record_list);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Columns map in order: DATA goes to text1 and DURATION to text2.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder handles both columns. The path is reduced by
                // getFileNameWithoutExtension and then formatted, and any other column is
                // formatted as a duration.
                String text = columnIndex == cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                        ? formatPhoneRecordName(PhoneRecordListActivity.this,
                        RecorderUtil.getFileNameWithoutExtension(cursor.getString(columnIndex)))
                        : RecorderUtil.formatDuration(cursor.getLong(columnIndex));
                ((TextView) view).setText(text);
                // Returning true stops SimpleCursorAdapter from setting its own text over this
                // one.
                return true;
            }
        });
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is its cursor, moved to this position.
        Cursor cursor = (Cursor) adapter.getItem(position);
        long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("file_path", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
        // file_id carries the id as an int, while the content uri below is built from the full
        // long.
        intent.putExtra("file_id", (int) mediaId);
        intent.putExtra("file_duration", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
        intent.putExtra("phoneRecord", true);
        intent.setDataAndType(ContentUris.withAppendedId(RecorderUtil.getAudioContentUri(), mediaId),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return MainActivity.createRecordLoader(this, "/PhoneRecord/");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets go of the cursor when the loader resets, leaving the list empty.
        adapter.swapCursor(null);
    }
}
