/*
 * Exposes the tags table of the local SQLite database through content URIs under the
 * com.ralneza.voicenote authority. A static UriMatcher turns each incoming URI into code 1 (the
 * whole table), 2 (one row whose id is the second path segment) or 3 (tag counts grouped by
 * media_id), and each public operation switches on that code. Reads use the helper's readable
 * database and register the returned cursor on the request URI. Writes use the writable database
 * and then notify both the touched URI and the tags-number URI, so cursors on the count query are
 * refreshed after each insert that succeeds and after each update or delete.
 */
package com.ralneza.voicenote.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralneza.voicenote.util.Logger;

import java.util.HashMap;

public class SoundRecorderProvider extends ContentProvider {

    /**
     * The "#" wildcard matches only a numeric segment, so code 2 guarantees that path segment 1 is
     * made of digits before it is placed into a where clause.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Maps each column that builder-based queries may project to itself; case 3 uses rawQuery and
     * never consults it.
     */
    private static HashMap<String, String> tagProjectionMap;

    /**
     * All three fields are set in onCreate and shared by every operation; contentResolver is used
     * only to register and send change notifications.
     */
    private VoiceNoteDatabaseHelper dbHelper;
    private ContentResolver contentResolver;
    private Context context;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ralneza.voicenote", "tags", 1);
        uriMatcher.addURI("com.ralneza.voicenote", "tags/#", 2);
        uriMatcher.addURI("com.ralneza.voicenote", "tagsNumber", 3);

        tagProjectionMap = new HashMap<>();
        tagProjectionMap.put(VoiceNoteContract.Tags._ID, VoiceNoteContract.Tags._ID);
        tagProjectionMap.put("media_id", "media_id");
        tagProjectionMap.put("tag_time", "tag_time");
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        // SQLiteOpenHelper opens or creates the database lazily on the first getReadableDatabase
        // or getWritableDatabase call, not here.
        dbHelper = new VoiceNoteDatabaseHelper(context);
        contentResolver = context.getContentResolver();
        return false;
    }

    /**
     * whereStatement is used only when appendWhereEnabled is true, which is why case 1 can pass
     * null; the builder later ANDs an appended where with the caller's selection.
     */
    private void applyTableAndProjection(boolean appendWhereEnabled, SQLiteQueryBuilder builder, String tableName, HashMap<String, String> projectionMap, String whereStatement) {
        builder.setTables(tableName);
        builder.setProjectionMap(projectionMap);
        if (appendWhereEnabled) builder.appendWhere(whereStatement);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                applyTableAndProjection(false, qb, "tags", tagProjectionMap, null);
                break;

            case 3:
                // Bypasses the builder, so projection, selection and sortOrder are ignored; yields
                // one row per media_id with its tag count, highest media_id first.
                String sql = "SELECT media_id, COUNT(*) FROM tags GROUP BY media_id ORDER by media_id DESC";
                Cursor counts = db.rawQuery(sql, null);
                counts.setNotificationUri(contentResolver, uri);
                return counts;
            case 2:
                String tagItemWhereStatement = VoiceNoteContract.Tags._ID + "=" + uri.getPathSegments().get(1);
                applyTableAndProjection(true, qb, "tags", tagProjectionMap, tagItemWhereStatement);
                break;

            default:
                break;
        }

        // Make the query.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor's observers hear notifyChange calls on this URI, such as the ones sent
        // by insert, update and delete.
        c.setNotificationUri(contentResolver, uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The tagsNumber URI falls into the default branch and so reports null, the same as an
        // unknown URI.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/tags";
            case 2:
                return "vnd.android.cursor.item/tags";
            default:
                return null;
        }
    }


    // Insert methods ==================================================================================================
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Only the collection URI accepts inserts; item and count URIs are rejected here.
        switch (uriMatcher.match(uri)) {
            case 1:
                return insertTag(uri, contentValues);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Uri insertTag(Uri uri, ContentValues values) {
        // A null argument becomes an empty set; since media_id and tag_time are NOT NULL, that
        // insert fails and ends in the SQLException below.
        ContentValues contentValues = (values != null) ? new ContentValues(values) : new ContentValues();

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // SQLiteDatabase.insert reports failure by returning -1, while the catch handles
        // exceptions that do escape; both paths leave rowId at or below zero.
        long rowId = 0;
        try {
            rowId = db.insert("tags", null, contentValues);
        } catch (Exception e) {
            Logger.logWarning("Insert data exception");
            rowId = 0;
        }
        // AUTOINCREMENT ids start at 1, so a positive rowId separates a stored row from the -1 or
        // 0 failure values.
        if (rowId > 0) {
            // With rowId 12 the returned URI ends in /12, which a caller can pass back to query,
            // update or delete as an item URI.
            Uri tagUri = ContentUris.withAppendedId(VoiceNoteContract.Tags.TAG_ITEM_BASE_URI, rowId);
            contentResolver.notifyChange(tagUri, null);
            contentResolver.notifyChange(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null);
            return tagUri;

        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    // Delete methods ==================================================================================================
    private int deleteRows(SQLiteDatabase db, String tableName, String selection, String[] selectionArgs) {
        return db.delete(tableName, selection, selectionArgs);
    }

    /**
     * Takes the path segment at index, so index 1 is the id in tags/<id>; the caller's selection
     * is appended after AND without parentheses, and selectionArgs still bind only to its
     * placeholders because the id is written inline.
     */
    private String appendIdClause(String idColumnName, Uri uri, int index, String selection) {
        String id = uri.getPathSegments().get(index);
        String appendedClause = idColumnName + " = " + id;
        if (selection != null) appendedClause += (" AND " + selection);

        return appendedClause;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);
        int deletedRows;
        switch (match) {
            case 1:
                // A null selection here deletes every row in the table.
                deletedRows = deleteRows(db, "tags", selection, selectionArgs);
                break;
            case 2:
                String appendedClause = appendIdClause(VoiceNoteContract.Tags._ID, uri, 1, selection); //e.g. _id = 10 AND media_id = 300
                deletedRows = deleteRows(db, "tags", appendedClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifications are sent even when no row was deleted.
        contentResolver.notifyChange(uri, null);
        contentResolver.notifyChange(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null);

        return deletedRows;
    }

    // Update methods ==================================================================================================
    private int updateRows(SQLiteDatabase db, String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(tableName, values, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);
        int affectedRows;
        switch (match) {
            case 1:
                // A null selection updates every row in the table.
                affectedRows = updateRows(db, "tags", values, selection, selectionArgs);
                break;
            case 2:
                String appendedClause = appendIdClause(VoiceNoteContract.Tags._ID, uri, 1, selection);
                affectedRows = updateRows(db, "tags", values, appendedClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Like delete, this notifies both URIs whatever the number of affected rows, since a
        // changed media_id alters the grouped counts.
        contentResolver.notifyChange(uri, null);
        contentResolver.notifyChange(VoiceNoteContract.Tags.TAGS_NUMBER_URI, null);
        return affectedRows;
    }
}
