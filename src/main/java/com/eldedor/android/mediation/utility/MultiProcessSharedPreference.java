/*
 * Reads and writes single typed values through a content provider, queried by PluginProviderClient
 * with the context from RePlugin.getPluginContext(). Each get or put pairs the key with a type
 * name to build the provider URI through SharedPreferenceContentProvider.getContentUri. A get then
 * reads column 0 of the first row of the returned cursor, and a put sends a ContentValues holding
 * just that key and value. Every exception is caught and printed, so a get falls back to the
 * caller's default and a put does nothing visible.
 */
package com.eldedor.android.mediation.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.p.PluginProviderClient;

/**
 * 多进程SharePreference
 */
public class MultiProcessSharedPreference {

    /**
     * Type names sent with each key to getContentUri; each getter and setter uses the one matching
     * its Java type, so getLong sends long.
     */
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String FLOAT_TYPE = "float";
    public static final String INT_TYPE = "integer";
    public static final String LONG_TYPE = "long";
    public static final String STRING_TYPE = "string";
    private Context context;
    
    /**
     * Returns column 0 of the first row as a string, or the default when the cursor is null or has
     * no rows. Any non-null cursor is closed in both cases.
     */
    private static String getStringValue(Cursor cursor,String defaultValue)
    {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getString(0);
            }
            cursor.close();
        }
        return defaultValue;
    }

    /**
     * Booleans come back as ints: any value above zero reads as true, and zero or a negative value
     * reads as false. A missing row keeps the default.
     */
    private static boolean getBooleanValue(Cursor cursor, boolean defaultValue) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int t = cursor.getInt(0);
                if (t > 0)
                {
                    defaultValue = true;
                }
                else
                {
                    defaultValue = false;
                }
            }
            cursor.close();
        }
        return defaultValue;
    }
    /**
     * Same pattern as getStringValue for int, and likewise for long and float below: column 0 of
     * the first row, else the default, with the cursor closed either way.
     */
    private static int getIntValue(Cursor cursor, int defaultValue) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getInt(0);
            }
            cursor.close();
        }
        return defaultValue;
    }
    private static long getLongValue(Cursor cursor, long defaultValue) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getLong(0);
            }
            cursor.close();
        }
        return defaultValue;
    }
    private static float getFloatValue(Cursor cursor, float defaultValue) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getFloat(0);
            }
            cursor.close();
        }
        return defaultValue;
    }

    /**
     * Keeps the context given; the provider calls themselves go through
     * RePlugin.getPluginContext() instead.
     */
    public MultiProcessSharedPreference(Context context)
    {
    	this.context = context;
    }

    public String getString(String key, String defaultValue) {
        Cursor cursor;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key, STRING_TYPE);
            // Projection, selection and sort order are all null, so the provider decides for this
            // URI which row comes back and what sits in column 0.
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, null);
            // The helper closes the cursor and substitutes the default when no row comes back.
            return getStringValue(cursor, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    public long getLong(String key, long defaultValue) {
        Cursor cursor;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key, LONG_TYPE);
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, null);
            return getLongValue(cursor, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    public float getFloat(String key, float defaultValue) {
        Cursor cursor;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key, FLOAT_TYPE);
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, null);
            return getFloatValue(cursor, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        Cursor cursor;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key, BOOLEAN_TYPE);
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, null);
            // The default applies both when the query fails and when no row is found, while a
            // stored 0 reads as false.
            return getBooleanValue(cursor, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Cursor cursor;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key, INT_TYPE);
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, null);
            return getIntValue(cursor, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    public  void putString(String key, String value)
    {
        // The ContentValues holds one entry under the same key that is passed to getContentUri;
        // the type name goes only to getContentUri.
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key,STRING_TYPE);
            // The insert result is ignored and exceptions are only printed, so the caller cannot
            // tell whether the value was stored; a later get then returns its default.
            PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key,LONG_TYPE);
            PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void putBoolean(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key,BOOLEAN_TYPE);
            PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void putInt(String key, int value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key,INT_TYPE);
            PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void putFloat(String key, float value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(key,FLOAT_TYPE);
            PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The single place where key and type are turned into a provider URI, used by every getter and
     * setter.
     */
    private Uri getContentUri(String key,String type) {
        return SharedPreferenceContentProvider.getContentUri(key, type);
    }
}
