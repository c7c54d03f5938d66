/*
 * Stores and reads history records and viewer folder entries through the app's content provider,
 * using the favorite URI for records and the viewer URI for folders. HistoryRecord converts
 * between cursor rows, ContentValues and JSON lists, and the static methods query, insert, update
 * and delete rows with it. An id of -1 marks a row not yet stored. Saving such a row inserts it
 * with the id column removed so the provider assigns one, while save on a known id goes to update
 * and update on -1 goes to save. Database methods are synchronized on the class and catch
 * exceptions, returning null, an empty list or false instead.
 */
package app.hash;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.viewer.RevertEntry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.norderel.imagedownloader.DBProvider;

import app.instagram.ProfileMediaTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.crawler.PageTask;
import app.download.Download;
import app.image.search.ImageSearchTask;

public class RecordStore {

    public static class HistoryRecord {

        /**
         * -1 means the record has no row yet; saveRecord and updateRecord branch on it.
         */
        public long id = -1;
        @Expose @SerializedName("title") public String title = null;
        @Expose @SerializedName("data") public String data = null;
        @Expose @SerializedName("type") public String type = null;
        /**
         * Set only by fromCursor; the five-argument constructor leaves it 0, and toContentValues
         * then writes 0.
         */
        public long time = 0;
        /**
         * touchRecord sets this column to the current time in milliseconds.
         */
        public long queryTime = 0;

        public HistoryRecord(long _id, String _title, String _data, String _type, long _queryTime) {

            this.id = _id;
            this.title = _title;
            this.data = _data;
            this.type = _type;
            this.queryTime = _queryTime;
        }

        public HistoryRecord() {
        }

        /**
         * Reads the row at the cursor's current position, so the caller must first move the cursor
         * onto a row. If any of the six columns is missing, getColumnIndexOrThrow throws and null
         * is returned, which is why callers check the result.
         */
        public static HistoryRecord fromCursor(Cursor cursor) {

            if (cursor == null) {
                return null;
            }

            HistoryRecord record = null;

            try {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                long queryTime = cursor.getLong(cursor.getColumnIndexOrThrow("query_time"));

                record = new HistoryRecord();
                record.id = id;
                record.title = title;
                record.data = data;
                record.type = type;
                record.time = time;
                record.queryTime = queryTime;

            } catch (IllegalArgumentException exception) {

                exception.printStackTrace();
            }

            return record;
        }

