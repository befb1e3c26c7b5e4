/*
 * Opens voicenote.db for the provider at schema version 1; SQLiteOpenHelper calls onCreate only
 * when the database has no stored version yet, and onCreate builds the single tags table.
 */
package com.ralneza.voicenote.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VoiceNoteDatabaseHelper extends SQLiteOpenHelper {

    public VoiceNoteDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this version number with the one stored in the file to decide
        // whether to call onCreate or onUpgrade.
        super(context, "voicenote.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTagsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
    }

    // Create Methods ==================================================================================================
    private void createTagsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + "tags" + " (");
        // AUTOINCREMENT ids begin at 1 and are not reused, which insertTag relies on with its
        // rowId > 0 check.
        sb.append(VoiceNoteContract.Tags._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("media_id" + " INTEGER NOT NULL,");
        sb.append("tag_time" + " INTEGER NOT NULL");
        sb.append(");");

        db.execSQL(sb.toString());
    }

}
