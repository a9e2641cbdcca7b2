/*
 * SQLiteOpenHelper for MusicBoxStations.db, which holds one RadioStation table with _id, url and
 * showname columns. Any change of version, up or down, drops the table and creates it again empty,
 * so stored stations are lost.
 */
package com.renrivia.musicbox.androidapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadioStationsDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MusicBoxStations.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * In SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert that gives no _id gets
     * the next free number.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE RadioStation (" +
                    "_id INTEGER PRIMARY KEY," +
                    "url" + TEXT_TYPE + COMMA_SEP +
                    "showname" + TEXT_TYPE + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS RadioStation";

    public RadioStationsDBHelper(Context context) {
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
        // Without this override, SQLiteOpenHelper's default onDowngrade throws, so opening a
        // database with a higher version would fail.
        onUpgrade(db, oldVersion, newVersion);
    }
}
