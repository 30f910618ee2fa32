/*
 * Content URIs for channel and entry data, all under one provider authority. The nested classes
 * implement BaseColumns, so queries against these URIs can use its _ID and _COUNT column names.
 */
package com.mivorio.dev728754.app796829;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RssContract {

    public static final class Channels implements BaseColumns {
        public static final Uri CHANNELS_URI = Uri.parse("content://com.mivorio.dev728754.app796829.provider.RSSFeed/channels");
    }

    public static final class Entries implements BaseColumns {
        public static final Uri ENTRIES_LIST_URI = Uri.parse("content://com.mivorio.dev728754.app796829.provider.RSSFeed/entrieslist");
        public static final Uri ENTRIES_URI = Uri.parse("content://com.mivorio.dev728754.app796829.provider.RSSFeed/entries");
    }
}
