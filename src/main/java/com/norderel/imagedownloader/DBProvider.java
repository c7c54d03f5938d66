/*
 * Exposes two SQLite tables, favorite and viewer, through a content provider whose URIs name
 * either a whole table or one row by numeric id. Each operation opens the database through the
 * helper created in onCreate and maps the URI to a table and where clause with the shared matcher.
 * It then runs the statement and, when something changed, notifies the content resolver so
 * observers of the URI can reload. insert and bulkInsert first look for an existing row with the
 * same key columns: insert updates that row in place, while bulkInsert skips it. Schema creation
 * and version upgrades live in the nested helper.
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

public class DBProvider extends ContentProvider {
  public static final String logTag = DBProvider.class.getSimpleName();
  /**
   * Set in onCreate and used by every CRUD method, so it is null only until the provider has been
   * created.
   */
  public DatabaseHelper dbHelper = null;
  /**
   * Match codes returned by URI_MATCHER: odd codes select a whole table, even codes one row whose
   * id is the last path segment.
   */
  private static final int FAVORITE = 1;
  private static final int FAVORITE_ID = 2;
  private static final int VIEWER = 3;
  private static final int VIEWER_ID = 4;

  /**
   * Collection URIs for clients; appending a row id, as insert does, yields a URI that matches
   * FAVORITE_ID or VIEWER_ID.
   */
  public static final Uri FAVORITE_URI = Uri.parse("content://com.norderel.imagedownloader.dbprovider/favorite");
  public static final Uri VIEWER_URI = Uri.parse("content://com.norderel.imagedownloader.dbprovider/viewer");

  public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // The authority here must equal the one in FAVORITE_URI and VIEWER_URI, or those URIs get
    // NO_MATCH and are rejected. The # wildcard accepts only digits, so favorite/7 matches
    // FAVORITE_ID while favorite/abc matches nothing.
    URI_MATCHER.addURI("com.norderel.imagedownloader.dbprovider", "favorite",
        DBProvider.FAVORITE);
    URI_MATCHER.addURI("com.norderel.imagedownloader.dbprovider", "favorite/#",
        DBProvider.FAVORITE_ID);
    URI_MATCHER.addURI("com.norderel.imagedownloader.dbprovider", "viewer",
        DBProvider.VIEWER);
    URI_MATCHER.addURI("com.norderel.imagedownloader.dbprovider", "viewer/#",
        DBProvider.VIEWER_ID);
  }

  /**
   * The framework calls onCreate for a new database file and onUpgrade when the stored version is
   * below DATABASE_VERSION.
   */
  public static class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "imagedownloader.db.";
    /**
     * Raising this value makes onUpgrade run with it as newVersion, so onUpgrade needs a branch
     * for the new number or existing databases keep their schema.
     */
    private static final int DATABASE_VERSION = 4;

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createTables(db);
    }

    /**
     * Both tables are created in one try block. If the first statement fails, for example because
     * favorite already exists, viewer is not created, and the failure is logged and thrown again,
     * so the version is not recorded without the tables.
     */
    public final void createTables(SQLiteDatabase db) {
      try {
        db.execSQL("CREATE TABLE favorite ( "
            + "id INTEGER PRIMARY KEY, "
            + "time INTEGER DEFAULT '', "
            + "type TEXT DEFAULT '', "
            + "title TEXT DEFAULT '', "
            + "data TEXT DEFAULT '' ,"
            + "query_time INTEGER DEFAULT 0 )");
        db.execSQL("CREATE TABLE viewer ( "
            + "id INTEGER PRIMARY KEY, "
            + "folder TEXT DEFAULT '', "
            + "reverse INTEGER DEFAULT 0 )");
      } catch (SQLiteException e) {
        Log.e(DBProvider.getTag(), "createTable");
        throw e;
      }
    }

    /**
     * Errors are logged and swallowed, so a following createTables still runs and fails loudly if
     * a table survived.
     */
    public final void dropTables(SQLiteDatabase db) {
      try {
        db.execSQL("DROP TABLE IF EXISTS favorite");
        db.execSQL("DROP TABLE IF EXISTS viewer");
      } catch (Exception ex) {
        Log.e(DBProvider.getTag(), "dropTable failed");
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.i(DBProvider.getTag(), "onUpgrade from version " + oldVersion + " to " + newVersion);

      // Upgrades branch on the target version: moving to 2, or from 1 to 4, drops both tables
      // and recreates them, so every stored row is lost. Pairs not listed below, such as 3 to 3
      // or 2 to 5, change nothing.
      if (newVersion == 2) {
        dropTables(db);
        createTables(db);
      } else if (newVersion == 3){
        if (oldVersion == 2) {
          // Adds the query_time column that createTables defines to a favorite table from version
          // 2; other starting versions are left as they are.
          db.execSQL("ALTER TABLE favorite ADD COLUMN query_time INTEGER DEFAULT 0");
        }
      } else if (newVersion == 4) {
        if (oldVersion == 1) {
          dropTables(db);
          createTables(db);
        } else if (oldVersion == 2) {
          // A version 2 database needs both the query_time column and the viewer table, while a
          // version 3 one, handled next, only needs viewer.
          db.execSQL("ALTER TABLE favorite ADD COLUMN query_time INTEGER DEFAULT 0");
          db.execSQL("CREATE TABLE viewer ( "
              + "id INTEGER PRIMARY KEY, "
              + "folder TEXT DEFAULT '', "
              + "reverse INTEGER DEFAULT 0 )");
        } else if (oldVersion == 3) {
          db.execSQL("CREATE TABLE viewer ( "
              + "id INTEGER PRIMARY KEY, "
              + "folder TEXT DEFAULT '', "
              + "reverse INTEGER DEFAULT 0 )");
        }
      }
    }
  }

  public static String getTag() {
    return DBProvider.logTag;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db;
    try {
      // Opening can create or upgrade the database and may throw; that failure is reported as zero
      // rows deleted rather than as an exception.
      db = dbHelper.getWritableDatabase();
    } catch (Exception e) {
      Log.e(logTag, "query, getWritableDatabase failed");
      return 0;
    }

    if (db == null) {
      Log.e(logTag, "db is null");
      return 0;
    }

    String table, whereClause;
    String[] whereArgs;
    int count = -1;
    // Table URIs pass the caller's selection through unchanged; id URIs ignore it and bind the
    // last path segment. For favorite/7, getPathSegments() is [favorite, 7], so the clause becomes
    // id = ? with 7.
    switch (URI_MATCHER.match(uri)) {
    case FAVORITE:
      table = "favorite";
      whereClause = selection;
      whereArgs = selectionArgs;
      break;
    case FAVORITE_ID:
      table = "favorite";
      whereClause = "id = ?";
      whereArgs = new String[] { uri.getPathSegments().get(1) };
      break;
    case VIEWER:
      table = "viewer";
      whereClause = selection;
      whereArgs = selectionArgs;
      break;
    case VIEWER_ID:
      table = "viewer";
      whereClause = "id = ?";
      whereArgs = new String[] { uri.getPathSegments().get(1) };
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // A failing delete leaves count at -1, which the check below turns into a return of 0.
    try {
      count = db.delete(table, whereClause, whereArgs);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (count > 0) {
      if ((getContext() != null) && (getContext().getContentResolver() != null)) {
        // Observers of the exact URI passed in are notified, and only when at least one row was
        // removed.
        getContext().getContentResolver().notifyChange(uri, null);
      }
    } else {
      return 0;
    }
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // dir types describe a table URI that can yield many rows, item types a single row chosen by
    // id.
    switch (URI_MATCHER.match(uri)) {
    case FAVORITE:
      return "vnd.android.cursor.dir/com.norderel.imagedownloader.dbprovider.favorite";
    case FAVORITE_ID:
      return "vnd.android.cursor.item/com.norderel.imagedownloader.dbprovider.favorite";
    case VIEWER:
      return "vnd.android.cursor.dir/com.norderel.imagedownloader.dbprovider.viewer";
    case VIEWER_ID:
      return "vnd.android.cursor.item/com.norderel.imagedownloader.dbprovider.viewer";
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db;
    try {
      db = dbHelper.getWritableDatabase();
    } catch (SQLException sqle) {
      Log.e(logTag, "query, getWritableDatabase failed");
      sqle.printStackTrace();
      return null;
    }

    if (db == null) {
      Log.e(logTag, "db == null");
      return null;
    }

    String finalTableName;
    ContentValues finalValues;
    long result = -1;

    // This check comes before the URI is matched, so null values fail with SQLException even for a
    // URI that would also be rejected.
    if (values == null) {
      throw new SQLException("Failed to insert row into " + uri + ", values is null");
    }
    finalValues = values;

    // Only table URIs are accepted; an id URI such as favorite/3 falls to default and throws.
    switch (URI_MATCHER.match(uri)) {
    case FAVORITE:
      if (!finalValues.containsKey("data") ||
          !finalValues.containsKey("title") ||
          !finalValues.containsKey("type")) {
        throw new SQLException("Failed to insert row into " + uri
            + ", not specific data ,title or type");
      }
      finalTableName = "favorite";
      String data = finalValues.getAsString("data");
      String type = finalValues.getAsString("type");
      Cursor fCursor = null;
      // A favorite is identified by its data and type pair. If the lookup throws, the cursor stays
      // null and the values are inserted as a new row.
      try {
        fCursor = db.query(finalTableName, null,
            "data=? AND type=?",
            new String[]{ data, type },
            null, null, null);
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
      try {
        if (fCursor == null || fCursor.getCount() == 0) {
          result = db.insert(finalTableName, null, finalValues);
          // This break leaves the switch, and the finally block below still closes the cursor
          // before that happens.
          break;
        }
        fCursor.moveToFirst();
        // When rows match, the new values overwrite the first one and its id becomes the result.
        // For example, an existing row 5 with the same data and type is updated and favorite/5 is
        // returned. Other matching rows are left untouched.
        long rowId = fCursor.getLong(fCursor.getColumnIndexOrThrow("id"));
        result = rowId;
        int count = db.update(finalTableName, finalValues, "id=?", new String[]{rowId + ""});
        if(count < 1) {
          result = -1;
          break;
        }
        break;
      } catch (SQLException ex) {
        ex.printStackTrace();
        result = -1;
      } finally {
        if (fCursor != null) {
          fCursor.close();
        }
      }
      break;
    case VIEWER:
      if (!finalValues.containsKey("folder") ||
          !finalValues.containsKey("reverse")) {
        throw new SQLException("Failed to insert row into " + uri
            + ", not specific folder or reverse");
      }
      finalTableName = "viewer";
      String folder = finalValues.getAsString("folder");
      Cursor vCursor = null;
      try {
        // viewer rows are keyed by folder alone; the rest of this branch follows the favorite
        // case.
        vCursor = db.query(finalTableName, null,
            "folder=?",
            new String[]{ folder },
            null, null, null);
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
      try {
        if (vCursor == null || vCursor.getCount() == 0) {
          result = db.insert(finalTableName, null, finalValues);
          break;
        }
        vCursor.moveToFirst();
        long rowId = vCursor.getLong(vCursor.getColumnIndexOrThrow("id"));
        result = rowId;
        int count = db.update(finalTableName, finalValues, "id=?", new String[]{rowId + ""});
        if (count < 1) {
          result = -1;
          break;
        }
        break;
      } catch (SQLException ex) {
        ex.printStackTrace();
        result = -1;
      } finally {
        if (vCursor != null) {
          vCursor.close();
        }
      }
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // db.insert reports failure as -1, and a failed update also sets -1, so any non-negative id
    // yields the row URI. For example, viewer with id 12 gives viewer/12, and observers of that
    // row URI are notified.
    if (result >= 0) {
      Uri retUri = ContentUris.withAppendedId(uri, result);
      // notifyChange
      if ((getContext() != null) && (getContext().getContentResolver() != null)) {
        getContext().getContentResolver().notifyChange(retUri, null);
      }
      return retUri;
    }
    return null;
  }

  @Override
  public boolean onCreate() {
    Log.d(getTag(), "DBProvider onCreate");
    // Only builds the helper; the database file is opened, created or upgraded on the first
    // getReadableDatabase or getWritableDatabase call in a CRUD method.
    dbHelper = new DatabaseHelper(getContext());
    Log.d(getTag(), "DBProvider onCreate finished");
    return true;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    SQLiteDatabase db;
    try {
      db = dbHelper.getWritableDatabase();
    } catch (SQLException sqle) {
      Log.e(logTag, "query, getWritableDatabase failed");
      sqle.printStackTrace();
      return 0;
    }

    if (db == null) {
      Log.e(logTag, "db == null");
      return 0;
    }

    int numInserted = 0;
    String finalTableName;
    ContentValues finalValues;
    // All rows go into one transaction, so the inserts are committed together, or, after an
    // exception escapes the switch, rolled back together.
    db.beginTransaction();
    boolean success = true;
    try {
      switch (URI_MATCHER.match(uri)) {
      case FAVORITE:
        for (ContentValues value : values) {
          finalValues = value;
          if (!finalValues.containsKey("data") ||
              !finalValues.containsKey("title") ||
              !finalValues.containsKey("type")) {
            // A row missing a required key is skipped and not counted, while insert would throw
            // for the same values.
            continue;
          }
          finalTableName = "favorite";
          String data = finalValues.getAsString("data");
          String type = finalValues.getAsString("type");
          Cursor fCursor = null;
          try {
            fCursor = db.query(finalTableName, null,
                "data=? AND type=?",
                new String[]{ data, type },
                null, null, null);
          } catch (SQLException ex) {
            ex.printStackTrace();
          }
          try {
            // Unlike insert, an existing row with the same data and type is left as it is and not
            // counted; only a new row with a positive id adds to numInserted.
            if (fCursor == null || fCursor.getCount() == 0) {
              long rowId = db.insert(finalTableName, null, finalValues);
              if (rowId > 0) {
                numInserted++;
              }
              continue;
            }
          } catch (SQLException ex) {
            ex.printStackTrace();
          } finally {
            if (fCursor != null) {
              fCursor.close();
            }
          }
        }
        break;
      case VIEWER:
        for (ContentValues value : values) {
          finalValues = value;
          if (!finalValues.containsKey("folder") ||
              !finalValues.containsKey("reverse")) {
            continue;
          }
          finalTableName = "viewer";
          String folder = finalValues.getAsString("folder");
          Cursor vCursor = null;
          try {
            vCursor = db.query(finalTableName, null,
                "folder=?",
                new String[]{ folder },
                null, null, null);
          } catch (SQLException ex) {
            ex.printStackTrace();
          }
          try {
            if (vCursor == null || vCursor.getCount() == 0) {
              long rowId = db.insert(finalTableName, null, finalValues);
              if (rowId > 0) {
                numInserted++;
              }
              continue;
            }
          } catch (SQLException ex) {
            ex.printStackTrace();
          } finally {
            if (vCursor != null) {
              vCursor.close();
            }
          }
        }
        break;
      default:
        // This throw lands in the catch below, so an unknown or id URI makes bulkInsert return 0
        // instead of propagating the exception.
        throw new IllegalArgumentException("Unknown URI " + uri);
      }
    } catch (Exception ex) {
      success = false;
      numInserted = 0;
    } finally {
      // The transaction is committed only when no exception escaped and at least one row went in;
      // otherwise endTransaction rolls it back.
      if (success && (numInserted > 0)) {
        db.setTransactionSuccessful();
      }
      db.endTransaction();
    }

    // One notification on the table URI covers the whole batch.
    if ((numInserted > 0) && (getContext() != null) &&
        (getContext().getContentResolver() != null)) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return numInserted;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder)
  {
    SQLiteDatabase db;
    try {
      // Read access is enough here; a failure to open returns null instead of throwing.
      db = dbHelper.getReadableDatabase();
    } catch (Exception e) {
      Log.e(logTag, "query, getReadableDatabase failed");
      return null;
    }

    if (db == null) {
      Log.e(logTag, "db is null");
      return null;
    }

    SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
    switch (URI_MATCHER.match(uri)) {
      case FAVORITE: {
        qBuilder.setTables("favorite");
        break;
      }
      case FAVORITE_ID: {
        qBuilder.setTables("favorite");
        // The two appendWhere calls build id=<segment> in the builder's own where part, which the
        // builder joins to the caller's selection with AND. The # pattern guarantees digits, so
        // viewer/4 gives id=4.
        qBuilder.appendWhere("id=");
        qBuilder.appendWhere(uri.getPathSegments().get(1));
        break;
      }
      case VIEWER: {
        qBuilder.setTables("viewer");
        break;
      }
      case VIEWER_ID: {
        qBuilder.setTables("viewer");
        qBuilder.appendWhere("id=");
        qBuilder.appendWhere(uri.getPathSegments().get(1));
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    Cursor c = null;
    try {
      // A SQL error, for example in the caller's selection or projection, yields null rather than
      // an exception.
      c = qBuilder.query(db, projection, selection,
          selectionArgs, null, null, sortOrder);
    } catch (SQLException sqle) {
      sqle.printStackTrace();
      return null;
    }
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs)
  {
    SQLiteDatabase db;
    try {
      db = dbHelper.getWritableDatabase();
    } catch (Exception e) {
      Log.e(logTag, "query, getWritableDatabase failed");
      return 0;
    }

    if (db == null) {
      Log.e(logTag, "db is null");
      return 0;
    }

    String table, whereClause;
    String[] whereArgs;
    int count = -1;
    String id;
    List<String> selArgsList;
    // Unlike delete, id URIs here keep the caller's selection and add the id condition to it.
    switch (URI_MATCHER.match(uri)) {
      case FAVORITE: {
        table = "favorite";
        whereClause = selection;
        whereArgs = selectionArgs;
        break;
      }
      case FAVORITE_ID: {
        table = "favorite";
        id = uri.getPathSegments().get(1);
        if (!TextUtils.isEmpty(selection)) {
          // The id placeholder comes first, so its argument must lead the list: viewer/3 with
          // selection reverse = ? and args [1] becomes id = ? AND (reverse = ?) with [3, 1]. The
          // parentheses stop an OR in the caller's selection from widening the match beyond that
          // id.
          whereClause = "id = ? AND (" + selection + ')';
          selArgsList = new ArrayList<String>();
          selArgsList.add(id);
          if (selectionArgs != null) {
            selArgsList.addAll(Arrays.asList(selectionArgs));
          }
          whereArgs = selArgsList.toArray(new String[0]);
        }
        else {
          whereClause = "id = ?";
          whereArgs = new String[]{id};
        }
        break;
      }
      case VIEWER: {
        table = "viewer";
        whereClause = selection;
        whereArgs = selectionArgs;
        break;
      }
      case VIEWER_ID: {
        table = "viewer";
        id = uri.getPathSegments().get(1);
        if (!TextUtils.isEmpty(selection)) {
          whereClause = "id = ? AND (" + selection + ')';
          selArgsList = new ArrayList<String>();
          selArgsList.add(id);
          if (selectionArgs != null) {
            selArgsList.addAll(Arrays.asList(selectionArgs));
          }
          whereArgs = selArgsList.toArray(new String[0]);
        }
        else {
          whereClause = "id = ?";
          whereArgs = new String[]{id};
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    try {
      // As in delete, an exception leaves count at -1, and the method then returns 0 without
      // notifying.
      count = db.update(table, values, whereClause, whereArgs);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (count > 0) {
      if ((getContext() != null) && (getContext().getContentResolver() != null)) {
        getContext().getContentResolver().notifyChange(uri, null);
      }
    } else {
      return 0;
    }
    return count;
  }
}
