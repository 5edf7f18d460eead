package com.melsavio.provider.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the event_list table: one row per app duration event, "date" being its duration in ms.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "statistics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when statistics.db does not exist yet. "_id INTEGER PRIMARY KEY" is the rowid,
        // so inserted rows get their ids from it.
        db.execSQL("CREATE TABLE event_list (_id INTEGER PRIMARY KEY, package_name TEXT,"
                + " type INTEGER, start_time INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
