/*
 * Exposes the "tark_ads" SharedPreferences file through a ContentProvider, so that values can be
 * written and read by content URI. insert writes every entry of the given ContentValues and
 * ignores the URI. query reads one key, taking its name and type from a URI built by
 * getContentUri, and returns the value in a one-column cursor. delete and update change nothing
 * and return 0.
 */
package com.eldedor.android.mediation.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

public class SharedPreferenceContentProvider extends ContentProvider {
    /**
     * AUTHORITY and PATH together form the base URI, and the authority has to match the one under
     * which the provider is declared.
     */
    private static final String AUTHORITY = "com.eldedor.android.mediation";
    private static final String PATH = "eldedor_mediation_shared_preference";

    public SharedPreferenceContentProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Every URI gets the same item MIME type.
        return "vnd.android.cursor.item/vnd.com.eldedor.android.mediation.item";
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Without a context the values are dropped silently.
        Context context = getContext();
        if(null != context) {
            SharedPreferences pref = context.getSharedPreferences("tark_ads", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Set<Map.Entry<String, Object>> items = values.valueSet();
            for(Map.Entry<String, Object> item : items) {
                Object v = item.getValue();
                String k = item.getKey();
                // A null value removes the key. Value types not handled below, such as Double,
                // Short, Byte or byte[], are skipped without error.
                if(v == null) {
                    editor.remove(k);
                } else if(v instanceof String) {
                    editor.putString(k, (String) v);
                } else if(v instanceof Boolean) {
                    editor.putBoolean(k, (Boolean) v);
                } else if(v instanceof Long) {
                    editor.putLong(k, (Long) v);
                } else if(v instanceof Integer) {
                    editor.putInt(k, (Integer) v);
                } else if(v instanceof Float) {
                    editor.putFloat(k, (Float) v);
                }
            }
            // apply() writes asynchronously, and insert returns null instead of a row URI.
            editor.apply();
        }
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if(null == context) return null;
        // Expects the segments [PATH, key, type] that getContentUri produces. For example,
        // .../eldedor_mediation_shared_preference/foo/long gives the key "foo" and the type
        // "long". A shorter path throws IndexOutOfBoundsException.
        String key = uri.getPathSegments().get(1);
        String type = uri.getPathSegments().get(2);

        // The single column is named after the key. A missing key yields a cursor with no rows.
        MatrixCursor ret = new MatrixCursor(new String[]{key});
        SharedPreferences pref = context.getSharedPreferences("tark_ads", Context.MODE_PRIVATE);
        if(pref.contains(key)) {
            MatrixCursor.RowBuilder rowBuilder = ret.newRow();
            Object v = null;
            // Asking for a type other than the one stored makes the SharedPreferences getter throw
            // ClassCastException.
            if("string".equals(type)) {
                v = pref.getString(key, null);
            } else if("boolean".equals(type)) {
                // Booleans are returned as 1 or 0, so readers have to map the integer back.
                v = pref.getBoolean(key, false) ? 1 : 0;
            } else if("long".equals(type)) {
                v = pref.getLong(key, 0);
            } else if("integer".equals(type)) {
                v = pref.getInt(key, 0);
            } else if("float".equals(type)) {
                v = pref.getFloat(key, 0);
            }
            // For an unrecognised type the row created above is kept with a null value, so the
            // cursor still has one row.
            if(v != null) {
                rowBuilder.add(v);
            }
        }
        return ret;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * appendPath encodes the key and type as path segments, which query then reads back as
     * segments 1 and 2.
     */
    public static Uri getContentUri(String key, String type) {
        Uri.Builder uriBuilder = Uri.parse("content://" + AUTHORITY + '/' + PATH).buildUpon();
        return uriBuilder.appendPath(key).appendPath(type).build();
    }
}
