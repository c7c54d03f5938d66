/*
 * Content provider over one SQLite table, "item", whose rows hold an index, several URL variants,
 * a type and a status. Two URI forms are matched: the table URI (code 1) and the table URI
 * followed by a numeric row id (code 2). Insert works as an upsert keyed on url plus index, while
 * delete, update and query accept either form. Each operation opens the database through the
 * helper created in onCreate. An open failure gives 0 or null instead of an exception, and only
 * successful changes notify observers of the URI.
 */
package com.norderel.imagedownloader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemDBProvider extends ContentProvider {
    public static final String TAG = ItemDBProvider.class.getSimpleName();
    public static final Uri CONTENT_URI = Uri.parse("content://com.norderel.imagedownloader.itemdbprovider/item");

    /**
     * Opens the database file, creates the table on first open, and uses version 1 as its only
     * schema version.
     */
    public static class ItemDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "imagedownloader_item.db.";
        private static final int DATABASE_VERSION = 1;

        private ItemDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQL errors are logged and thrown again, so a database without the table is not given a
         * version and its creation is tried again on the next open.
         */
        public final void createTable(SQLiteDatabase db) {
            try {
                // Every column except id has a default, so a row inserted with only url and index
                // gets 0 or empty strings for the rest.
                db.execSQL("CREATE TABLE item ( id INTEGER PRIMARY KEY, \"index\" INTEGER DEFAULT 0, base_url TEXT DEFAULT '', url TEXT DEFAULT '', small_url TEXT DEFAULT '', video_url TEXT DEFAULT '', type TEXT DEFAULT '', status TEXT DEFAULT '' )");
            } catch (SQLiteException e) {
                Log.e(getTag(), "createTable");
                throw e;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        /**
         * Only logs the two versions; the table is left unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(getTag(), "onUpgrade from version " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Code 1 matches the whole item table, and code 2 matches one row whose id is the numeric last
     * path segment.
     */
    public static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.norderel.imagedownloader.itemdbprovider", "item", 1);
        URI_MATCHER.addURI("com.norderel.imagedownloader.itemdbprovider", "item/#", 2);
    }

    /**
     * Null until onCreate; each operation opens the database through it at the time of the call.
     */
    public ItemDatabaseHelper dbHelper = null;

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = null;
        try {
            // A failure to open is logged and reported as zero rows deleted instead of being
            // thrown.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "query, getWritableDatabase failed");
            return 0;
        }
        if (db == null) {
            Log.e(TAG, "db is null");
            return 0;
        }
        String where = null;
        int count = -1;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                where = selection;
                break;
            // For .../item/7 the path segments are "item" and "7", so the caller's selection and
            // args are replaced and only row 7 is targeted.
            case 2:
                where = "id = ?";
                args = new String[]{uri.getPathSegments().get(1)};
                break;
            default:
                // The URI is checked only after the database has opened, so an open failure
                // returns 0 even for an unknown URI.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            // If the delete throws, count stays -1, and the check below turns that into 0.
            count = db.delete("item", where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Observers are notified with the request URI only when at least one row changed.
        if (count > 0) {
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }

        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a directory MIME type for the table URI and an item MIME type for a single-row
        // URI.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.norderel.imagedownloader.itemdbprovider.item";
            case 2:
                return "vnd.android.cursor.item/com.norderel.imagedownloader.itemdbprovider.item";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = null;
        try {
            // An open failure returns null before the values and the URI are checked.
            db = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            Log.e(TAG, "query, getWritableDatabase failed");
            e.printStackTrace();
            return null;
        }
        if (db == null) {
            Log.e(TAG, "db == null");
            return null;
        }
        if (values == null) {
            throw new SQLException("Failed to insert row into " + uri + ", values is null");
        }
        long rowId = -1L;
        // Only the table URI is accepted; the returned URI is that URI with the row id added.
        if (URI_MATCHER.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Rows are identified by url and index together, so both must be present.
        if (!(values.containsKey("url") && values.containsKey("index"))) {
            throw new SQLException("Failed to insert row into " + uri + ", not specific url, index");
        }

        String url = values.getAsString("url");
        long index = values.getAsLong("index");
        // index is an SQL keyword, so the column is named quoted when the row is written.
        values = new ContentValues(values);
        values.remove("index");
        values.put("\"index\"", index);

        Cursor c = null;
        try {
            // If the lookup fails, c stays null and the code below does a plain insert.
            c = db.query("item",
                    null/*projectionIn*/,
                    "url=? AND \"index\"=?",
                    new String[]{url, "" + index},
                    null,
                    null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // An existing row with the same url and index is updated instead of inserting a duplicate.
        try {
            // Example: a row with url "u", index 3 and id 7 already exists, so the values are
            // written into row 7 and .../item/7 is returned; if that update changes no row, null
            // is returned.
            if (c == null || c.getCount() == 0) {
                rowId = db.insert("item", null, values);
            } else {
                c.moveToFirst();
                long id = c.getLong(c.getColumnIndexOrThrow("id"));
                rowId = id;
                int count = db.update("item", values, "id=?", new String[]{"" + id});
                if (count < 1) {
                    rowId = -1L;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // db.insert returns -1 on failure, and an SQL exception also leaves rowId at -1, so both
        // cases return null without notifying.
        if (rowId >= 0) {
            Uri insertUri = ContentUris.withAppendedId(uri, rowId);
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(insertUri, null);
            }
            return insertUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "DBProvider onCreate");
        dbHelper = new ItemDatabaseHelper(getContext());
        Log.d(TAG, "DBProvider onCreate finished");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            // Reads use a readable database; an open failure returns a null cursor.
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "query, getReadableDatabase failed");
            return null;
        }
        if (db == null) {
            Log.e(TAG, "db is null");
            return null;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("item");
                break;
            case 2:
                qb.setTables("item");
                // The id from the path becomes the builder's own where clause, which the query
                // ANDs with the caller's selection.
                qb.appendWhere("id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            // An SQL error is logged, and the method then returns a null cursor.
            c = qb.query(db, projection, selection, args, null, null, sortOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "query, getWritableDatabase failed");
            return 0;
        }
        if (db == null) {
            Log.e(TAG, "db is null");
            return 0;
        }
        String where = null;
        int count = -1;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                where = selection;
                break;
            case 2:
                String itemId = uri.getPathSegments().get(1);
                // Example: .../item/5 with selection "status=?" and args ["done"] gives "id = ?
                // AND (status=?)" with args ["5", "done"]; the id goes first to match the first
                // placeholder.
                if (!TextUtils.isEmpty(selection)) {
                    where = "id = ? AND (" + selection + ")";
                    List<String> selectionArgs = new ArrayList<>();
                    selectionArgs.add(itemId);
                    if (args != null) {
                        selectionArgs.addAll(Arrays.asList(args));
                    }
                    args = selectionArgs.toArray(new String[selectionArgs.size()]);
                } else {
                    where = "id = ?";
                    args = new String[]{itemId};
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            // As in delete, an exception leaves count at -1, and the method returns 0.
            count = db.update("item", values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (count > 0) {
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }

        return 0;
    }

    public static String getTag() {
        return TAG;
    }
}
