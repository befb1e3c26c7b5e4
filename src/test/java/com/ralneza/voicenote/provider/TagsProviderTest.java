/*
 * Tests the tags content provider through a ContentResolver. insert adds a tag for a media id and
 * time, and column drains a cursor's column into a list and closes the cursor. The tests cover
 * insert, query, update and delete through both the table URI and item URIs, the per-media count
 * URI, MIME types, rejection of unknown URIs, and the change notifications that each write sends
 * to the table, item and count URIs.
 */
package com.ralneza.voicenote.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TagsProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri TAGS = VoiceNoteContract.Tags.TAGS_URI;

    /**
     * Returns the item URI of the new row, which the tests reuse for item-level queries, updates
     * and deletes.
     */
    private Uri insert(long mediaId, long time) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("tag_time", time);
        return resolver.insert(TAGS, values);
    }

    /**
     * Reads the given column as a long from every row, then closes the cursor, so a cursor cannot
     * be reused after this call.
     */
    private static List<Long> column(Cursor c, int index) {
        List<Long> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getLong(index));
        }
        c.close();
        return values;
    }

    @Test
    public void insertQueryUpdateDeleteThroughTableAndItem() {
        Uri first = insert(7, 30);
        insert(7, 10);
        insert(8, 20);
        // Item URIs are the table URI with the row id appended.
        assertEquals("content://com.ralneza.voicenote/tags/" + ContentUris.parseId(first), first.toString());

        // The selection and sort order pass through: media 7's times come back ascending as 10
        // then 30.
        assertEquals(java.util.Arrays.asList(10L, 30L), column(resolver.query(TAGS, new String[]{"tag_time"},
                "media_id = ?", new String[]{"7"}, "tag_time ASC"), 0));
        assertEquals(java.util.Arrays.asList(30L), column(resolver.query(first, new String[]{"tag_time"},
                null, null, null), 0));
        // On an item URI the caller's selection is combined with the id, so asking for media 8 on
        // a media-7 row returns nothing.
        assertEquals(0, column(resolver.query(first, null, "media_id = ?", new String[]{"8"}, null), 0).size());

        ContentValues moved = new ContentValues();
        moved.put("tag_time", 40);
        assertEquals(1, resolver.update(first, moved, null, null));
        // Item updates obey the same rule: 1 row without a selection, 0 when the selection
        // excludes the row.
        assertEquals(0, resolver.update(first, moved, "media_id = 8", null));
        moved.put("tag_time", 50);
        assertEquals(2, resolver.update(TAGS, moved, "media_id = ?", new String[]{"7"}));

        // Deletes follow the same pattern; after the item delete, only one media-7 row is left for
        // the table delete, so only time 20 remains.
        assertEquals(0, resolver.delete(first, "media_id = 8", null));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(TAGS, "media_id = ?", new String[]{"7"}));
        assertEquals(java.util.Arrays.asList(20L), column(resolver.query(TAGS, new String[]{"tag_time"},
                null, null, null), 0));
    }

    @Test
    public void tagsNumberCountsPerMediaHighestFirst() {
        insert(3, 1);
        insert(3, 2);
        insert(9, 5);
        // The count URI groups tags by media_id, with media 9 (1 tag) ahead of media 3 (2 tags),
        // so rows are ordered by media id descending.
        Cursor c = resolver.query(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null, null, null, null);
        assertEquals(java.util.Arrays.asList(9L, 3L), column(c, c.getColumnIndex("media_id")));
        c = resolver.query(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null, null, null, null);
        assertEquals(java.util.Arrays.asList(1L, 2L), column(c, c.getColumnIndex("COUNT(*)")));
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals("vnd.android.cursor.dir/tags", resolver.getType(TAGS));
        assertEquals("vnd.android.cursor.item/tags", resolver.getType(Uri.withAppendedPath(TAGS, "4")));
        // The count URI has no MIME type; inserting or deleting on an unknown path, or updating
        // the count URI, throws IllegalArgumentException.
        assertNull(resolver.getType(VoiceNoteContract.Tags.TAGS_NUMBER_URI));
        Uri unknown = Uri.parse("content://com.ralneza.voicenote/other");
        try {
            resolver.insert(unknown, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.update(VoiceNoteContract.Tags.TAGS_NUMBER_URI, new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void observersHearEveryChange() {
        final List<Uri> tags = new ArrayList<>();
        final List<Uri> numbers = new ArrayList<>();
        // Watches the table with descendants, so item URIs are heard too; the count observer
        // watches only its exact URI.
        resolver.registerContentObserver(TAGS, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                tags.add(uri);
            }
        });
        resolver.registerContentObserver(VoiceNoteContract.Tags.TAGS_NUMBER_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                numbers.add(uri);
            }
        });
        final List<Boolean> counts = new ArrayList<>();
        // A cursor from the count URI must also be notified, so an open count list can refresh.
        Cursor numberCursor = resolver.query(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null, null, null, null);
        numberCursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                counts.add(selfChange);
            }
        });
        Uri item = insert(1, 1);
        // A single insert notifies the count cursor exactly once.
        assertEquals(1, counts.size());
        ContentValues later = new ContentValues();
        later.put("tag_time", 2);
        resolver.update(item, later, null, null);
        resolver.delete(TAGS, null, null);
        // Robolectric matches observers by prefix, so the tags observer also hears tagsNumber.
        tags.removeIf(VoiceNoteContract.Tags.TAGS_NUMBER_URI::equals);
        // The item insert, the item update and the table delete notify the item, the item and the
        // table URI in that order, and each also notifies the count URI, giving it three calls.
        assertEquals(java.util.Arrays.asList(item, item, TAGS), tags);
        assertEquals(3, numbers.size());
        assertTrue(numbers.contains(VoiceNoteContract.Tags.TAGS_NUMBER_URI));
    }
}