        /**
         * Puts all six columns including id. Inserting callers remove id so the provider assigns
         * one, while updates keep it.
         */
        public static ContentValues toContentValues(HistoryRecord record) {

            if (record == null) {
                return null;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put("id", record.getId());
            contentValues.put("title", record.getTitle());
            contentValues.put("data", record.getData());
            contentValues.put("type", record.getType());
            contentValues.put("time", record.getTime());
            contentValues.put("query_time", record.getQueryTime());

            return contentValues;
        }

        /**
         * Returns null for empty input and for JSON that Gson cannot parse, since the exception is
         * swallowed. A JSON array yields an ArrayList of records.
         */
        public static List<HistoryRecord> parseList(String listJson) {

            if (TextUtils.isEmpty(listJson)) {
                return null;
            }

            List<HistoryRecord> recordList = null;
            Gson mapper = new Gson();

            try {
                recordList = mapper.fromJson(listJson, new TypeToken<ArrayList<HistoryRecord>>() {
                }.getType());

            } catch (Exception e) {

            }

            return recordList;
        }

        public static String toJson(List<HistoryRecord> recordList) {

            // A null or empty list gives null rather than "[]", mirroring parseList, which returns
            // null for empty input.
            return recordList == null || recordList.size() == 0 ? null : new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(recordList);
        }

        public static ContentValues toValues(HistoryRecord record) {
            return toContentValues(record);
        }

        public String getData() {
            return data;
        }

        public long getId() {
            return id;
        }

        public long getQueryTime() {
            return queryTime;
        }

        public long getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /**
     * Matches on the exact type and data pair. When several rows match, the first one the provider
     * returns is used, since no sort order is given. A null context throws inside the try and
     * yields null.
     */
    public static synchronized HistoryRecord findRecord(Context context, String type, String data) {

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(data)) {

            return null;
        }

        HistoryRecord historyRecord = null;
        Cursor cursor = null;

        try {
            String where = "type=? AND data=?";
            String[] args = new String[]{type, data};

            cursor = context.getContentResolver().query(DBProvider.FAVORITE_URI, null, where, args, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                historyRecord = HistoryRecord.fromCursor(cursor);
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Closing in finally releases the cursor even when the query or fromCursor throws.
            if (cursor != null) {

                cursor.close();
            }
        }

        return historyRecord;
    }

    /**
     * Same lookup as findRecord, but on the viewer URI keyed by folder, with RevertEntry reading
     * the row.
     */
    public static synchronized RevertEntry findFolder(Context context, String folder) {

        if (TextUtils.isEmpty(folder)) {

            return null;
        }

        RevertEntry entry = null;
        Cursor cursor = null;

        try {
            String where = "folder=?";
            String[] args = new String[]{folder};

            cursor = context.getContentResolver().query(DBProvider.VIEWER_URI, null, where, args, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                entry = RevertEntry.fromCursor(cursor);
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Checks task subclasses first, then matches the URL against three PageTask board tests in
     * order; the first match wins. A null task or a URL matching none of them gives "url".
     */
    public static String getSourceType(Download task) {

        if (task == null) {
            return "url";
        } else if (task instanceof ImageSearchTask) {
            return "keyword";
        } else if (task instanceof ProfileMediaTask) {
            return "instagram_id";
        }

        final String url = task.getUrl();

        if (PageTask.isBeautyBoard(url)) {
            return "ptt_beauty";
        }

        if (PageTask.isSexBoard(url)) {
            return "ptt_sex";
        }

        if (PageTask.isGossipingBoard(url)) {
            return "ptt_gossiping";
        }

        return "url";
    }

    /**
     * Never returns null: the list is empty when the context is null, the query fails or nothing
     * matches. An empty type applies no filter and returns every row. Rows that fromCursor cannot
     * read are skipped.
     */
    public static synchronized List<HistoryRecord> queryRecords(Context context, String type, List<Pair<String, Boolean>> sorts) {

        List<HistoryRecord> historyRecords = new ArrayList<>();

        if (context == null) {
            return historyRecords;
        }

        Cursor cursor = null;

        try {
            String selection = null;
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(type)) {
                selection = "type=?";
                selectionArgs = new String[]{type};
            }

            cursor = context.getContentResolver().query(DBProvider.FAVORITE_URI, null, selection, selectionArgs, "id DESC");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    HistoryRecord record = HistoryRecord.fromCursor(cursor);
                    if (record != null) {
                        historyRecords.add(record);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        // The given SQL orders by id; the requested columns, each ascending or not, order the
        // list here, the first pair first.
        if (sorts != null && !sorts.isEmpty()) {
            // Example: sorts [("type", true), ("time", false)] orders records by type from A to Z
            // ignoring case, and records of equal type by time, newest first. Collections.sort is
            // stable, so records equal on every column keep their id DESC order.
            Collections.sort(historyRecords, (lhs, rhs) -> {
                for (Pair<String, Boolean> sort : sorts) {
                    int result = compareColumn(lhs, rhs, sort.first);
                    if (result != 0) {
                        // A true flag keeps ascending order; false negates the result to sort
                        // descending.
                        return sort.second ? result : -result;
                    }
                }
                return 0;
            });
        }

        return historyRecords;
    }

    /**
     * Any column other than "time" or "type" compares by title, so an unknown name sorts by title.
     * Null strings compare as empty, which places them before any non-empty value in ascending
     * order.
     */
    private static int compareColumn(HistoryRecord lhs, HistoryRecord rhs, String column) {

        if ("time".equals(column)) {
            return Long.compare(lhs.getTime(), rhs.getTime());
        }

        String left = "type".equals(column) ? lhs.getType() : lhs.getTitle();
        String right = "type".equals(column) ? rhs.getType() : rhs.getTitle();

        return String.CASE_INSENSITIVE_ORDER.compare(left == null ? "" : left, right == null ? "" : right);
    }

    /**
     * Returns true only when the provider hands back a row URI. The record's id is not set to the
     * new row id, so saving the same object again inserts another row.
     */
    public static synchronized boolean saveRecord(Context context, HistoryRecord record) {

        if (context == null || record == null) {

            return false;
        }

        // A known id turns save into update. updateRecord sends only -1 back here, so the two
        // methods cannot call each other in a loop.
        if (record.getId() != -1) {

            return updateRecord(context, record);
        }

        boolean success = false;

        try {
            ContentValues values = HistoryRecord.toContentValues(record);

            if (values == null) {
                return false;
            }

            values.remove("id");

            Uri rowUri = context.getContentResolver().insert(DBProvider.FAVORITE_URI, values);

            success = rowUri != null;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Same flow as saveRecord, but for viewer entries: it branches on getRecordId and inserts into
     * the viewer URI.
     */
    public static synchronized boolean saveFolder(Context context, RevertEntry entry) {

        if (context == null || entry == null) {

            return false;
        }

        if (entry.getRecordId() != -1) {

            return updateFolder(context, entry);
        }

        boolean success = false;

        try {
            ContentValues values = RevertEntry.toContentValues(entry);

            if (values == null) {
                return false;
            }

            values.remove("id");

            Uri rowUri = context.getContentResolver().insert(DBProvider.VIEWER_URI, values);

            success = rowUri != null;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Inserts every record as a new row with its id dropped. Success requires the provider to
     * report exactly as many rows as were given. A null record leaves its slot null, and only
     * non-null slots have id removed.
     */
    public static synchronized boolean saveRecords(Context context, List<HistoryRecord> historyRecords) {

        if (context == null || historyRecords == null || historyRecords.size() == 0) {

            return false;
        }

        boolean success = false;

        int valueSize = historyRecords.size();
        ContentValues[] values = new ContentValues[valueSize];

        for (int index = 0; index < valueSize; index++) {

            values[index] = HistoryRecord.toContentValues(historyRecords.get(index));
            if (values[index] != null) {
                values[index].remove("id");
            }
        }

        try {
            int row = context.getContentResolver().bulkInsert(DBProvider.FAVORITE_URI, values);

            success = row == valueSize;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Deletes every row matching the type and data pair, and reports true if at least one row was
     * removed.
     */
    public static synchronized boolean deleteRecord(Context context, String type, String data) {

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(data)) {

            return false;
        }

        boolean success = false;

        try {
            String where = "type=? AND data=?";
            String[] args = new String[]{type, data};

            int row = context.getContentResolver().delete(DBProvider.FAVORITE_URI, where, args);

            success = row > 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Builds one "id IN" clause for the whole list. Example: ids [3, null, 7] give "id IN (?,?)"
     * with the arguments "3" and "7"; null entries are skipped.
     */
    public static synchronized boolean deleteRecords(Context context, List<Long> idList) {

        if (context == null || idList == null) {

            return false;
        }

        if (idList.size() == 0) {

            return false;
        }

        boolean success = false;
        StringBuilder builder = new StringBuilder();
        List<String> idArgs = new ArrayList<>();

        try {
            for (Long id : idList) {

                if (id == null) {
                    continue;
                }

                // one placeholder per id
                builder.append("?").append(",");
                idArgs.add(String.valueOf(id));
            }

            // Drops the trailing comma. If every id is null, the builder is empty and substring(0,
            // -1) throws, which the catch turns into false.
            String placeholders = builder.substring(0, builder.length() - 1);

            String where = "id IN (" + placeholders + ")";
            String[] args = idArgs.toArray(new String[0]);

            int row = context.getContentResolver().delete(DBProvider.FAVORITE_URI, where, args);

            success = row > 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Writes every column to the URI built from the record's id. No selection is passed, so the
     * row is chosen by that id path alone.
     */
    public static synchronized boolean updateRecord(Context context, HistoryRecord record) {

        if (context == null || record == null) {

            return false;
        }

        if (record.getId() == -1) {

            return saveRecord(context, record);
        }

        boolean success = false;

        try {
            ContentValues values = HistoryRecord.toContentValues(record);

            if (values == null) {
                return false;
            }

            Uri uri = getRecordUri(record);

            int row = context.getContentResolver().update(uri, values, null, null);

            success = row > 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Same as updateRecord, but for viewer entries addressed by getRecordId on the viewer URI.
     */
    public static synchronized boolean updateFolder(Context context, RevertEntry entry) {

        if (context == null || entry == null) {

            return false;
        }

        if (entry.getRecordId() == -1) {

            return saveFolder(context, entry);
        }

        boolean success = false;

        try {
            ContentValues values = RevertEntry.toContentValues(entry);

            if (values == null) {
                return false;
            }

            Uri uri = getFolderUri(entry);

            int row = context.getContentResolver().update(uri, values, null, null);

            success = row > 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Updates only query_time, to the current time. Unlike updateRecord, an id of -1 returns false
     * instead of inserting. The id-suffixed URI and the id=? selection both name the same row.
     */
    public static synchronized boolean touchRecord(Context context, HistoryRecord record) {

        if (context == null || record == null) {

            return false;
        }

        if (record.getId() == -1) {

            return false;
        }

        boolean success = false;

        try {
            ContentValues values = new ContentValues();

            values.put("query_time", System.currentTimeMillis());

            Uri uri = getRecordUri(record);

            String where = "id=?";
            String[] whereArgs = new String[]{"" + record.getId()};

            int row = context.getContentResolver().update(uri, values, where, whereArgs);

            success = row > 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Appends the id as a path segment; for example, id 42 gives the favorite URI followed by
     * "/42". The record must not be null.
     */
    public static synchronized Uri getRecordUri(HistoryRecord record) {

        return ContentUris.withAppendedId(DBProvider.FAVORITE_URI, record.getId());
    }

    /**
     * Builds the viewer row URI from getRecordId in the same way; an entry with id -1 would get
     * "/-1" appended.
     */
    public static synchronized Uri getFolderUri(RevertEntry entry) {

        return ContentUris.withAppendedId(DBProvider.VIEWER_URI, entry.getRecordId());
    }
}
