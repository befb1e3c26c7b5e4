/*
 * Holds the content URIs that clients use to reach the provider's tags data; Tags inherits the _ID
 * column name from BaseColumns, which the table schema and provider use as the row key.
 */
package com.ralneza.voicenote.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class VoiceNoteContract {

    public static final class Tags implements BaseColumns {
        //Uri
        public static final Uri TAGS_URI = Uri.parse("content://com.ralneza.voicenote/tags");
        /**
         * The provider notifies this URI after each write, so cursors obtained from it refresh
         * whenever tags change.
         */
        public static final Uri TAGS_NUMBER_URI = Uri.parse("content://com.ralneza.voicenote/tagsNumber");
        public static final Uri TAG_ITEM_BASE_URI = Uri.parse("content://com.ralneza.voicenote/tags/");
        public static final Uri TAG_ITEM_URI_PATTERN = Uri.parse("content://com.ralneza.voicenote/tags//#");
    }
}
