/*
 * Creates and versions the SQLite database that holds the app's settings as key/value rows in one
 * Settings table. A version change in either direction drops that table and rebuilds it empty.
 */
package com.renrivia.musicbox.androidapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MusicBoxSettings.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Rows are addressed by _id; the tests store them with DatabaseManager's SETTING_ constants as
     * ids, so each setting has a fixed row.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE Settings (" +
                    "_id INTEGER PRIMARY KEY," +
                    "key" + TEXT_TYPE + COMMA_SEP +
                    "value" + TEXT_TYPE + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS Settings";

    public SettingsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path, so stored settings are lost;
        // SQLiteOpenHelper's default downgrade would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
