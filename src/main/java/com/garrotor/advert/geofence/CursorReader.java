/*
 * Reads typed values from the cursor's current row by column name, returning the caller's default
 * when the result set has no column of that name.
 */
package com.garrotor.advert.geofence;

import android.database.Cursor;

/**
 * Wraps cursor with reader functions with specified types and default values.
 */
class CursorReader {
    private final Cursor cursor;
    
    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }
    
    public String getString(String columnName, String defaultValue) {
        // getColumnIndex gives -1 for a column missing from the result set; only that case yields
        // the default, not a NULL value in an existing column.
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex >= 0) ? cursor.getString(columnIndex) : defaultValue;
    }
    
    public Integer getInteger(String columnName, Integer defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        // Boxing lets a caller pass a null default, which a missing column then returns unchanged.
        return (columnIndex >= 0) ? Integer.valueOf(cursor.getInt(columnIndex)) : defaultValue;
    }
    
    public float getFloat(String columnName, float defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex >= 0) ? cursor.getFloat(columnIndex) : defaultValue;
    }
    
    public double getDouble(String columnName, double defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex >= 0) ? cursor.getDouble(columnIndex) : defaultValue;
    }
}
