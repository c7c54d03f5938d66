/*
 * Stores and reads config values through Android's content provider interface, backed by the
 * shared ConfigStore instance fetched in onCreate. Reads go through getType, which returns the
 * value stored under the URI's last path segment. Writes go through insert, which takes a
 * config_key and config_value pair. Delete, query and update do nothing.
 */
package com.norderel.imagedownloader.pref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import config.ConfigStore;

// Exposes config values through a content provider
public class PrefProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://com.norderel.imagedownloader.prefprovider");

    /**
     * Stays null until onCreate runs; getType and insert both check for null, so calls before then
     * read null or drop the write.
     */
    public ConfigStore configStore;

    @Override
    public String getType(Uri uri) {
        String key = uri.getLastPathSegment();
        return configStore != null ? configStore.getValue(key) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        String key = (String) contentValues.get("config_key");
        String val = (String) contentValues.get("config_value");

        if (configStore != null) {
            configStore.setValue(key, val);
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        configStore = ConfigStore.getInstance();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
