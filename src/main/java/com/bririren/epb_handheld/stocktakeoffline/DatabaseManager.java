/*
 * Keeps one shared SQLite connection for the offline stock take data and offers static helpers
 * that insert, update, upsert and delete rows. getInstance opens the writable database once
 * through DatabaseHelper. The helpers don't use the singleton themselves, so callers pass in its
 * db field.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    /**
     * Declared volatile so that a thread reading mInstance outside the lock sees a fully built
     * instance.
     */
    private static volatile DatabaseManager mInstance;
    public SQLiteDatabase db;
    public DatabaseHelper databaseHelper;

    // Constructor which connects to the database and instantiates the
    // SQLiteOpenHelper object
    private DatabaseManager(Context context) {
        // The application context is kept rather than the caller's, so the helper does not hold on
        // to an activity.
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
        db = databaseHelper.getWritableDatabase();
    }

    public static DatabaseManager getInstance(Context context) {

        // Double-checked locking reads the volatile field once into a local and takes the lock
        // only while no instance exists. The context matters only on the first call, and later
        // calls ignore it.
        DatabaseManager result = mInstance;
        if (result == null) {
            synchronized (DatabaseManager.class) {

                result = mInstance;
                if (result == null) {
                    mInstance = result = new DatabaseManager(context);
                }
            }
        }
        return result;
    }

    // Returns the new row id, or 0 on failure
    public static long insertEntry(SQLiteDatabase db, String tableName, ContentValues values) {
        try {
            // SQLiteDatabase.insert returns -1 on failure, while an exception here returns 0, so
            // callers should treat any value of 0 or less as failure.
            long a = db.insert(tableName, null, values);
            return a;
        } catch (Exception e) {
            return 0;
        }
    }

    public static long updateEntry(SQLiteDatabase db, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            // Returns the number of rows changed. A result of 0 means either that no row matched
            // or that an exception was thrown.
            long a = db.update(tableName, values, whereClause, whereArgs);
            return a;
        } catch (Exception e) {
            return 0;
        }
    }

    // Tries an insert first and falls back to an update when it fails
    public static long insertUpdateEntry(SQLiteDatabase db, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            long a = insertEntry(db, tableName, values);
            // A failed insert, reported as -1 or 0, is retried as an update, for example on a key
            // clash. The result is then a count of changed rows, not a row id.
            if (a <= 0) {
                a = db.update(tableName, values, whereClause, whereArgs);
            }
            return a;
        } catch (Exception e) {
            return 0;
        }

    }

    public static int deleteEntry(SQLiteDatabase db, String tableName, String whereClause, String[] whereArgs) {
        // Unlike the helpers above, this one doesn't catch exceptions from delete, so they reach
        // the caller. It returns the number of rows deleted.
        return db.delete(tableName, whereClause, whereArgs);
    }
}
