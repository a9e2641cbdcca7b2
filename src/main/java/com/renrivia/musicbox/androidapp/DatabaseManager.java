/*
 * Keeps the app's local data in three SQLite stores (settings, radio stations and playlist songs),
 * and also holds the player's status and connection fields as public statics for other classes to
 * read and write. The constructor creates the database helpers and then loads the server address,
 * the target media and the app key from the settings store. The settings methods are static, but
 * they use the settings helper that the constructor assigns, so a DatabaseManager must be built
 * before any of them is called. Radio stations use their list position as the row _ID, so
 * inserting, moving and deleting them all rewrite IDs to keep the table in list order.
 */
package com.renrivia.musicbox.androidapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.BaseColumns;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    /**
     * Shared player status, held as mutable statics with no synchronization; any code that reads
     * or writes these must agree on which thread does so.
     */
    public static int statusVolume = 50;
    public static String statusTime;
    public static String statusState = "stop";
    public static int statusSong = 0;
    public static int statusSongid = 0;
    public static int statusMode = DatabaseManager.MODE_RADIO;
    public static int statusPlaylist = 0;
    public static int statusPlaylistlength = 0;
    public static int statusRepeat = 0;
    public static int statusRandom = 0;
    public static int statusSingle = 0;
    public static int statusConsume = 0;
    public static int statusXfade = 0;
    public static int statusBitrate = 0;
    public static int requestedVolume = -1;
    public static float statusElapsed = 0f;
    public static String currentArtist = "";
    public static String currentTitle = "";
    public static String currentAlbum = "";
    public static int currentTrack = 0;
    public static int currentPos = 0;
    public static int currentId = 0;
    public static String currentGenre = "";
    public static String currentComment = "";
    public static String currentURL = "";
    public static Bitmap currentTrackBitmap = null;
    public static String currentTrackLastFetchedBitmapURL = "";
    public static boolean isInMuteMode = false;
    public static int currentTime = 0;

    /**
     * Stores the latest exception that another part of the app chose to record here; nothing in
     * this class sets it.
     */
    public static Exception lastException;

    public static final int SERVERPORT = 6600;
    public static boolean isConnectedToServer = false;
    public static boolean isTestMode = false;

    /**
     * Static so the static setting methods can reach it; it stays null until the constructor runs,
     * and calling getSetting or saveSetting before then fails.
     */
    private static SettingsDBHelper settingsDbHelper = null;

    private final RadioStationsDBHelper radioStationsDbHelper;
    private final SongsDBHelper songsDbHelper;

    /**
     * Each constant is both an index into defaultSettings and the row _ID that saveSetting uses
     * when it inserts that key.
     */
    public static final int SETTING_SERVER_ID = 0;
    public static final int SETTING_LISTSELECT = 1;
    public static final int SETTING_LASTUPDATE = 2;
    public static final int SETTING_SPOTIFY_SCAN_MODE = 3;
    public static final int SETTING_THEME_SELECTION = 4;
    public static final int SETTING_TARGET_MEDIA = 5;
    public static final int SETTING_SEARCH_MODE = 6;
    public static final int SETTING_APPKEY = 7;
    public static final int SETTING_SETUP_WIZARD_SHOWN_VERSION = 8;
    /**
     * Fallback values returned by getSetting when a key has no row, in the same order as the
     * SETTING_ constants; for example TARGET_MEDIA falls back to "1", which is
     * TARGETMEDIA_MDP_SERVER. The APPKEY slot is never read, because getSetting builds a new key
     * instead.
     */
    private static String[] defaultSettings = {"", "", "", "", "4", "1", "0", "", "0.0"};

    public static String APPKEY;

    public static String SERVERIP = "";
    public static int TargetMedia;
    public static final int TARGETMEDIA_LOCAL = 0;
    public static final int TARGETMEDIA_MDP_SERVER = 1;
    public static final int MODE_RADIO = 0;
    public static final int MODE_PLAYLIST = 1;
    public static final int MODE_SEARCH = 2;
    public static final int MODE_WAITING_QUEUE = 3;
    public static final int MODE_SETTINGS = 4;
    public static Socket SOCKET = null;

    /**
     * The helpers must be created before the getSetting calls below, because getSetting reads
     * through settingsDbHelper.
     */
    public DatabaseManager(MainActivity mainActivity) {
        settingsDbHelper = new SettingsDBHelper(mainActivity.getApplicationContext());
        radioStationsDbHelper = new RadioStationsDBHelper(mainActivity.getApplicationContext());
        songsDbHelper = new SongsDBHelper(mainActivity.getApplicationContext());
        SERVERIP = DatabaseManager.getSetting("SERVERID");
        // With no stored value this parses the default "1". A stored value that is not an integer
        // throws NumberFormatException here.
        TargetMedia = Integer.parseInt(DatabaseManager.getSetting("TARGET_MEDIA"));
        // On first start no APPKEY row exists, so this call generates a key, saves it and logs an
        // install event (see getSetting).
        APPKEY = DatabaseManager.getSetting("APPKEY");
    }

    /**
     * Inserts a new row whose _ID is the station's list position. saveRadioStation calls this only
     * after it finds no row with that ID.
     */
    public void addRadioStation(RadioStation radioStation) {
        // Open database in write mode
        SQLiteDatabase db = radioStationsDbHelper.getWritableDatabase();

        // Prepare data to save
        ContentValues values = new ContentValues();
        values.put(RadioStationTable._ID, radioStation.position);
        values.put(RadioStationTable.COLUMN_NAME_URL, radioStation.url);
        values.put(RadioStationTable.COLUMN_NAME_SHOWNAME, radioStation.showName);

        db.insert(
                RadioStationTable.TABLE_NAME,
                null,
                values);
        // Reports the new station's URL and name to Functions.doLogToHome as one string, with the
        // two parts joined by "+NL+".
        Functions.doLogToHome("newRadioStation", radioStation.url + "+NL+" + radioStation.showName);
    }

    /**
     * Inserts a new row and does not check for an existing row with the same key; saveSetting
     * makes that check first.
     */
    public static void addSetting(int id, String Key, String Value) {
        // Open database in write mode
        SQLiteDatabase db = settingsDbHelper.getWritableDatabase();

        // Prepare data to save
        ContentValues values = new ContentValues();
        values.put(SettingsTable._ID, id);
        values.put(SettingsTable.COLUMN_NAME_KEY, Key);
        values.put(SettingsTable.COLUMN_NAME_VALUE, Value);

        db.insert(
                SettingsTable.TABLE_NAME,
                null,
                values);
    }

    /**
     * -1 is the marker that getRadioStation reads as "no filter".
     */
    public List<RadioStation> getAllRadioStations() {
        return getRadioStation(-1);
    }

    /**
     * Returns the stations sorted by _ID, which is their position. A searchPosition of -1 returns
     * every row; any other value returns the row with that ID, or an empty list. A missing table
     * also gives an empty list rather than an error.
     */
    public List<RadioStation> getRadioStation(int searchPosition) {
        List<RadioStation> radiostations;

        if(!isTableExists(RadioStationTable.TABLE_NAME, radioStationsDbHelper)){
            radiostations = new ArrayList<>();
            return radiostations;
        }else{
            radiostations = new ArrayList<>();
        }

        SQLiteDatabase db = radioStationsDbHelper.getReadableDatabase();

        String[] projection = {
                RadioStationTable._ID,
                RadioStationTable.COLUMN_NAME_URL,
                RadioStationTable.COLUMN_NAME_SHOWNAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                RadioStationTable._ID + " ASC";

        String selection = null;
        String[] selectionArgs = null;

        // LIKE compares the text form of the ID, so 3 matches only the row whose _ID is 3.
        if (searchPosition != -1) {
            selection = RadioStationTable._ID + " LIKE ?";
            selectionArgs = new String[]{String.valueOf(searchPosition)};
        }

        Cursor cursor = db.query(
                RadioStationTable.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );
        // The loop runs getCount() times from the first row, so an empty cursor adds nothing.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {

            int position = cursor.getInt(cursor.getColumnIndexOrThrow(RadioStationTable._ID));
            String url = cursor.getString(cursor.getColumnIndexOrThrow(RadioStationTable.COLUMN_NAME_URL));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(RadioStationTable.COLUMN_NAME_SHOWNAME));

            radiostations.add(new RadioStation(url, name, position));
            cursor.moveToNext();
        }
        cursor.close();
        return radiostations;
    }

    /**
     * Returns the value of the first row whose key matches. When there is no such row, it returns
     * the default for known keys, or "" for unknown ones.
     */
    public static String getSetting(String key) {
        List<String[]> settings = getSettings(key);
        String setting;
        if (settings.size() > 0) {
            // Index 1 is the value; index 0 is the key (see getSettings).
            setting = settings.get(0)[1];
        } else {
            if (key.equals("SERVERID")) {
                setting = defaultSettings[SETTING_SERVER_ID];
            } else if (key.equals("LISTSELECT")) {
                setting = defaultSettings[SETTING_LISTSELECT];
            } else if (key.equals("LASTUPDATE")) {
                setting = defaultSettings[SETTING_LASTUPDATE];
            } else if (key.equals("SPOTIFYSCANMODE")) {
                setting = defaultSettings[SETTING_SPOTIFY_SCAN_MODE];
            } else if (key.equals("THEMESELECTION")) {
                setting = defaultSettings[SETTING_THEME_SELECTION];
            } else if (key.equals("TARGET_MEDIA")) {
                setting = defaultSettings[SETTING_TARGET_MEDIA];
            } else if (key.equals("SEARCH_MODE")) {
                setting = defaultSettings[SETTING_SEARCH_MODE];
            } else if (key.equals("APPKEY")) {
                // The APPKEY fallback has side effects. It generates a key from the app name,
                // stores it in the static APPKEY, saves it so that later calls find the row, and
                // logs an install event with the country code.
                setting = APPKEY = Functions.getAppKey( MainActivity.getRessourceString(R.string.app_name));
                saveSetting(SETTING_APPKEY, "APPKEY", APPKEY);
                Functions.doLogToHome("Installed", MainActivity.getCountryCode());
            } else if (key.equals("WIZARDVERSION")) {
                setting = defaultSettings[SETTING_SETUP_WIZARD_SHOWN_VERSION];
            } else {
                setting = "";
            }

        }
        return setting;
    }

    /**
     * Returns {key, value} pairs sorted by _ID. A null searchKey returns every setting, and a
     * missing table returns an empty list.
     */
    public static List<String[]> getSettings(String searchKey) {
        List<String[]> settings;

        if(!isTableExists(SettingsTable.TABLE_NAME, settingsDbHelper)){
            settings = new ArrayList<>();
            return settings;
        }else{
            settings = new ArrayList<>();
        }

        SQLiteDatabase db = settingsDbHelper.getReadableDatabase();
        String[] projection = {
                SettingsTable._ID,
                SettingsTable.COLUMN_NAME_KEY,
                SettingsTable.COLUMN_NAME_VALUE
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                SettingsTable._ID + " ASC";

        String selection = null;
        String[] selectionArgs = null;

        // SQLite's LIKE ignores ASCII case, so a search for "appkey" also matches the row stored
        // as "APPKEY".
        if (searchKey != null) {
            selection = SettingsTable.COLUMN_NAME_KEY + " LIKE ?";
            selectionArgs = new String[]{String.valueOf(searchKey)};
        }

        Cursor cursor = db.query(
                SettingsTable.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String key = cursor.getString(cursor.getColumnIndexOrThrow(SettingsTable.COLUMN_NAME_KEY));
            String value = cursor.getString(cursor.getColumnIndexOrThrow(SettingsTable.COLUMN_NAME_VALUE));
            settings.add(new String[]{key, value});
            cursor.moveToNext();
        }
        cursor.close();
        return settings;
    }

    /**
     * Updates the row if the key already exists and inserts it otherwise. The id is used only on
     * insert, so an existing row keeps its original _ID.
     */
    public static void saveSetting(int id, String Key, String Value) {

        List<String[]> originalSetting = getSettings(Key);

        if (originalSetting.size() > 0) {
            updateSetting(Key, Value);
        } else {
            addSetting(id, Key, Value);
        }
    }

    /**
     * Sets the value of every row whose key matches by LIKE. If no row matches, nothing changes
     * and no row is added.
     */
    public static void updateSetting(String key, String value) {
        SQLiteDatabase db = settingsDbHelper.getReadableDatabase();

        // New value for one column
        ContentValues values = new ContentValues();
        values.put(SettingsTable.COLUMN_NAME_VALUE, value);

        // Which row to update, based on the key
        String selection = SettingsTable.COLUMN_NAME_KEY + " LIKE ?";
        String[] selectionArgs = {String.valueOf(key)};

        db.update(
                SettingsTable.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Overwrites the name and URL of the row whose _ID equals the station's position. The ID
     * itself is left as it is.
     */
    public void updateRadioStation(RadioStation radioStation) {

        SQLiteDatabase db = radioStationsDbHelper.getWritableDatabase();

        // New values for the name and URL columns
        ContentValues values = new ContentValues();
        values.put(RadioStationTable.COLUMN_NAME_SHOWNAME, radioStation.showName);
        values.put(RadioStationTable.COLUMN_NAME_URL, radioStation.url);

        // Which row to update, based on the ID
        String selection = RadioStationTable._ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(radioStation.position)};

        db.update(
                RadioStationTable.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Saves each station in list order, updating it or inserting it by its position (see
     * saveRadioStation).
     */
    public void saveRadioStations(List<RadioStation> radioStations) {

        for (RadioStation radioStation : radioStations) {
            saveRadioStation(radioStation);
        }
    }

    /**
     * Looks up a row by position to decide between update and insert. One lookup query runs per
     * save.
     */
    public void saveRadioStation(RadioStation radioStation) {

        List<RadioStation> originalRadioStations = getRadioStation(radioStation.position);

        if (originalRadioStations.size() > 0) {
            updateRadioStation(radioStation);
        } else {
            addRadioStation(radioStation);
        }
    }

    /**
     * Asks sqlite_master whether a table with this name exists. The read methods call this first,
     * so they return an empty list instead of failing on a missing table.
     */
    public static boolean isTableExists(String tableName, SQLiteOpenHelper openHelper){
        SQLiteDatabase mDatabase = openHelper.getReadableDatabase();
        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Removes every song whose playlist column matches the given name by LIKE, which ignores ASCII
     * case.
     */
    public void deletePlayList(String playListName){
        // Gets the data repository in write mode
        SQLiteDatabase db = songsDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = SongTable.COLUMN_NAME_PLAYLIST + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {playListName};
        // Issue SQL statement.
        db.delete(SongTable.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Deletes every row with _ID >= position, then re-inserts the stations after it with their
     * positions shifted down by one. This closes the gap and keeps IDs contiguous, and it assumes
     * that list index equals position. Example: with stations 0 to 4, deleting 2 removes rows 2, 3
     * and 4, and then saves the entries at indexes 3 and 4 as positions 2 and 3. The caller's list
     * keeps the removed entry, so the caller must remove it.
     */
    public void deleteRadioStation(int position, List<RadioStation> radioStations) {

        // Gets the data repository in write mode
        SQLiteDatabase db = radioStationsDbHelper.getWritableDatabase();
        // Define 'where' part of query.

        String selection = RadioStationTable._ID + " >= ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(position)};
        // Issue SQL statement.
        db.delete(RadioStationTable.TABLE_NAME, selection, selectionArgs);

        // Each entry's position field is changed in place before it is saved. Because its old row
        // was deleted above, saveRadioStation inserts it again.
        for (int i = position+1; i < radioStations.size(); i++) {
            radioStations.get(i).position--;
            saveRadioStation(radioStations.get(i));
        }
    }

    /**
     * Swaps the station at position with the one above it, but only in the database; the list
     * argument is not read or changed. Position 0 has nothing above it, so it is ignored. Example
     * for position 3: row 3 becomes 9999, row 2 becomes 3, and row 9999 becomes 2.
     */
    public void moveUpRadioStation(int position, List<RadioStation> radioStations) {

        // Swaps the IDs of this station and the one above, using 9999 as a temporary ID
        if(position>=1) {

            SQLiteDatabase db = radioStationsDbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            // Parking the row at a temporary ID first means the two stations never share an ID
            // during the swap. The swap works only while no real row already uses 9999.
            values.put(RadioStationTable._ID, 9999);

            String selection = RadioStationTable._ID + " LIKE ?";
            String[] selectionArgs = {String.valueOf(position)};

            db.update(
                    RadioStationTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);

            values = new ContentValues();
            values.put(RadioStationTable._ID, position);

            selection = RadioStationTable._ID + " LIKE ?";
            // selectionArgs is reused, so changing element 0 changes which row the next update
            // matches.
            selectionArgs[0] = String.valueOf(position - 1);

            db.update(
                    RadioStationTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);

            values = new ContentValues();
            values.put(RadioStationTable._ID, position - 1);

            selection = RadioStationTable._ID + " LIKE ?";
            selectionArgs[0] = String.valueOf(9999);

            db.update(
                    RadioStationTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
    }

    /**
     * Always inserts and never checks for an existing row. The _ID is left to the database, so
     * saving the same song twice stores two rows.
     */
    public void saveSong(Song song) {

        SQLiteDatabase db = songsDbHelper.getWritableDatabase();

        // Prepare data to save
        ContentValues values = new ContentValues();
        values.put(SongTable.COLUMN_NAME_URL, song.url);
        values.put(SongTable.COLUMN_NAME_NAME, song.name);
        values.put(SongTable.COLUMN_NAME_DESCRIPTION, song.description);
        values.put(SongTable.COLUMN_NAME_PLAYLIST, song.playList);

        db.insert(
                SongTable.TABLE_NAME,
                null,
                values);
    }

    /**
     * Returns the songs of one playlist, or of every playlist when playlistname is null. No sort
     * order is given, so rows come in whatever order SQLite returns them. The playlist column is
     * not read back, so each Song is given the playlistname argument, which is null in the
     * all-songs case.
     */
    public List<Song> getAllSongs(String playlistname) {
        List<Song> songs;

        if(!isTableExists(SongTable.TABLE_NAME, songsDbHelper)){
            songs = new ArrayList<>();
            return songs;
        }else{
            songs = new ArrayList<>();
        }

        SQLiteDatabase db = songsDbHelper.getReadableDatabase();

        String[] projection = {
                SongTable.COLUMN_NAME_NAME,
                SongTable.COLUMN_NAME_DESCRIPTION,
                SongTable.COLUMN_NAME_URL,
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = null;

        String selection = null;
        String[] selectionArgs = null;

        // Matches the playlist name by LIKE, which ignores ASCII case.
        if (playlistname != null) {
            selection = SongTable.COLUMN_NAME_PLAYLIST + " LIKE ?";
            selectionArgs = new String[]{String.valueOf(playlistname)};
        }

        Cursor cursor = db.query(
                SongTable.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {

            String url = cursor.getString(cursor.getColumnIndexOrThrow(SongTable.COLUMN_NAME_URL));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(SongTable.COLUMN_NAME_NAME));
            String description = cursor.getString(cursor.getColumnIndexOrThrow(SongTable.COLUMN_NAME_DESCRIPTION));
            songs.add(new Song(url, name, description, playlistname));

            cursor.moveToNext();
        }
        cursor.close();
        return songs;
    }

    /**
     * Table and column names for songs. BaseColumns adds the _ID column name used by the other
     * tables, though song rows are never looked up by it here.
     */
    public static abstract class SongTable implements BaseColumns {
        public static final String TABLE_NAME = "Songs";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_PLAYLIST = "playlist";

    }

    /**
     * Table and column names for key/value settings. _ID comes from BaseColumns and is set from
     * the SETTING_ constants.
     */
    public static abstract class SettingsTable implements BaseColumns {
        public static final String TABLE_NAME = "Settings";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";

    }

    /**
     * Table and column names for radio stations. Its _ID column holds the station's list position,
     * not an independent key.
     */
    public static abstract class RadioStationTable implements BaseColumns {
        public static final String TABLE_NAME = "RadioStation";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_SHOWNAME = "showname";

    }
}
