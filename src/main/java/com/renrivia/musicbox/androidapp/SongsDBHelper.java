/*
 * Opens the MusicBoxSongs.db SQLite file and creates one Songs table with four text columns. Any
 * version change, up or down, drops the table and builds it again, so stored songs are lost.
 */
package com.renrivia.musicbox.androidapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongsDBHelper extends SQLiteOpenHelper {
	
	private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "MusicBoxSongs.db";
    /**
     * Raising this number makes onUpgrade wipe and recreate the table.
     */
    public static final int DATABASE_VERSION = 1;
    
	/**
	 * The column order is url, name, playlist, description, which differs from the field order in
	 * Song.
	 */
	private static final String SQL_CREATE_ENTRIES =
	    "CREATE TABLE Songs (" +
	    "url" + TEXT_TYPE + COMMA_SEP +
	    "name" + TEXT_TYPE + COMMA_SEP +
	    "playlist" + TEXT_TYPE + COMMA_SEP +
	    "description" + TEXT_TYPE +
	    " )";

	private static final String SQL_DELETE_ENTRIES =
	    "DROP TABLE IF EXISTS Songs";

	public SongsDBHelper(Context context) {
	    super(context, DATABASE_NAME , null, DATABASE_VERSION);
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
	        // A downgrade is handled like an upgrade, so the table is rebuilt empty instead of
	        // SQLiteOpenHelper's default failure on downgrade.
	        onUpgrade(db, oldVersion, newVersion);
	    }
	}
