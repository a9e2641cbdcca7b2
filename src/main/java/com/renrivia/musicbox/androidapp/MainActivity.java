/*
 * Runs the app's one screen, a remote control for music: a drawn control panel, a list area whose
 * content follows DatabaseManager.statusMode (radio, playlists, queue, search, settings), and an
 * action bar and drawer for switching tab and playback target. Each playback action branches on
 * databaseManager.TargetMedia. For the server it sends text commands through doRequest; the static
 * ...ByUICall methods take in the replies and move the work to the UI thread. For local playback
 * it sends start and stop messages to MediaPlayerService over a bound Messenger. State lives in
 * static fields (row lists, current instance, local queue, remote control client), so the static
 * helpers work only after onCreate has set them.
 */
package com.renrivia.musicbox.androidapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for control panel touches, list item clicks and its own buttons, so those
 * callbacks all branch on the view or position they receive.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {


    private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
    /**
     * AVRCP intent to send when playstate changed
     */
    private static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    protected static final Integer LISTTYPE_NAME = 0;
    protected static final Integer LISTTYPE_DESCRIPTION = 1;
    protected static final Integer LISTTYPE_URL = 2;
    protected static final Integer LISTTYPE_TYPE = 3;
    protected static final Integer LISTTYPE_SONGID = 4;
    /**
     * Passed to showPopupMenu, where it decides which entries are visible and how a chosen entry
     * acts; SHARED also copies name and link into the current title and album.
     */
    protected static final Integer CONTEXT_MENU_SONG = 0;
    protected static final Integer CONTEXT_MENU_RADIO = 1;
    protected static final Integer CONTEXT_MENU_TRACKLIST = 2;
    protected static final Integer CONTEXT_MENU_SHARED = 3;
    protected static final Integer CONTEXT_MENU_PLAYLIST = 4;
    protected static final Integer CONTEXT_MENU_SEARCH = 5;
    /**
     * Stored as their number under SPOTIFYSCANMODE and equal to the spinner positions, because
     * saveSettings stores the selected item id and showSettings selects by the stored number; NOW
     * is acted on at once and never stored.
     */
    protected static final Integer SPOTIFY_SCAN_MODE_AT_START = 0;
    protected static final Integer SPOTIFY_SCAN_MODE_DAILY = 1;
    protected static final Integer SPOTIFY_SCAN_MODE_NOW = 2;
    protected static final Integer SPOTIFY_SCAN_MODE_NEVER = 3;
    /**
     * Theme numbers stored under THEMESELECTION and matched to spinner positions in the same way;
     * MATERIAL_BLUE (4) is the default when nothing is stored.
     */
    protected static final Integer THEME_ORIGINAL = 0;
    protected static final Integer THEME_BLACK = 1;
    protected static final Integer THEME_WHITE = 2;
    protected static final Integer THEME_MODERN = 3;
    protected static final Integer THEME_MATERIAL_BLUE = 4;
    /**
     * JSON keys read by solveSearchResult; the name key is read from both the track object and its
     * first artist object.
     */
    private static final String TAG_RADIO_NAME = "name";
    private static final String TAG_SONG_ITEMS = "items";
    private static final String TAG_SONG_NAME = "name";
    private static final String TAG_SONG_URI = "uri";
    private static final String TAG_SONG_ARTISTS = "artists";
    private static final String TAG_SONG_TRACKS = "tracks";
    private static final String TAG_SONG_HREF = "href";
    private static final String TAG_SONG_ALBUM = "album";
    /**
     * Menu captured in onCreateOptionsMenu; updateActionBar does nothing while it is still null.
     */
    private static Menu actionBarMenu;
    private static AudioManager audio;
    private static DatabaseManager databaseManager;
    public static CustomImageView customImageView;
    /**
     * Index in listRadio of the locally playing track, or -1 when that track is not a radio row;
     * drives the n/m title prefix and local previous and next.
     */
    private static int currentRadioStationListTrackNumber;
    /**
     * Index into basePlayList's playlists of the playlist whose info was last requested; replies
     * are applied to the playlist at this index.
     */
    private static int currentlyRequestedPlaylistUpdateIndex;
    /**
     * Messenger to MediaPlayerService, set when the bind completes and null again on disconnect;
     * start and stop messages are not sent while it is null.
     */
    private static Messenger mService;
    private static RemoteControlClient mRemoteControlClient;
    /**
     * Artist, album and title joined as last pushed to remote displays, so metadata that has not
     * changed is not sent again.
     */
    private static String lastReportedBluetoothInformation = "";
    /**
     * Row lists shared as static fields so static reply handlers can refill them; each list is
     * shown by wrapping it in a LazyAdapter.
     */
    public static ArrayList<HashMap<Integer, String>> listRadio = new ArrayList<HashMap<Integer, String>>();
    public static ArrayList<HashMap<Integer, String>> listPlaylist = new ArrayList<HashMap<Integer, String>>();
    public static ArrayList<HashMap<Integer, String>> listPlaylistSongs = new ArrayList<HashMap<Integer, String>>();
    public static ArrayList<HashMap<Integer, String>> listTracklist = new ArrayList<HashMap<Integer, String>>();
    public static ArrayList<HashMap<Integer, String>> listSearchResult = new ArrayList<HashMap<Integer, String>>();
    /**
     * Tracks for local playback. startLocalRadioStream replaces the contents with the one track it
     * plays, and the action bar and menu handlers read entry 0 as the current local track.
     */
    public static ArrayList<HashMap<Integer, String>> localWaitingqueue = new ArrayList<HashMap<Integer, String>>();
    /**
     * Holds one PlayList per server playlist and is rebuilt by buildBasePlaylist;
     * requestUpdateForPlaylist asks for the playlist list itself while it is null.
     */
    public static PlayList basePlayList;
    /**
     * Stations loaded from the database and reloaded after every add, delete, move or save, so
     * positions in this list match rows in listRadio.
     */
    private static List<RadioStation> radioStations = new ArrayList<RadioStation>();
    /**
     * Modification time taken from the second row of the playlist reply; saved as LASTUPDATE once
     * no playlist is left to update.
     */
    private static String lastUpdate = "";
    /**
     * True while the playlist update chain is running; the playlist tab then shows a single
     * waiting row instead of songs.
     */
    public static boolean isUpdatingPlayLists = false;
    /**
     * Current instance, set in onCreate, through which static methods reach views, resources and
     * the UI thread.
     */
    private static MainActivity mainActivity = null;
    public MediaPlayer mPlayer;
    public Intent mediaPlayerService;
    public ActionBar.OnNavigationListener navigationListener;
    /**
     * Cleared when a panel button is pressed and set again on ACTION_UP, so a finger held on a
     * button does not trigger it again.
     */
    private boolean isTouchReleased = true;
    private ListView listView;
    private LazyAdapter lazyAdapterPlaylistList;
    private LazyAdapter lazyAdapterPlaylistSongsList;
    private LazyAdapter lazyAdapterRadioList;
    /**
     * Tells onItemClick whether positions on the playlist tab index listPlaylistSongs or
     * listPlaylist.
     */
    private boolean doesPlaylistTabContainSongs;
    private LazyAdapter lazyAdapterSearchResultList;
    private LazyAdapter lazyAdapterTracklist;
    /**
     * Station URL fields in the same order as radioStations; saveSettings copies field i into
     * station i.
     */
    private List<EditText> radioStationSettingsEditTexts = new ArrayList<EditText>();
    /**
     * Labels for demo rows, used when the server address contains +demo.
     */
    String[] numberStringsForDemo = {"One", "Two", "Three", "Four", "Five", "Six", "Seven"};
    /**
     * X position of the last touch on the list, recorded before the click is delivered so
     * onItemClick can tell a tap near the right edge.
     */
    private int touchPositionX;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private String[] navigationMenuItems;
    private AudioManager mAudioManager;
    /**
     * Kept in step by the drawer toggle callbacks; onTouch passes touches on while the drawer is
     * open.
     */
    private boolean isDrawerOpen;
    /**
     * Extra blank field for entering a new station URL; reused across redraws until saveSettings
     * turns its text into a station.
     */
    private EditText emptyRadioEditText;
    private RadioMetaData radioMetaData;
    private TestManager testManager;
    /**
     * Coordinates of the last handled panel event, used to ignore repeated events at the same
     * point.
     */
    private float lastMotionEventX = 0, lastMotionEventY = 0;

    /**
     * Set when startLocalRadioStream starts local playback.
     */
    public static boolean isLocalPlayerPlaying = false;
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        
        
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established; commands are sent to the service through a Messenger.
            mService = new Messenger(service);

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };

    /**
     * Local music volume restored when leaving mute; holds 7 until a mute stores the level in use
     * at that moment.
     */
    private int originalLocalAudioVolumeBeforeMute = 7;

    /**
     * Sets things up in order: static handles and managers first, because the theme, the station
     * list and the later helpers read databaseManager. Then come the shared-intent handling,
     * adapters, listeners, the drawer, the playback service and media-button routing. Last are the
     * start-up title refresh and, on first run, the setup wizard.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // Shared static panel view; init receives the activity before anything draws on it.
        customImageView = findViewById(R.id.imageView);
        customImageView.init(this);

        // Set early because redrawControlPanel, redrawListView and the ByUICall methods all reach
        // the activity through this field.
        mainActivity = this;

        GUIManager.init(this);

        radioMetaData = new RadioMetaData(this);

        // instantiate database handler manager
        databaseManager = new DatabaseManager(this);

        // check for debug and demo mode
        Functions.isDebug = databaseManager.SERVERIP.contains("+debug");
        // Both modes come from markers in the server address; for example, an address containing
        // +debug shows the test button and the log view in settings.
        Functions.isDemo = databaseManager.SERVERIP.contains("+demo");

        // start TCP client connection and receiver task
        if (savedInstanceState == null || !databaseManager.isConnectedToServer) {
            // Do TCPClientReceiverTask only in the case there was no rotation OR it is not connected to the server already
            if (databaseManager.SERVERIP.length() > 0) {
                // Connects only in server target mode and only with an address set; after a
                // rotation with a live connection nothing is restarted.
                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
                    restartTCPClientReceiverTask();
                }
            }
        }

        // check the theme selection
        if (!databaseManager.getSetting("THEMESELECTION").equals("")) {
            // The stored theme number is parsed as a long; an empty setting selects Material Blue.
            GUIManager.setTheme(Long.parseLong(databaseManager.getSetting("THEMESELECTION"))); // keep the theme selection
        } else {
            GUIManager.setTheme(GUIManager.THEME_MATERIAL_BLUE); // default to Material Blue theme
        }

        radioStations = databaseManager.getAllRadioStations();

        // handle link shared with this app
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // for indirect spotify links detection
                if (intent.getStringExtra(Intent.EXTRA_TEXT) != null && intent.getStringExtra(Intent.EXTRA_TEXT).length() > 19 && intent.getStringExtra(Intent.EXTRA_TEXT).substring(0, 19).equals("http://open.spotify")) {
                    handleReceiveSpotify(intent); // Handle Spotify by link
                } else {
                    handleReceiveURL(intent); // Handle stream link by link
                }
            }
        }

        // Test runner behind the debug-only test button.
        testManager = new TestManager(this);

        Button bttnStartTests = findViewById(R.id.bttnStartTests);
        bttnStartTests.setOnClickListener(this);


        // recalculate the dimensions when the activity is recreated
        if (savedInstanceState != null){
            customImageView.resetDimensions();
        }

        // Adapters wrap the shared static lists; createWaitingQueue and createTracklistSongList
        // reuse the tracklist adapter, so clearing and refilling listTracklist shows through it.
        lazyAdapterTracklist = new LazyAdapter(this, listTracklist);
        lazyAdapterPlaylistList = new LazyAdapter(this, listPlaylist);
        lazyAdapterPlaylistSongsList = new LazyAdapter(this, listPlaylistSongs);
        lazyAdapterRadioList = new LazyAdapter(this, listRadio);
        lazyAdapterSearchResultList = new LazyAdapter(this, listSearchResult);
        listView = findViewById(R.id.listView);

        // Draws the panel and the tab content for the stored statusMode before the touch and click
        // listeners are attached.
        redrawControlPanel();
        redrawListViewPanel();

        customImageView.setOnTouchListener(this);

        Button bttnStartSearch = findViewById(R.id.bttnStartSearch);
        bttnStartSearch.setOnClickListener(this);

        Button bttnShowSetupWizard = findViewById(R.id.bttnShowSetupWizard);
        bttnShowSetupWizard.setOnClickListener(this);


        findViewById(R.id.dtTxtSearchParameter).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or D-pad centre on key-down starts the search; other keys, and key-up
                // events, fall through to the text field.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            initiateSearch();
                            return true;
                    }
                return false;
            }
        });

        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        listView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {

                // Only records the x position and returns false, so the list still runs its normal
                // click and context-menu handling.
                touchPositionX = (int) event.getX();
                return false;
                // return true if you want to consume the event
            }
        });

        // Drawer labels in the order selectDrawerItem maps positions to modes: radio, playlists,
        // queue, search, settings. Demo mode uses fixed English labels.
        navigationMenuItems = new String[]{Functions.isDemo ? "Radio Stations" : mainActivity.getString(R.string.TabRadio), Functions.isDemo ? "Playlists" : mainActivity.getString(R.string.TabPlaylists), Functions.isDemo ? "Play Queue" : mainActivity.getString(R.string.TabQueue), Functions.isDemo ? "Sesrch" : mainActivity.getString(R.string.TabSearch), Functions.isDemo ? "Settings" : mainActivity.getString(R.string.TabSettings)};

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        // Each row takes its typeface and colours from the active theme every time it is drawn.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, navigationMenuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(GUIManager.getTypeface());
                ((TextView) v).setTextColor(GUIManager.getBaseInt(GUIManager.colorFontDisplayActive));
                ((TextView) v).setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));
                return v;
            }
        };

        mDrawerList.setAdapter(adapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(position);
            }
        });


        // Subclassed so the open and close callbacks also update isDrawerOpen before passing on to
        // the toggle.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View drawerView) {
                isDrawerOpen = true;
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                isDrawerOpen = false;
                super.onDrawerClosed(view);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The service is started only when it is not already active; onStart and onResume start
        // and bind it again each time.
        mediaPlayerService = new Intent(this, MediaPlayerService.class);
        // Make sure the service is started.  It will continue running
        // until someone calls stopService().
        if (!MediaPlayerService.isIsActive())
            startService(mediaPlayerService);

        // Both fields hold the same system audio service; audio is the static one used by the
        // static volume helpers.
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Routes hardware media buttons to MediaButtonReceiver and registers a RemoteControlClient
        // whose pending intent targets that receiver, so lock-screen and Bluetooth controls are
        // delivered there.
        ComponentName rec = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(rec);

        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setComponent(rec);
        PendingIntent pi = PendingIntent.getBroadcast(this /*context*/, 0 /*requestCode*/, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteControlClient = new RemoteControlClient(pi);
        mAudioManager.registerRemoteControlClient(mRemoteControlClient);

        // Declares which transport keys remote controllers may show and send to the client.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;

        mRemoteControlClient.setTransportControlFlags(flags);

        // Called after the remote control client is registered, because the refresh thread edits
        // that client's metadata.
        bluetoothNotifyStartAnimation(); // Bluetooth

        SetupWizard.init(this);
        // The wizard shows while the stored wizard version reads 0.0; storing the app version
        // afterwards keeps it from showing on later starts.
        if (databaseManager.getSetting("WIZARDVERSION").equals("0.0")) {

            SetupWizard.show();
            databaseManager.saveSetting(DatabaseManager.SETTING_SETUP_WIZARD_SHOWN_VERSION, "WIZARDVERSION", getAppVersion());

            
        }
    }

    /**
     * Starts and binds the service on every start; the ServiceConnection just replaces mService
     * whenever a bind completes.
     */
    protected void onStart() {
        super.onStart();
        startService(new Intent(this, MediaPlayerService.class));
        bindService(new Intent(this, MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and unregisters the remote control client, so metadata is no longer pushed to the
     * system after the activity ends.
     */
    public void onDestroy() {
        // Unbind from the service
        if (mConnection != null) {
            unbindService(mConnection);
        }
        mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Bind to the service
        startService(new Intent(this, MediaPlayerService.class));
        bindService(new Intent(this, MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Volume keys act on the target in use. Locally they step the system music stream and show its
     * UI. For the server the requested level moves by 5 within 0 to 100, so 98 up gives 100 and 3
     * down gives 0. Other keys return false so the system handles them.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                else {
                    databaseManager.requestedVolume = Math.min(100, databaseManager.requestedVolume + 5);
                    doRequest("setvol " + databaseManager.requestedVolume);
                }
                redrawControlPanel();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                else {
                    databaseManager.requestedVolume = Math.max(0, databaseManager.requestedVolume - 5);
                    doRequest("setvol " + databaseManager.requestedVolume);
                }
                redrawControlPanel();
                break;

            default:
                eventConsumed = false;
        }
        return eventConsumed;
    }

    /**
     * Pushes artist, album and title only when their concatenation differs from the last one
     * pushed. A title gets a position prefix while the local track is in the radio list: index 2
     * of 12 stations yields 3/12: Title. An empty title is sent empty, without the prefix. From
     * API 18 the state is then set to playing at normal speed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

    public static void bluetoothNotifyChange() {
        String currentBluetoothInformation = databaseManager.currentArtist
                + databaseManager.currentAlbum + databaseManager.currentTitle;
        if (!currentBluetoothInformation.equals(lastReportedBluetoothInformation)) { // Only report to Bluetooth when something has changed
            lastReportedBluetoothInformation = currentBluetoothInformation;
            RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(true);
            if (databaseManager.currentTitle.length() > 0)
                ed.putString(
                        MediaMetadataRetriever.METADATA_KEY_TITLE,
                        ((currentRadioStationListTrackNumber != -1) ? ((currentRadioStationListTrackNumber + 1)
                                + "/" + listRadio.size() + ": ")
                                : (""))
                                + databaseManager.currentTitle);
            else ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    databaseManager.currentAlbum);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    databaseManager.currentArtist);
            ed.apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mRemoteControlClient.setPlaybackState(
                        RemoteControlClient.PLAYSTATE_PLAYING,
                        0, 1); // speed of playback. 1 is normal
            }
        }
    }

    /**
     * Runs on its own thread for one round per entry of the array, nine rounds, each waiting 500
     * ms before applying. For about 4.5 s it resends the current title with the same n/m prefix as
     * bluetoothNotifyChange. The first editor starts empty and blanks album and artist; later
     * editors keep the existing values.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    // Reports the current title to Bluetooth repeatedly after start
    public static void bluetoothNotifyStartAnimation() {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                String[] animation = {"M", "Mu", "Mus", "Musi", "Music",
                        "Music ", "Music B", "Music Bo", "Music Box"};
                RemoteControlClient.MetadataEditor ed = mRemoteControlClient
                        .editMetadata(true);

                ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
                for (int i = 0; i < animation.length; i++) {
                    ed.putString(
                            MediaMetadataRetriever.METADATA_KEY_TITLE,
                            ((currentRadioStationListTrackNumber != -1) ? ((currentRadioStationListTrackNumber + 1)
                                    + "/" + listRadio.size() + ": ")
                                    : (""))
                                    + databaseManager.currentTitle);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ed.apply();
                    // An applied editor takes no more changes, so the next round gets a new one.
                    ed = mRemoteControlClient.editMetadata(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        mRemoteControlClient.setPlaybackState(
                                RemoteControlClient.PLAYSTATE_PLAYING,
                                0, 1); // speed of playback. 1 is normal
                }
            }

        });

        thread.start();

    }

    /**
     * Switches the list view to the tab selected in the drawer
     */
    private void selectDrawerItem(int position) {
        // update selected item and title, then close the drawer
        switch (position) {
            case 0:
                databaseManager.statusMode = DatabaseManager.MODE_RADIO;
                break;
            case 1:
                databaseManager.statusMode = DatabaseManager.MODE_PLAYLIST;
                break;
            case 2:
                databaseManager.statusMode = DatabaseManager.MODE_WAITING_QUEUE;
                break;
            case 3:
                databaseManager.statusMode = DatabaseManager.MODE_SEARCH;
                break;
            case 4:
                databaseManager.statusMode = DatabaseManager.MODE_SETTINGS;
                break;
            default:
                break;

        }

        // Redraws the tab content and the panel before closing the drawer; a position with no case
        // keeps the current mode.
        redrawListViewPanel();
        customImageView.redrawControlPanel();

        // Highlight the selected item, update the title, and close the drawer
        mDrawerList.setItemChecked(position, true);
        // The title is read from the same five-entry label array, so position must lie within it.
        setTitle(navigationMenuItems[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }


    /**
     * Builds a track URI from the text after the last slash of the shared link: a link ending in
     * /track/abc gives spotify:track:abc. It then offers the URI in the shared-item popup with no
     * list position (-1). A missing subject becomes an empty name.
     */
    private void handleReceiveSpotify(Intent intent) {

        final String receivedURL = intent
                .getStringExtra(Intent.EXTRA_TEXT); // Received URL
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT); // Received
        // description

        if (subject == null) subject = "";
        final String finalReceivedSubject = subject;
        if (receivedURL != null) {
            // Posted with a 100 ms delay from onCreate so the popup is shown after the activity's
            // views are up; the control panel view is the anchor.
            new Handler().postDelayed(new Runnable() {


                public void run() {

                    showPopupMenu(customImageView, CONTEXT_MENU_SHARED,
                            finalReceivedSubject, "spotify:track:"
                                    + receivedURL.substring(receivedURL
                                    .lastIndexOf("/") + 1), -1);
                }
            }, 100); // Delay for showing PopupMenu

        }

    }

    /**
     * Accepts shared text only when it contains http and cuts everything before the first
     * occurrence, so "Listen here: http..." keeps just the link part. The subject may be null and
     * is passed on as it is.
     */
    private void handleReceiveURL(Intent intent) {
        String receivedURL = intent
                .getStringExtra(Intent.EXTRA_TEXT); // Received URL
        final String receivedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT); // Received description

        if (receivedURL != null && receivedURL.contains("http")) {
            // Strip any text in front of the link
            receivedURL = receivedURL.substring(receivedURL.indexOf("http"));
            final String finalReceivedURL = receivedURL;

            new Handler().postDelayed(new Runnable() {


                public void run() {

                    showPopupMenu(customImageView, CONTEXT_MENU_SHARED,
                            receivedSubject, finalReceivedURL, -1);
                }
            }, 100); // Delay for showing PopupMenu

        }
    }

    /**
     * Stores the menu in the static field before updateActionBar runs, because that method does
     * nothing while the field is null. The device item's icon shows phone or home for the current
     * target.
     */
    @SuppressWarnings("deprecation")
    // method for creating the options menu out of actionbar.xml
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarMenu = menu;
        getMenuInflater().inflate(R.menu.actionbar, menu);
        updateActionBar();

        MenuItem menu_playback_device_selection = actionBarMenu.findItem(R.id.menu_playback_device_selection);
        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL) {
            menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_phone_48dp);
        } else {
            menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_home_48dp);
        }
        return true;
    }

    /**
     * Settings items are checked first, then the drawer toggle claims the home button, then the
     * target-device items; for those the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle presses
        int id = item.getItemId();
        boolean menueEngaged = false;

        MenuItem menu_playback_device_selection = actionBarMenu.findItem(R.id.menu_playback_device_selection);
        if (id == R.id.menu_save_settings) {
            hideSoftKeyboard(this.getWindow().getDecorView().getRootView().getWindowToken());
            saveSettings();
            menueEngaged = true;
        } else if (id == R.id.menu_show_settings) {
            databaseManager.statusMode = DatabaseManager.MODE_SETTINGS;
            redrawListViewPanel();
            menueEngaged = true;
        } else if (mDrawerToggle.onOptionsItemSelected(item)) {
            menueEngaged = true;

        } else if (id == R.id.menu_export) {


            menueEngaged = true;
        } else if (id == R.id.menu_share) {


            menueEngaged = true;
        } else {
            // Switches to the server without moving playback: it stores the target, connects, and
            // asks for status and the current song so the panel shows the server's state.
            if (id == R.id.menu_playback_device_home) {
                menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_home_48dp);
                databaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_MDP_SERVER;
                databaseManager.saveSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + databaseManager.TargetMedia);
                restartTCPClientReceiverTask();
                doRequest("status");
                doRequest("currentsong");
                updateActionBar();
                redrawControlPanel();
            }
            // Moves local playback to the server. A radio track at the queue head is stopped
            // locally and put first on the server, with the old first entry deleted. A song is
            // added first by its track id. The entry is then played. Radio metadata is fetched
            // only while the radio tab is open.
            if (id == R.id.menu_playback_device_home_play) {
                menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_home_48dp);

                databaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_MDP_SERVER;
                if (localWaitingqueue.size() > 0) {

                    restartTCPClientReceiverTask();

                    if (localWaitingqueue.get(0).get(LISTTYPE_TYPE).equals("R")) {
                        stopLocalRadioStream();
                        addSongToPlayList(localWaitingqueue.get(0).get(LISTTYPE_URL), localWaitingqueue.get(0).get(LISTTYPE_NAME), true, true);
                    } else {
                        addSongToPlayList("spotify:track:" + localWaitingqueue.get(0).get(LISTTYPE_SONGID), localWaitingqueue.get(0).get(LISTTYPE_NAME), true, false);
                    }
                    doRequest("play");
                    doRequest("status");
                    doRequest("currentsong");
                    if (databaseManager.statusMode == DatabaseManager.MODE_RADIO) collectRadioMetaData(localWaitingqueue.get(0).get(LISTTYPE_URL));

                }
                updateActionBar();
                redrawControlPanel();
                databaseManager.saveSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + databaseManager.TargetMedia);
            }
            // Switches to local without starting playback. If the local queue is empty, it is
            // seeded with the server's current URL as a radio row. The row is named after the
            // saved station with that URL or, failing that, after the current title.
            if (id == R.id.menu_playback_device_phone) {
                menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_phone_48dp);
                databaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_LOCAL;
                databaseManager.saveSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + databaseManager.TargetMedia);

                if (localWaitingqueue.size() == 0) {

                    HashMap<Integer, String> track = new HashMap<Integer, String>();
                    track.put(LISTTYPE_NAME, "");

                    for (RadioStation radioStation : radioStations) {
                        if (radioStation.url.equals(databaseManager.currentURL)) {
                            track.put(LISTTYPE_NAME, radioStation.showName);
                        }
                    }

                    // An empty name means no station URL matched; when several match, the last one
                    // wins.
                    if (track.get(LISTTYPE_NAME).length() == 0) {
                        track.put(LISTTYPE_NAME, databaseManager.currentTitle);
                    }

                    track.put(LISTTYPE_DESCRIPTION, databaseManager.currentURL);
                    track.put(LISTTYPE_SONGID, databaseManager.currentURL);
                    track.put(LISTTYPE_URL, databaseManager.currentURL);
                    track.put(LISTTYPE_TYPE, "R");
                    localWaitingqueue.add(track);

                }
                updateActionBar();
                redrawControlPanel();
            }
            // Moves playback to the phone. The server is asked for status and then stopped, with
            // the receiver's target-change flag raised first. A spotify URL is opened in the
            // Spotify app; any other URL starts as a local radio stream, named as in the branch
            // above.
            if (id == R.id.menu_playback_device_phone_play) {
                menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_phone_48dp);
                databaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_LOCAL;
                doRequest("status");
                TCPClientReceiverThread.prepareForTargetDeviceChange = true;
                doRequest("stop");

                if (databaseManager.currentURL.startsWith("spotify")) {

                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(LISTTYPE_NAME, databaseManager.currentTitle);
                    map.put(LISTTYPE_DESCRIPTION, databaseManager.currentArtist);
                    map.put(LISTTYPE_SONGID, databaseManager.currentURL);
                    map.put(LISTTYPE_TYPE, "S");
                    openSongInSpotify(map);
                } else {

                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(LISTTYPE_NAME, "");

                    for (RadioStation radioStation : radioStations) {
                        if (radioStation.url.equals(databaseManager.currentURL)) {
                            map.put(LISTTYPE_NAME, radioStation.showName);
                        }
                    }

                    if (map.get(LISTTYPE_NAME).length() == 0) {
                        map.put(LISTTYPE_NAME, databaseManager.currentTitle);
                    }

                    map.put(LISTTYPE_DESCRIPTION, databaseManager.currentURL);
                    map.put(LISTTYPE_SONGID, databaseManager.currentURL);
                    map.put(LISTTYPE_URL, databaseManager.currentURL);
                    map.put(LISTTYPE_TYPE, "R");
                    startLocalRadioStream(map);
                }

                updateActionBar();
                redrawControlPanel();
                databaseManager.saveSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + databaseManager.TargetMedia);
            }
            // Reached for every item not handled above, including the target-device items, so
            // their return value comes from the superclass.
            menueEngaged = super.onOptionsItemSelected(item);
        }
        return menueEngaged;
    }

    /**
     * Maps a panel touch to an action. Pixels are converted to density-independent units and
     * tested against bands of DIMENSION_BLOCK height: 1 to 2 is volume and mute, 2 to 3 reconnect,
     * 3 to 5 transport buttons, 5 to 6 tabs. Comparisons are strict, so a touch exactly on a band
     * edge matches nothing. While the drawer is open it returns false so the drawer gets the
     * touch.
     */
    @SuppressWarnings("deprecation")
    public boolean onTouch(View v, MotionEvent motionEvent) {
        boolean eventConsumed = true;
        if (isDrawerOpen) eventConsumed = false;
        else
            // ACTION_UP, so only do something after button was released. Double pushes are falsely detected otherwise
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger re-arms the buttons and lets the panel draw the pressed
                // button as released.
                isTouchReleased = true;
                customImageView.ReleaseButton();
            } else {
                // Events at the same coordinates as the last handled one are ignored, and so is
                // everything while a button is held. The volume-row branches never clear
                // isTouchReleased, so moving along the bar keeps changing the level.
                if (isTouchReleased
                        && ((motionEvent.getX() != lastMotionEventX) || (motionEvent
                        .getY() != lastMotionEventY))
                ) { // Make sure UP event handled

                    // For example, a touch at pixel x 300 on a density of 2 gives baseX 150.
                    int baseX = (int) (motionEvent.getX() / GUIManager.density);
                    int baseY = (int) (motionEvent.getY() / GUIManager.density);
                    lastMotionEventX = motionEvent.getX();
                    lastMotionEventY = motionEvent.getY();

                    // only buttons
                    if (baseY > CustomImageView.DIMENSION_BLOCK
                            && baseY < CustomImageView.DIMENSION_BLOCK * 2) {
                        Functions.doLogToConsole("VOL: " + baseX + "/"
                                + customImageView.volumeBarStartX + "/"
                                + customImageView.volumeBarLenght);
                        // The level comes from how far baseX lies past volumeBarStartX relative to
                        // volumeBarLenght, times 100, and the server gets it as is. Locally the
                        // value is divided by 6.66 and truncated, so 50 sets the music stream to
                        // 7.
                        if (baseX > customImageView.volumeBarStartX
                                && baseX < customImageView.volumeBarStartX
                                + customImageView.volumeBarLenght) {

                            if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
                                databaseManager.requestedVolume =
                                        Math
                                                .round(((baseX - customImageView.volumeBarStartX) / customImageView.volumeBarLenght) * 100);
                                doRequest("setvol " + databaseManager.requestedVolume);
                                Functions.doLogToConsole("V" + databaseManager.requestedVolume);
                            } else {
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        (int) (Math
                                                .round(((baseX - customImageView.volumeBarStartX) / customImageView.volumeBarLenght) * 100) / 6.66), AudioManager.FLAG_SHOW_UI);
                            }
                            // Returns early because the panel has already been redrawn, skipping
                            // the redraw at the end.
                            customImageView.redrawControlPanel(); // Shortcut
                            return eventConsumed;
                        } else if (baseX > (CustomImageView.DIMENSION_BLOCK)
                                && baseX < (CustomImageView.DIMENSION_BLOCK) * 3) {
                            // Off the bar, blocks 1 to 3 act as mute. The server toggles between 0
                            // and the requested level. Locally a level of 0 restores the saved
                            // level; any other level is saved and then set to 0.
                            if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {

                                customImageView.PushButton(CustomImageView.BUTTON_MUTE);
                                databaseManager.isInMuteMode = !databaseManager.isInMuteMode;

                                if (databaseManager.isInMuteMode) {
                                    doRequest("setvol 0");
                                } else {
                                    doRequest("setvol " + databaseManager.requestedVolume);
                                }
                            } else if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalLocalAudioVolumeBeforeMute, AudioManager.FLAG_SHOW_UI);
                            } else {
                                originalLocalAudioVolumeBeforeMute = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                            }
                            customImageView.redrawControlPanel(); // Shortcut
                            return eventConsumed;
                        }
                    } else if (baseY > CustomImageView.DIMENSION_BLOCK * 2
                            && baseY < CustomImageView.DIMENSION_BLOCK * 3) {
                        // reconnect

                        if (!databaseManager.isConnectedToServer) {
                            // Reconnect acts only while disconnected; it restarts the receiver and
                            // then asks for status.
                            isTouchReleased = false;
                            customImageView.PushButton(CustomImageView.BUTTON_CONNECT);
                            restartTCPClientReceiverTask();
                            doRequest("status");
                        }
                    } else if (baseY > CustomImageView.DIMENSION_BLOCK * 3
                            && baseY < CustomImageView.DIMENSION_BLOCK * 5) {
                        // play buttons
                        isTouchReleased = false;

                        // Five buttons, each two blocks wide, from block 1: play, pause, stop,
                        // previous, next. With a block of 40, baseX 150 lies between 120 and 200
                        // and presses pause.
                        if (baseX > CustomImageView.DIMENSION_BLOCK * 1
                                && baseX < CustomImageView.DIMENSION_BLOCK * 3) { // play
                            pressPlay();
                        }
                        if (baseX > CustomImageView.DIMENSION_BLOCK * 3
                                && baseX < CustomImageView.DIMENSION_BLOCK * 5) { // pause
                            pressPause();
                        }
                        if (baseX > CustomImageView.DIMENSION_BLOCK * 5
                                && baseX < CustomImageView.DIMENSION_BLOCK * 7) { // stop
                            pressStop();

                        }
                        if (baseX > CustomImageView.DIMENSION_BLOCK * 7
                                && baseX < CustomImageView.DIMENSION_BLOCK * 9) { // prev
                            pressPrev();

                        }
                        if (baseX > CustomImageView.DIMENSION_BLOCK * 9
                                && baseX < CustomImageView.DIMENSION_BLOCK * 11) { // next
                            pressNext();

                        }
                    } else if (baseY > CustomImageView.DIMENSION_BLOCK * 5
                            && baseY < CustomImageView.DIMENSION_BLOCK * 6) {
                        // tab buttons
                        isTouchReleased = false;
                        // Tabs are three blocks wide: below 3 radio, below 6 playlists, below 9
                        // queue, beyond that search. Settings is reached only from the drawer or
                        // the action bar.
                        if (baseX < CustomImageView.DIMENSION_BLOCK * 3) databaseManager.statusMode = DatabaseManager.MODE_RADIO;
                        else if (baseX < CustomImageView.DIMENSION_BLOCK * 6) databaseManager.statusMode = DatabaseManager.MODE_PLAYLIST;
                        else if (baseX < CustomImageView.DIMENSION_BLOCK * 9) databaseManager.statusMode = DatabaseManager.MODE_WAITING_QUEUE;
                        else databaseManager.statusMode = DatabaseManager.MODE_SEARCH;

                        redrawListViewPanel();
                    }
                    customImageView.redrawControlPanel(); // Shortcut
                }
            }
        return eventConsumed;
    }

    /**
     * Server: play, then status and current song, plus radio metadata while on the radio tab.
     * Local: restarts the queue head as a stream; an empty queue does nothing.
     */
    public static void pressPlay() {
        customImageView.PushButton(CustomImageView.BUTTON_PLAY);
        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
            doRequest("play");
            doRequest("status");
            doRequest("currentsong");
            if (databaseManager.statusMode == DatabaseManager.MODE_RADIO) RadioMetaData.getRadioMetaData(DatabaseManager.currentURL);
        } else {
            if (localWaitingqueue.size() > 0) startLocalRadioStream(localWaitingqueue.get(0));
        }
    }

    /**
     * Draws the pause button pressed and sends pause followed by a status request, so the panel
     * picks up the new state.
     */
    public static void pressPause() {
        customImageView.PushButton(CustomImageView.BUTTON_PAUSE);
        doRequest("pause");
        doRequest("status");
    }

    /**
     * Stops whichever target is active; the stop button is drawn pressed in both cases.
     */
    public static void pressStop() {
        customImageView.PushButton(CustomImageView.BUTTON_STOP);

        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
            stopMPDRadioStream();
        } else {
            stopLocalRadioStream();
        }

    }
	/**
	 * Stops server playback and asks for status so the panel shows the stopped state.
	 */
	public static void stopMPDRadioStream() {
		doRequest("stop");
        doRequest("status");

	}
    /**
     * Server: previous, then status and current song. Local: steps back through the radio list
     * from the playing station and wraps from the first row to the row at the station count minus
     * one. Nothing happens while the playing track is not in the list (-1).
     */
    public static void pressPrev() {
        
        
        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
            customImageView.PushButton(CustomImageView.BUTTON_PREV);
            doRequest("previous");
            doRequest("status");
            doRequest("currentsong");
        } else {
            // The list is cleared to be rebuilt when the radio tab is drawn, so it may be empty.
            if (listRadio.isEmpty()) mainActivity.createRadioList();
            if (currentRadioStationListTrackNumber != -1) {
                if (currentRadioStationListTrackNumber == 0) startLocalRadioStream(listRadio.get(radioStations.size() - 1));
                else startLocalRadioStream(listRadio.get(currentRadioStationListTrackNumber - 1));
            }
        }
    }

    /**
     * Local stepping goes forward and wraps from the last row to the first, so with 5 stations
     * index 4 goes to 0.
     */
    public static void pressNext() {
        
        
        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
            customImageView.PushButton(CustomImageView.BUTTON_NEXT);
            doRequest("next");
            doRequest("status");
            doRequest("currentsong");
        } else {
            if (listRadio.isEmpty()) mainActivity.createRadioList();
            if (currentRadioStationListTrackNumber != -1) {
                if (currentRadioStationListTrackNumber == (listRadio.size() - 1))
                    startLocalRadioStream(listRadio.get(0));
                else
                    startLocalRadioStream(listRadio.get(currentRadioStationListTrackNumber + 1));
            }
        }

    }

    /**
     * Rebuilds the list area for statusMode. It toggles the list, the settings scroll view and the
     * search bar, refreshes the action bar, sets the title and fills the list from the matching
     * source. Radio and playlist rows are rebuilt only when their list is empty, so other code
     * forces a rebuild by clearing the list.
     */
    private void redrawListViewPanel() {
        // check if softKeyboard needs to be closed again
        hideSoftKeyboard(this.getWindow().getDecorView().getRootView().getWindowToken());
        ScrollView svSettings = findViewById(R.id.scrollViewSettings);
        LinearLayout lnrLytSearch = findViewById(R.id.lnrLytSearch);

        // Hide/show listView and svSettings if necessary
        if (databaseManager.statusMode == DatabaseManager.MODE_SETTINGS) {
            listView.setVisibility(View.GONE);
            svSettings.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            svSettings.setVisibility(View.GONE);

        }

        // Hide/show search layout if necessary
        if (databaseManager.statusMode == DatabaseManager.MODE_SEARCH) {
            lnrLytSearch.setVisibility(View.VISIBLE);
        } else {
            lnrLytSearch.setVisibility(View.GONE);
        }

        updateActionBar();

        switch (databaseManager.statusMode) {
            case DatabaseManager.MODE_RADIO:
                setTitle(getString(R.string.TabRadio));
                if (listRadio.isEmpty()) {
                    createRadioList();
                }
                LazyAdapter adapter = new LazyAdapter(this, listRadio);
                listView.setAdapter(adapter);
                break;
            case DatabaseManager.MODE_PLAYLIST:
                setTitle(getString(R.string.TabPlaylists));

                // The playlist tab has four sources, in priority order: demo rows, a single
                // waiting row while an update runs, the songs of the playlist remembered under
                // LISTSELECT, and otherwise the list of all playlists.
                if (Functions.isDemo) {
                    listPlaylistSongs.clear();
                    for (int i = 0; i < numberStringsForDemo.length; i++) {
                        HashMap<Integer, String> map = new HashMap<Integer, String>();
                        map.put(LISTTYPE_NAME, "Song " + numberStringsForDemo[i]);
                        map.put(LISTTYPE_DESCRIPTION, "Band " + numberStringsForDemo[i]);
                        map.put(LISTTYPE_TYPE, "I");

                        listPlaylistSongs.add(map);
                    }

                    LazyAdapter playlistAdapter = new LazyAdapter(this, listPlaylistSongs);
                    listView.setAdapter(playlistAdapter);
                    listView.setVisibility(View.VISIBLE);
                    svSettings.setVisibility(View.INVISIBLE);
                    updateActionBar();

                } else if (isUpdatingPlayLists) {
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(LISTTYPE_NAME, getString(R.string
                            .hintWaitingForUpdate));
                    map.put(LISTTYPE_TYPE, "I");
                    listPlaylistSongs.clear();
                    listPlaylistSongs.add(map);
                    LazyAdapter playlistAdapter = new LazyAdapter(this, listPlaylistSongs);
                    listView.setAdapter(playlistAdapter);
                    listView.setVisibility(View.VISIBLE);
                    svSettings.setVisibility(View.INVISIBLE);
                    updateActionBar();

                } else {
                    // LISTSELECT holds the full name of the opened playlist at index 1 of the
                    // first setting; an empty value means show the list of playlists.
                    List<String[]> settings = databaseManager
                            .getSettings("LISTSELECT");
                    if (settings.size() > 0 && !settings.get(0)[1].equals("")) {
                        showPlaylistSongWithInfoList(settings.get(0)[1]);
                        listView.setVisibility(View.VISIBLE);
                        svSettings.setVisibility(View.INVISIBLE);
                        updateActionBar();
                    } else {
                        if (listPlaylist.isEmpty()) {
                            createPlaylistList();
                        }
                        LazyAdapter playlistAdapter = new LazyAdapter(this, listPlaylist);
                        listView.setAdapter(playlistAdapter);
                        doesPlaylistTabContainSongs = false;
                    }
                }
                break;
            case DatabaseManager.MODE_SEARCH:
                setTitle(getString(R.string.TabSearch));
                showSearch();
                break;
            case DatabaseManager.MODE_WAITING_QUEUE:
                setTitle(getString(R.string.TabQueue));
                createWaitingQueue();
                break;
            case DatabaseManager.MODE_SETTINGS:
                setTitle(getString(R.string.TabSettings));
                showSettings();
                break;
        }
    }

    /**
     * Sets menu visibility from state. Show or save settings depends on whether settings are open.
     * The home items appear only in local mode with a server address set; home-and-play also needs
     * a radio track at the head of the local queue. The phone items appear only in server mode.
     * Export and share stay hidden.
     */
    @SuppressWarnings("deprecation")
    private static void updateActionBar() {
        if (actionBarMenu != null) {
            MenuItem menu_show_settings = actionBarMenu
                    .findItem(R.id.menu_show_settings);
            MenuItem menu_save_settings = actionBarMenu
                    .findItem(R.id.menu_save_settings);

            MenuItem menu_export = actionBarMenu.findItem(R.id.menu_export);
            MenuItem menu_share = actionBarMenu.findItem(R.id.menu_share);

            MenuItem menu_playback_device_home = actionBarMenu.findItem(R.id.menu_playback_device_home);
            MenuItem menu_playback_device_home_play = actionBarMenu.findItem(R.id.menu_playback_device_home_play);

            MenuItem menu_playback_device_phone = actionBarMenu.findItem(R.id.menu_playback_device_phone);
            MenuItem menu_playback_device_phone_play = actionBarMenu.findItem(R.id.menu_playback_device_phone_play);


            menu_show_settings
                    .setVisible(DatabaseManager.statusMode != DatabaseManager.MODE_SETTINGS);
            menu_save_settings
                    .setVisible(DatabaseManager.statusMode == DatabaseManager.MODE_SETTINGS);
            menu_export.setVisible(false);
            menu_share.setVisible(false);
            menu_playback_device_home.setVisible(databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && databaseManager.SERVERIP.length() > 0);
            menu_playback_device_home_play.setVisible(databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && localWaitingqueue.size() > 0 && localWaitingqueue.get(0).get(LISTTYPE_TYPE).equals("R") && databaseManager.SERVERIP.length() > 0);

            menu_playback_device_phone.setVisible(databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER);
            menu_playback_device_phone_play.setVisible(databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER);
        }
    }

    /**
     * Fills the settings page: server address, one field per saved station plus one empty field
     * for a new station, and both spinners set from stored values. Old station fields are removed
     * first so repeated calls do not stack them. The field list stays in station order, which
     * saveSettings relies on.
     */
    private void showSettings() {

        // Server ID
        EditText etServerID = findViewById(R.id.settingsTxtServerID);
        etServerID.setText(databaseManager.SERVERIP);
        // Radio stations
        LinearLayout llSettings = findViewById(R.id.settingsLinearLayout);

        for (EditText oldEditTexts : radioStationSettingsEditTexts) {
            llSettings.removeView(oldEditTexts);
        }
        radioStationSettingsEditTexts.clear();
        llSettings.removeView(emptyRadioEditText);


        for (RadioStation radioStation : radioStations) {

            EditText newEditText = new EditText(this);
            newEditText.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
            newEditText.setHint(getResources().getString(
                    R.string.hintRadioStationURL));
            newEditText.setText(radioStation.url);
            newEditText.setTypeface(GUIManager.getTypeface());
            radioStationSettingsEditTexts.add(newEditText);
            llSettings.addView(newEditText, llSettings.getChildCount());
        }

        // The empty field is created only when none exists; saveSettings drops the reference after
        // moving the field into the station field list.
        if (emptyRadioEditText == null) {
            emptyRadioEditText = new EditText(this);
            emptyRadioEditText.setTextColor(getResources().getColorStateList(
                    R.color.text));
            emptyRadioEditText.setHint(getResources().getString(
                    R.string.hintRadioStationURL));
            emptyRadioEditText.setTypeface(GUIManager.getTypeface());
        }
        llSettings.addView(emptyRadioEditText, llSettings.getChildCount());

        TextView textViewServerID = findViewById(R.id.textViewServerID);
        textViewServerID.setTypeface(GUIManager.getTypeface());
        textViewServerID.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        TextView textViewThemeSelector = findViewById(R.id.textViewThemeSelector);
        textViewThemeSelector.setTypeface(GUIManager.getTypeface());
        textViewThemeSelector.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        TextView textViewStationLabel = findViewById(R.id.textViewStationLabel);
        textViewStationLabel.setTypeface(GUIManager.getTypeface());
        textViewStationLabel.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        TextView textViewSpotifyScanMode = findViewById(R.id.textViewSpotifyScanMode);
        textViewSpotifyScanMode.setTypeface(GUIManager.getTypeface());
        textViewSpotifyScanMode.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        EditText settingsTxtServerID = findViewById(R.id.settingsTxtServerID);
        settingsTxtServerID.setTypeface(GUIManager.getTypeface());
        settingsTxtServerID.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        // Spotify scan mode
        Spinner spinnerSpotifyScanMode = findViewById(R.id.spinnerSpotifyScanMode);
        spinnerSpotifyScanMode.setBackgroundColor(GUIManager
                .getBaseInt(GUIManager.colorBackground));
        Spinner spinnerThemeSelection = findViewById(R.id.spinnerThemeSelection);
        spinnerThemeSelection.setBackgroundColor(GUIManager
                .getBaseInt(GUIManager.colorBackground));

        ArrayAdapter<String> adapterSpotifyScanMode = new ArrayAdapter<String>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.spotify_scan_mode_array)) {

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setTypeface(GUIManager.getTypeface());
                ((TextView) v).setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
                return v;
            }
        };
        ArrayAdapter<String> adapterThemeSelection = new ArrayAdapter<String>(
                this, R.layout.spinner_item, getResources().getStringArray(
                R.array.theme_selection_array)) {

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setTypeface(GUIManager.getTypeface());
                ((TextView) v).setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
                return v;
            }
        };

        adapterSpotifyScanMode
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterThemeSelection
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSpotifyScanMode.setAdapter(adapterSpotifyScanMode);
        // The stored number is used directly as the spinner position; an empty setting means daily
        // (1).
        String settingSpotifyScanMode = databaseManager.getSetting("SPOTIFYSCANMODE");
        if (settingSpotifyScanMode.equals(""))
            settingSpotifyScanMode = "" + SPOTIFY_SCAN_MODE_DAILY;
        spinnerSpotifyScanMode.setSelection(Integer
                .valueOf(settingSpotifyScanMode));

        spinnerThemeSelection.setAdapter(adapterThemeSelection);
        String settingThemeSelection = databaseManager.getSetting("THEMESELECTION");
        if (settingThemeSelection.equals(""))
            settingThemeSelection = "" + THEME_MATERIAL_BLUE;
        spinnerThemeSelection.setSelection(Integer.valueOf(settingThemeSelection));

        Button bttnStartTests = findViewById(R.id.bttnStartTests);

        // debug tests
        bttnStartTests.setVisibility(Functions.isDebug ? View.VISIBLE : View.GONE);
        // In debug mode the test button gets a full-width layout; otherwise it is given zero
        // height as well as being gone.
        if (Functions.isDebug)
            bttnStartTests
                    .setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
        else
            // collapse the button outside of debug mode
            bttnStartTests.setHeight(0);

        TextView txtVwLogOutput = findViewById(R.id.txtVwLogOutput);
        txtVwLogOutput.setVisibility(Functions.isDebug ? View.VISIBLE : View.GONE);

    }

    /**
     * Shows the current search results and themes the search bar; focus goes to the text field
     * only while there are no results. The mode spinner restores the stored SEARCH_MODE position,
     * 0 for songs and 1 for radio. Demo mode replaces the results with seven fixed rows.
     */
    @SuppressWarnings("deprecation")
    private void showSearch() {

        LazyAdapter adapter = new LazyAdapter(this, listSearchResult);
        listView.setAdapter(adapter);

        Button bttnStartSearch = findViewById(R.id.bttnStartSearch);
        bttnStartSearch.setTypeface(GUIManager.getTypeface());
        bttnStartSearch.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
        bttnStartSearch.setBackgroundColor(GUIManager
                .getBaseInt(GUIManager.colorBackgroundKey));

        EditText dtTxtSearchParameter = findViewById(R.id.dtTxtSearchParameter);
        dtTxtSearchParameter.setTypeface(GUIManager.getTypeface());
        dtTxtSearchParameter.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        dtTxtSearchParameter.setWidth(CustomImageView.DIMENSION_SHORT_WIDTH
                - CustomImageView.DIMENSION_BLOCK * 2 - 20);

        // set keyboard focus to dtTxtSearchParameter
        if (listSearchResult.size() == 0) dtTxtSearchParameter.requestFocus();

        LinearLayout lnrLytSearch = findViewById(R.id.lnrLytSearch);
        lnrLytSearch.setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));

        // Search mode
        Spinner spnnrSearchMode = findViewById(R.id.spnnrSearchMode);

        ArrayAdapter<String> adapterSearchMode = new ArrayAdapter<String>(
                this, R.layout.spinner_item, new String[]{
                getResources().getString(R.string.SearchModeSong),
                getResources().getString(R.string.SearchModeRadio)}) {

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setTypeface(GUIManager.getTypeface());
                ((TextView) v).setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
                return v;
            }
        };

        adapterSearchMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnnrSearchMode.setAdapter(adapterSearchMode);
        String settingSearchMode = databaseManager.getSetting("SEARCH_MODE");
        if (settingSearchMode.equals("")) settingSearchMode = "0";
        spnnrSearchMode.setSelection(Integer
                .valueOf(settingSearchMode));


        if (Functions.isDemo) {
            listSearchResult.clear();
            for (int i = 0; i < numberStringsForDemo.length; i++) {
                HashMap<Integer, String> map = new HashMap<Integer, String>();
                map.put(LISTTYPE_NAME, "Song One");
                map.put(LISTTYPE_DESCRIPTION, "Band " + numberStringsForDemo[i]);
                map.put(LISTTYPE_TYPE, "I");

                listSearchResult.add(map);
            }

            LazyAdapter demoAdapter = new LazyAdapter(this, listSearchResult);
            listView.setAdapter(demoAdapter);
            listView.setVisibility(View.VISIBLE);
            dtTxtSearchParameter.setText("Song One Band One");
        }
    }

    /**
     * Rebuilds listRadio from radioStations in the same order, so row positions equal station
     * positions; the popup delete and move actions pass those positions to the database. A station
     * without a show name is listed under its URL. Demo rows carry no type.
     */
    private void createRadioList() {

        listRadio.clear();

        if (Functions.isDemo) {
            for (int i = 0; i < numberStringsForDemo.length; i++) {
                HashMap<Integer, String> map = new HashMap<Integer, String>();
                map.put(LISTTYPE_NAME, "Radio " + numberStringsForDemo[i]); // name
                map.put(LISTTYPE_DESCRIPTION, "http://stream.radio-" + numberStringsForDemo[i].toLowerCase() + ".com"); // url
                map.put(LISTTYPE_URL, "http://stream.radio-" + numberStringsForDemo[i].toLowerCase() + ".com");
                listRadio.add(map);
            }

        } else {
            for (RadioStation radioStation : radioStations) {
                HashMap<Integer, String> map = new HashMap<Integer, String>();
                map.put(LISTTYPE_NAME,
                        (radioStation.showName.equals("")) ? (radioStation.url)
                                : (radioStation.showName)); // name
                map.put(LISTTYPE_DESCRIPTION, radioStation.url); // url
                map.put(LISTTYPE_URL, radioStation.url); // url
                map.put(LISTTYPE_TYPE, "R");
                listRadio.add(map);
            }
        }
    }

    /**
     * Appends one F row per server playlist. The label is the name up to the last " by " when that
     * occurs after the start, so "Mix by Team" shows Mix; the full name is kept in the URL field
     * for lookup. Rows are appended without clearing, so the caller calls it only on an empty
     * list.
     */
    private void createPlaylistList() {

        if (basePlayList != null) {
            for (int i = 0; i < basePlayList.getPlayLists().size(); i++) {

                HashMap<Integer, String> map = new HashMap<Integer, String>();
                String playListName = basePlayList.getPlayLists().get(i).name; // name
                if (playListName.lastIndexOf(" by ") > 0)
                    map.put(LISTTYPE_NAME,
                            playListName.substring(0, playListName.lastIndexOf(" by "))); // name
                else
                    map.put(LISTTYPE_NAME, playListName);

                map.put(LISTTYPE_URL, basePlayList.getPlayLists().get(i).name); // url
                map.put(LISTTYPE_TYPE, "F");

                listPlaylist.add(map);
            }
            doesPlaylistTabContainSongs = false;
        }

    }

    /**
     * Entry point for a playlist-info reply arriving on another thread; the parsing runs on the UI
     * thread.
     */
    public static void createPlaylistSongWithInfoListByUICall(
            final StringBuilder songlist) {
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                // updating UI from here
                mainActivity.createPlaylistSongWithInfoList(songlist);
            }
        });
    }

    /**
     * Replaces the songs of the playlist at currentlyRequestedPlaylistUpdateIndex with those in
     * the reply. A file line starts a new song and stores the previous one; Title and Artist lines
     * fill the open song; the last song is stored after the loop. Lines before the first file line
     * are ignored.
     */
    private void createPlaylistSongWithInfoList(StringBuilder songlist) {

        PlayList playList = basePlayList.getPlayLists().get(
                currentlyRequestedPlaylistUpdateIndex);
        String playListName = playList.name;

        // Reset
        databaseManager.deletePlayList(playListName);

        // The database copy and the in-memory list are both emptied before refilling, so songs no
        // longer on the server disappear.
        playList.getSongs().clear();

        List<String> songs = splitStringBuilder(songlist);

        Song song = null;

        for (String singleSong : songs) {
            if (singleSong.startsWith("file:")) {
                if (song != null) { // Add song to list
                    databaseManager.saveSong(song);
                    playList.addSong(song);
                }
                song = new Song();
                song.url = singleSong.substring(20);
                song.playList = playListName;
            }

            if (singleSong.startsWith("Title:")) {
                if (song != null) song.name = singleSong.substring(7);
            }

            if (singleSong.startsWith("Artist:")) {
                if (song != null) song.description = singleSong.substring(8);
            }

        }

        if (song != null) {
            databaseManager.saveSong(song);
            playList.addSong(song);
        }

        Functions.doLogToConsole("Playlist " + playListName + " saved.");

        // look for the next playlist to update in the background
        Thread thread = new Thread(new Runnable() {

            // Runs on a background thread. It advances the index and compares each remaining
            // playlist's modification time with the stored LASTUPDATE. It requests the first newer
            // playlist and returns, so each handled reply moves the chain on. When none is left it
            // clears the update flag, saves lastUpdate and redraws.
            public void run() {
                String setting = databaseManager.getSetting("LASTUPDATE");
                GregorianCalendar lastAppUpdate = null;
                if (setting.length() > 0) {
                    // LASTUPDATE is read by fixed positions: year 0 to 4, month 5 to 7, day 8 to
                    // 10, hour 11 to 13, minute 14 to 16, second 17 to 19. An empty setting leaves
                    // lastAppUpdate null, so every playlist counts as outdated.
                    lastAppUpdate = new GregorianCalendar(
                            Integer.parseInt(setting.substring(0, 4)),
                            Integer.parseInt(setting.substring(5, 7)),
                            Integer.parseInt(setting.substring(8, 10)),
                            Integer.parseInt(setting.substring(11, 13)),
                            Integer.parseInt(setting.substring(14, 16)),
                            Integer.parseInt(setting.substring(17, 19)));
                }

                MainActivity.currentlyRequestedPlaylistUpdateIndex++;
                while (MainActivity.currentlyRequestedPlaylistUpdateIndex < basePlayList.getPlayLists().size()) { // Still updates
                    // necessary?
                    if (lastAppUpdate == null
                            || lastAppUpdate.before(basePlayList.getPlayLists().get(
                            MainActivity.currentlyRequestedPlaylistUpdateIndex).lastModified)) {
                        MainActivity.isUpdatingPlayLists = true;
                        MainActivity.requestUpdateForPlaylist();
                        return;
                    } else {
                        currentlyRequestedPlaylistUpdateIndex++;
                    }
                }
                // Update of everything completed
                MainActivity.isUpdatingPlayLists = false;
                databaseManager.saveSetting(DatabaseManager.SETTING_LASTUPDATE, "LASTUPDATE", lastUpdate);
                Functions.doLogToConsole("Update of all playlists completed.");
                MainActivity.redrawListView();
            }
        });

        thread.start();
    }

    /**
     * @param playListName
     */
    private void showPlaylistSongWithInfoList(String playListName) {

        // Looks the playlist up by exact full name, the last match winning. It shows a B header
        // row with the name and a colon, then one S row per song carrying the track id. Nothing
        // changes when no playlist matches or none are loaded.
        PlayList playList = null;

        if (basePlayList != null) {
            for (int i = 0; i < basePlayList.getPlayLists().size(); i++) {
                if (basePlayList.getPlayLists().get(i).name.equals(playListName))
                    playList = basePlayList.getPlayLists().get(i);
            }
            if (playList != null) {
                listPlaylistSongs.clear();

                // first element is play list name
                HashMap<Integer, String> map = new HashMap<Integer, String>();
                map.put(LISTTYPE_NAME, playList.getNameWithoutBy() + ":"); // name
                map.put(LISTTYPE_TYPE, "B");
                listPlaylistSongs.add(map);


                for (int i = 0; i < playList.getSongs().size(); i++) {
                    HashMap<Integer, String> songMap = new HashMap<Integer, String>();
                    songMap.put(LISTTYPE_SONGID, playList.getSongs().get(i).url); // Actual song ID, needed for Spotify Intent
                    songMap.put(LISTTYPE_TYPE, "S");
                    songMap.put(LISTTYPE_NAME, playList.getSongs().get(i).name); // name
                    songMap.put(LISTTYPE_DESCRIPTION, playList.getSongs().get(i).description);
                    listPlaylistSongs.add(songMap);
                }

                LazyAdapter adapter = new LazyAdapter(this, listPlaylistSongs);
                listView.setAdapter(adapter);
                // From now on, onItemClick reads playlist-tab positions from listPlaylistSongs.
                doesPlaylistTabContainSongs = true;
            }

        }
    }

    /**
     * Server mode shows a single waiting row, an empty row when not connected, and requests the
     * queue; createTracklistSongList later replaces the rows. Local mode copies the local queue.
     * Both use lazyAdapterTracklist, so later changes to listTracklist reach the view.
     */
    private void createWaitingQueue() {
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {

            if (databaseManager.isConnectedToServer) {
                map.put(LISTTYPE_NAME, getString(R.string
                        .hintWaitingForTracklist));
                // name
                map.put(LISTTYPE_TYPE, "I");
            }
            listTracklist.clear();
            listTracklist.add(map);
            doRequest("playlist");

        } else {
            listTracklist.clear();

            for (int i = 0; i < localWaitingqueue.size(); i++) {
                listTracklist.add(localWaitingqueue.get(i));
            }
        }
        listView.setAdapter(lazyAdapterTracklist);
        listView.setVisibility(View.VISIBLE);

    }

    /**
     * Entry point for a queue reply arriving on another thread; the rows are rebuilt on the UI
     * thread.
     */
    public static void createTracklistSongListByUICall(
            final StringBuilder songlist) {
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                // updating UI from here
                mainActivity.createTracklistSongList(songlist);
            }
        });
    }

    /**
     * Parses a queue reply line by line. A file line opens a new S row with the URL after its
     * 6-character prefix. Title sets the name, falling back to the URL when the title is empty.
     * Artist sets the description and Id sets the song id used by playid. A row is stored when the
     * next file line starts and after the loop.
     */
    private void createTracklistSongList(StringBuilder completedResponse) {
        List<String> songs;
        HashMap<Integer, String> map = null;

        listTracklist.clear();

        songs = splitStringBuilder(completedResponse);

        for (int i = 0; i < songs.size(); i++) {

            if (songs.get(i).startsWith("file:")) {
                if (map != null) listTracklist.add(map);
                map = new HashMap<Integer, String>();
                map.put(LISTTYPE_URL, songs.get(i).substring(6));
                map.put(LISTTYPE_TYPE, "S");
            }
            if (songs.get(i).startsWith("Title:")) {
                if (songs.get(i).substring(7).equals(""))
                    map.put(LISTTYPE_NAME, map.get(LISTTYPE_URL)); // name
                else map.put(LISTTYPE_NAME, songs.get(i).substring(7)); // name
            }
            if (songs.get(i).startsWith("Artist:"))
                map.put(LISTTYPE_DESCRIPTION, songs.get(i).substring(8));
            if (songs.get(i).startsWith("Id:"))
                map.put(LISTTYPE_SONGID, songs.get(i).substring(4));

        }

        if (map != null) listTracklist.add(map);
        listView.setAdapter(lazyAdapterTracklist);

        Functions.doLogToConsole(listTracklist.size()
                + " tracks in waiting queue");
    }

    /**
     * Every server command from this class goes through this single sender.
     */
    public static void doRequest(String message) {

        TCPClientSenderTask.doRequest(message);
    }

    /**
     * Builds the item popup anchored on p. An item counts as radio when its URL equals any radio
     * row URL, and as Spotify when the URL is longer than 5 and starts with spot. Add to radio is
     * offered only for queue, shared and search items that are neither. Move up is offered only
     * for radio rows after the first, delete only for radio rows, remove only for queue rows.
     * Start and end of playlist appear everywhere except search.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showPopupMenu(View p, final Integer contextMenuType, final String name, final String url, final int position) {

        PopupMenu popup = new PopupMenu(this, p);
        popup.getMenuInflater().inflate(R.menu.context, popup.getMenu());

        boolean isRadio = false;
        boolean isSpotify;

        for (int i = 0; i < listRadio.size(); i++) {
            if (isRadio || listRadio.get(i).get(LISTTYPE_URL).equals(url))
                isRadio = true;
        }

        if (url != null && url.length() > 5 && url.substring(0, 4).equals("spot")) {
            isSpotify = true;
        } else {
            isSpotify = false;
        }

        MenuItem menuItemAddRadio = popup.getMenu().findItem(R.id.menu_add_to_radio);
        MenuItem menuItemPosUp = popup.getMenu().findItem(R.id.menu_position_up);
        MenuItem menuItemDeleteRadio = popup.getMenu().findItem(R.id.menu_delete_radio);
        MenuItem menuItemRemovePlaylist = popup.getMenu().findItem(R.id.menu_playlist_remove);
        MenuItem menuItemEndOfPlaylist = popup.getMenu().findItem(R.id.menu_playlist_end);

        MenuItem menuItemStartOfPlaylist = popup.getMenu().findItem(R.id.menu_playlist_start);

        menuItemAddRadio.setVisible(((contextMenuType == CONTEXT_MENU_TRACKLIST || contextMenuType == CONTEXT_MENU_SHARED || contextMenuType == CONTEXT_MENU_SEARCH) && !isRadio && !isSpotify));
        menuItemPosUp.setVisible(contextMenuType == CONTEXT_MENU_RADIO && position > 0);
        menuItemDeleteRadio.setVisible(contextMenuType == CONTEXT_MENU_RADIO);
        menuItemRemovePlaylist.setVisible(contextMenuType == CONTEXT_MENU_TRACKLIST);
        menuItemEndOfPlaylist.setVisible(contextMenuType != CONTEXT_MENU_SEARCH);
        menuItemStartOfPlaylist.setVisible(contextMenuType != CONTEXT_MENU_SEARCH);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Each station edit goes to the database, then stations are reloaded and listRadio
                // rebuilt, so positions stay aligned.
                if (item.getItemId() == R.id.menu_add_to_radio) {
                    RadioStation radioStation = new RadioStation(url, name, radioStations.size());
                    databaseManager.addRadioStation(radioStation);
                    radioStations = databaseManager.getAllRadioStations();
                    createRadioList();
                }
                if (item.getItemId() == R.id.menu_delete_radio) {
                    databaseManager.deleteRadioStation(position, radioStations);
                    radioStations = databaseManager.getAllRadioStations();
                    createRadioList();
                }
                if (item.getItemId() == R.id.menu_position_up) {
                    databaseManager.moveUpRadioStation(position, radioStations);
                    radioStations = databaseManager.getAllRadioStations();
                    createRadioList();
                }
                // For queue items the entry's current position is deleted first, so the track
                // moves instead of appearing twice. For shared items the name and link also become
                // the current title and album.
                if (item.getItemId() == R.id.menu_playlist_start) {
                    if (contextMenuType == CONTEXT_MENU_TRACKLIST) doRequest("delete " + position);
                    addSongToPlayList(url, name, true, false);
                    if (contextMenuType == CONTEXT_MENU_SHARED) {
                        databaseManager.currentTitle = name;
                        databaseManager.currentAlbum = url;
                    }
                }
                if (item.getItemId() == R.id.menu_playlist_end) {
                    if (contextMenuType == CONTEXT_MENU_TRACKLIST) doRequest("delete " + position);
                    addSongToPlayList(url, name, false, false);
                    if (contextMenuType == CONTEXT_MENU_SHARED) {
                        databaseManager.currentTitle = name;
                        databaseManager.currentAlbum = url;
                    }

                }
                if (item.getItemId() == R.id.menu_playlist_remove) {
                    if (contextMenuType == CONTEXT_MENU_TRACKLIST) doRequest("delete " + position);
                }
                // Redraws after any choice so the list shows the change.
                redrawListViewPanel();
                return true;
            }
        });

        popup.show();
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A touch within 70 px of the right edge opens the item popup; other touches play or open
        // the item. A short width of 360 at density 2 gives a threshold of 650, so a touch at x
        // 700 opens the popup.
        if (touchPositionX > CustomImageView.DIMENSION_SHORT_WIDTH * GUIManager.density
                - 70) {

            switch (databaseManager.statusMode) {
                case DatabaseManager.MODE_RADIO:
                    showPopupMenu(parent, CONTEXT_MENU_RADIO, listRadio.get(position).
                            get(LISTTYPE_NAME), listRadio.get(position).get(LISTTYPE_URL), position);
                    return;
                case DatabaseManager.MODE_PLAYLIST:
                    String type;
                    // Chooses the list the position refers to by what the playlist tab is
                    // currently showing.
                    if (doesPlaylistTabContainSongs) {

                        type = listPlaylistSongs.get(position).
                                get(LISTTYPE_TYPE);
                    } else {
                        type = listPlaylist.get(position).
                                get(LISTTYPE_TYPE);
                    }
                    if (type.equals("S")) {
                        showPopupMenu(parent, CONTEXT_MENU_SONG, listPlaylistSongs
                                .get(position).get(LISTTYPE_NAME), "spotify:track:" + listPlaylistSongs
                                .get(position).get(LISTTYPE_SONGID), position);
                        return;
                    }
                    if (type.equals("P")) {
                        showPopupMenu(parent, CONTEXT_MENU_PLAYLIST, listPlaylist
                                .get(position).get(LISTTYPE_NAME), "spotify:track:" + listPlaylist
                                .get(position).get(LISTTYPE_URL), position);
                        return;
                    }
                    break;
                case DatabaseManager.MODE_SEARCH:
                    showPopupMenu(parent, CONTEXT_MENU_SEARCH, listSearchResult
                            .get(position).get(LISTTYPE_NAME), listSearchResult
                            .get(position).get(LISTTYPE_URL), position);
                    return;
                case DatabaseManager.MODE_WAITING_QUEUE:
                    showPopupMenu(parent, CONTEXT_MENU_TRACKLIST, listTracklist
                                    .get(position).get(LISTTYPE_NAME),
                            listTracklist.get(position).get(LISTTYPE_URL),
                            position);
                    return;
            }
        }

        // Plain taps: radio rows replace the current server music or start locally. Playlist rows
        // open a playlist (F), play a song (S) or go back to the playlist list (B). Search rows
        // play on the server, or start or open locally. Queue rows jump to the server track id or
        // restart the local entry.
        switch (databaseManager.statusMode) {
            case DatabaseManager.MODE_RADIO:
                // On the server the station replaces the current first entry instead of queueing
                // behind it.
                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
                    addSongToPlayList(listRadio.get(position).get(LISTTYPE_URL), listRadio.get(position).get(LISTTYPE_NAME), true, true);

                } else {
                    startLocalRadioStream(listRadio.get(position));
                }
                break;
            case DatabaseManager.MODE_PLAYLIST:
                String type;
                if (doesPlaylistTabContainSongs) {

                    type = listPlaylistSongs.get(position).
                            get(LISTTYPE_TYPE);
                } else {
                    type = listPlaylist.get(position).
                            get(LISTTYPE_TYPE);
                }
                // Remembering the playlist under LISTSELECT makes redrawListViewPanel reopen it on
                // the next redraw.
                if (type.equals("F")) {
                    databaseManager.saveSetting(DatabaseManager.SETTING_LISTSELECT, "LISTSELECT",
                            listPlaylist.get(position)
                                    .get(LISTTYPE_URL));
                    showPlaylistSongWithInfoList(listPlaylist.get(position)
                            .get(
                                    LISTTYPE_URL));

                }
                if (type.equals("S")) { // is playlist song

                    if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
                        addSongToPlayList("spotify:track:"
                                        + listPlaylistSongs.get(position)
                                        .get(LISTTYPE_SONGID),
                                listPlaylistSongs.get(position).get(LISTTYPE_NAME), true, false);
                    } else {
                        openSongInSpotify(listPlaylistSongs.get(position));
                    }
                }
                if (type.equals("B")) { // is playlist name
                    databaseManager.saveSetting(DatabaseManager.SETTING_LISTSELECT, "LISTSELECT", "");
                    redrawListViewPanel();
                }
                break;
            case DatabaseManager.MODE_SEARCH:
                // Hint rows, such as "nothing found", carry no id and are skipped.
                if (listSearchResult.get(position).get(LISTTYPE_SONGID) == null) break;
                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) addSongToPlayList(listSearchResult.get(position).get(LISTTYPE_SONGID), listSearchResult.get(position).get(LISTTYPE_NAME), true, false);
                else {
                    if (listSearchResult.get(position).get(LISTTYPE_TYPE).equals("R")) {
                        startLocalRadioStream(listSearchResult.get(position));
                    } else { // is Spotify
                        openSongInSpotify(listSearchResult.get(position));
                    }
                }
                break;
            case DatabaseManager.MODE_WAITING_QUEUE:

                if (databaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
                    // Rows without an id, such as the waiting hint, are skipped.
                    if (listTracklist.get(position).get(LISTTYPE_SONGID) != null && listTracklist.get(position).get(LISTTYPE_SONGID).length() > 0) {
                        doRequest("playid " + listTracklist.get(position).get(LISTTYPE_SONGID));
                        doRequest("status");
                        doRequest("currentsong");
                    }
                } else {
                    if (localWaitingqueue.size() > position) startLocalRadioStream(localWaitingqueue.get(position));
                }

                break;
        }
    }

    /**
     * Stops any earlier stream, makes the track the only local queue entry, and sends the service
     * the URL and title joined by three section signs. The station index uses HashMap equality, so
     * only a track with exactly a radio row's keys and values gets a position. Search rows also
     * carry a song id, so they get -1: no n/m prefix and no previous or next stepping.
     */
    public static void startLocalRadioStream(HashMap track) {

        stopLocalRadioStream(); // Makes sure everything of prior stream is removed and new one can be started

        String url = (track.get(LISTTYPE_URL)).toString();
        String title = (track.get(LISTTYPE_NAME)).toString();

        localWaitingqueue.clear();
        localWaitingqueue.add(track);

        isLocalPlayerPlaying = true;
        currentRadioStationListTrackNumber = listRadio.indexOf(track);
        // message 0 starts playback of url and title in the service
        Message msg = Message.obtain(null, MediaPlayerService.METHOD_CALL_START_PLAYING, 0, 0,
                url + "\u00a7\u00a7\u00a7" + title);
        try {
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            // There is nothing special we need to do if the service
            // has crashed.
            e.printStackTrace();
        }
        RadioMetaData.getRadioMetaData(url);
        updateActionBar();

    }

    /**
     * Starts MetadataTask for the URL; a malformed URL is only logged.
     */
    private void collectRadioMetaData(String url) {
        try {
            new MetadataTask().execute(new URL(url));
        } catch (MalformedURLException e) {
            Functions.doLogToConsole(e.toString());
        }
    }

    /**
     * Asks the service to stop, then uses the queue head's name as the current title when it has
     * one, so the panel keeps showing the stopped station.
     */
    public static void stopLocalRadioStream() {

        // message 1 stops playback in the service
        Message msg = Message.obtain(null, MediaPlayerService.METHOD_CALL_STOP_PLAYING, 0, 0);
        try {
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            // There is nothing special we need to do if the service has crashed.
            e.printStackTrace();
        }
        if (localWaitingqueue.size() > 0 && localWaitingqueue.get(0).get(LISTTYPE_NAME).length() > 0)
            databaseManager.currentTitle = localWaitingqueue.get(0).get(LISTTYPE_NAME);
    }

    /**
     * Queues url on the server and shows a changing-to text with the title as the current title.
     * With directPlay the cached cover is dropped and the entry is added at position 0 and played;
     * otherwise it is appended. removeCurrentMusic then deletes position 1, where the entry that
     * was first before the insert now sits. Status and current song are always requested.
     */
    public static void addSongToPlayList(String url, String title, boolean directPlay, boolean removeCurrentMusic) {
        Functions.doLogToConsole("URL: " + url);

        databaseManager.currentURL = url;
        databaseManager.currentTitle = mainActivity.getResources().getString(R.string.hintChangingToMusic) + " " + title;
        databaseManager.currentArtist = "";

        if (directPlay) {
            databaseManager.currentTrackBitmap = null;
            databaseManager.currentTrackLastFetchedBitmapURL = "";
        }

        if (directPlay) {


            doRequest("addid " + url + " 0");
            doRequest("play 0");
        } else {
            doRequest("addid " + url);
        }

        if (removeCurrentMusic) doRequest("delete 1");

        doRequest("status");
        doRequest("currentsong");
    }

    /**
     * Applies the settings page in order: server address, stations, scan mode, theme; it then
     * saves the stations and redraws. The station list and the field list must stay parallel,
     * because each station's URL is overwritten from the field at the same index.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void saveSettings() {
        // Server ID
        EditText etServerID = findViewById(R.id.settingsTxtServerID);
        if (!databaseManager.SERVERIP.equals(String.valueOf(etServerID.getText()))) {
            databaseManager.SERVERIP = String.valueOf(etServerID.getText());
            databaseManager.saveSetting(DatabaseManager.SETTING_SERVER_ID, "SERVERID", databaseManager.SERVERIP);
            Functions.isDebug = databaseManager.SERVERIP.contains("+debug");
            Functions.isDemo = databaseManager.SERVERIP.contains("+demo");

            try {
                // The connection flag is cleared first because restartTCPClientReceiverTask
                // returns early while the receiver is active and connected; clearing it lets the
                // restart go ahead.
                databaseManager.isConnectedToServer = false;
                customImageView.redrawControlPanel();

                restartTCPClientReceiverTask();
                doRequest("status");
            } catch (Exception ex) {
                Functions.doLogToConsole(ex.toString());
            }
        }

        // Radio stations
        if (!String.valueOf(emptyRadioEditText.getText()).equals("")) {
            // A non-empty new-station field becomes a station with an empty show name at the end
            // of the list, and the field joins the field list at the same index. Dropping the
            // reference makes showSettings create a fresh empty field.
            radioStations.add(new RadioStation(String
                    .valueOf(emptyRadioEditText.getText()), "",
                    radioStations.size()));
            radioStationSettingsEditTexts.add(emptyRadioEditText);
            emptyRadioEditText = null;
        }
        for (int i = 0; i < radioStations.size(); i++) {

            Functions.doLogToConsole(String.valueOf(radioStationSettingsEditTexts.get(i)
                    .getText()));
            Functions.doLogToConsole(" => " + radioStations.get(i).url);
            radioStations.get(i).url = String
                    .valueOf(radioStationSettingsEditTexts.get(i).getText());

        }
        // Spotify scan mode
        Spinner spinnerSpotifyScanMode = findViewById(R.id.spinnerSpotifyScanMode);
        // Scan mode NOW starts the update chain at index 0 and switches to the playlist tab
        // without storing the mode; other modes are stored. For an ArrayAdapter the selected item
        // id equals its position.
        if (spinnerSpotifyScanMode.getSelectedItemId() == SPOTIFY_SCAN_MODE_NOW) {
            // Start update now
            currentlyRequestedPlaylistUpdateIndex = 0;
            isUpdatingPlayLists = true;
            requestUpdateForPlaylist();
            databaseManager.statusMode = DatabaseManager.MODE_PLAYLIST;
        } else {
            databaseManager.saveSetting(DatabaseManager.SETTING_SPOTIFY_SCAN_MODE, "SPOTIFYSCANMODE", ""
                    + spinnerSpotifyScanMode.getSelectedItemId());
        }

        // Theme selection
        Spinner spinnerThemeSelection = findViewById(R.id.spinnerThemeSelection);
        // The theme is stored and applied at once, and the panel dimensions are recalculated for
        // it.
        databaseManager.saveSetting(DatabaseManager.SETTING_THEME_SELECTION, "THEMESELECTION", ""
                + spinnerThemeSelection.getSelectedItemId());
        GUIManager.setTheme(spinnerThemeSelection.getSelectedItemId());
        customImageView.resetDimensions();

        databaseManager.saveRadioStations(radioStations);
        radioStations = databaseManager.getAllRadioStations();
        // Cleared so that redrawListViewPanel rebuilds the radio rows from the reloaded stations.
        listRadio.clear();
        redrawListViewPanel();
        Toast.makeText(this, getString(R.string.hintSettingsSaved),
                Toast.LENGTH_LONG).show();
        customImageView.redrawControlPanel();
    }

    /**
     * For each station with the given URL, adopts a non-empty, different title as its show name,
     * saves it and clears listRadio so the next redraw shows the name. A station listed under its
     * URL is renamed once a title is reported for that URL.
     */
    public static void CheckRadioTitleForUpdate(String title, String url) {
        for (RadioStation radioStation : radioStations) {
            if (radioStation.url.equals(url)) Functions.doLogToConsole(radioStation.showName + " <--> " + title);
            if (radioStation.url.equals(url) && !radioStation.showName.equals(title) && title.length() > 0) {
                radioStation.showName = title;
                databaseManager.saveRadioStation(radioStation);
                listRadio.clear();
                redrawListView();

            }
        }
    }

    /**
     * Dispatches the three buttons registered in onCreate by view id.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.bttnStartTests) {
            testManager.startTests();
        }
        if (v.getId() == R.id.bttnStartSearch) {

            initiateSearch();
        }
        if (v.getId() == R.id.bttnShowSetupWizard) {

            SetupWizard.show();
        }

    }

    /**
     * Ignores an empty field. Otherwise it hides the keyboard, shows a single waiting row and
     * stores the search mode. Position 0 starts a song search; any other position starts a radio
     * search.
     */
    private void initiateSearch() {
        EditText dtTxtSearchParameter = findViewById(R.id.dtTxtSearchParameter);
        if (dtTxtSearchParameter.getText().length() != 0) { // There is some
            // search text
            hideSoftKeyboard(this.getWindow().getDecorView().getRootView().getWindowToken());
            // Reset search result list
            HashMap<Integer, String> map = new HashMap<Integer, String>();
            map.put(LISTTYPE_NAME, getString(R.string
                    .hintWaitingForSearch)); // name
            map.put(LISTTYPE_TYPE, "I");
            listSearchResult.clear();
            listSearchResult.add(map);
            LazyAdapter adapter = new LazyAdapter(this, listSearchResult);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            Spinner spnnrSearchMode = findViewById(R.id.spnnrSearchMode);
            databaseManager.saveSetting(DatabaseManager.SETTING_SEARCH_MODE, "SEARCH_MODE", ""
                    + spnnrSearchMode.getSelectedItemPosition());
            if (spnnrSearchMode.getSelectedItemPosition() == 0)
                WebService.doSpotifySearch(dtTxtSearchParameter.getText().toString());
            else
                WebService.doRadioSearch(dtTxtSearchParameter.getText().toString());
        }

    }

    /**
     * Parses on the UI thread and assigns the new list to listSearchResult, so clicks index the
     * same list the new adapter shows.
     */
    public static void showSearchResultByUICall(final String result, final int searchType) {
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                // updating UI from here
                listSearchResult = solveSearchResult(searchType, result);
                LazyAdapter adapter = new LazyAdapter(mainActivity,
                        listSearchResult);
                ListView listView = mainActivity.findViewById(R.id.listView);
                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * Turns a search reply into rows according to the search type; an unknown type gives an empty
     * list. If parsing fails partway, the rows built so far are returned. An empty item array
     * yields one hint row with no song id.
     */
    public static ArrayList<HashMap<Integer, String>> solveSearchResult(int searchType, String result) {
        ArrayList<HashMap<Integer, String>> resultList = new ArrayList<>();
        if (searchType == WebService.SEARCH_TYPE_SONG) {
            // Spotify
            try {
                // Song replies are read from tracks.items. Each row uses the track URI as both id
                // and URL, and the first artist's name, if any, as description.
                JSONObject jsonObject = new JSONObject(result);
                // Getting Array of Tracks
                JSONObject jsonObjectTracks = jsonObject
                        .getJSONObject(TAG_SONG_TRACKS);
                JSONArray items = jsonObjectTracks.getJSONArray(TAG_SONG_ITEMS);

                // looping through All Tracks
                for (int i = 0; i < items.length(); i++) {
                    JSONObject track = items.getJSONObject(i);

                    // Storing each json item in variable
                    String trackName = track.getString(TAG_SONG_NAME);
                    String trackURI = track.getString(TAG_SONG_URI);
                    JSONArray artists = track.getJSONArray(TAG_SONG_ARTISTS);
                    String trackArtist = "";
                    if (artists.length() > 0) {
                        JSONObject artist = artists.getJSONObject(0);
                        trackArtist = artist.getString(TAG_SONG_NAME);
                    }

                    // new HashMap
                    HashMap<Integer, String> map = new HashMap<>();
                    map.put(LISTTYPE_NAME, trackName);
                    map.put(LISTTYPE_DESCRIPTION, trackArtist);
                    map.put(LISTTYPE_SONGID, trackURI);
                    map.put(LISTTYPE_URL, trackURI);
                    map.put(LISTTYPE_TYPE, "S");

                    resultList.add(map);
                }
                if (items.length() == 0) {
                    HashMap<Integer, String> map = new HashMap<>();
                    map.put(LISTTYPE_NAME, mainActivity
                            .getString(R.string.hintNothingFoundBySearch));
                    map.put(LISTTYPE_TYPE, "I");
                    resultList.add(map);
                }

            } catch (JSONException ex) {
                Functions.doLogToConsole(ex.getMessage());
                ex.printStackTrace();
            }

        }
        // radio search
        if (searchType == WebService.SEARCH_TYPE_RADIO_DIRBLE || searchType == WebService.SEARCH_TYPE_WIZARD_RADIO_DIRBLE) {
            try {
                // The reply is a bare JSON array, so it is wrapped under the key radio to be
                // parsed as an object.
                result = "{radio :" + result + "}";
                JSONObject jsonObject = new JSONObject(result);

                // Getting Array of Radio stations
                JSONArray items = jsonObject.getJSONArray("radio");

                // looping through All Radios
                for (int i = 0; i < items.length(); i++) {
                    JSONObject radio = items.getJSONObject(i);

                    // Storing each json item in variable
                    String radioName = radio.getString(TAG_RADIO_NAME);
                    JSONArray streams = radio.getJSONArray("streams");
                    String radioURL = "";
                    if (streams.length() > 0) {
                        JSONObject stream = streams.getJSONObject(0);
                        radioURL = stream.getString("stream");
                    }
                    // new HashMap
                    HashMap<Integer, String> map = new HashMap<>();
                    map.put(LISTTYPE_NAME, radioName);
                    map.put(LISTTYPE_DESCRIPTION, radioURL);
                    map.put(LISTTYPE_SONGID, radioURL);
                    map.put(LISTTYPE_URL, radioURL);
                    map.put(LISTTYPE_TYPE, (searchType == WebService.SEARCH_TYPE_RADIO_DIRBLE) ? "R" : "I");

                    resultList.add(map);
                }
                if (items.length() == 0) {
                    HashMap<Integer, String> map = new HashMap<>();
                    map.put(LISTTYPE_NAME, mainActivity
                            .getString(R.string.hintNothingFoundBySearch));
                    map.put(LISTTYPE_TYPE, "I");
                    resultList.add(map);
                }

            } catch (JSONException ex) {
                Functions.doLogToConsole(ex.getMessage());
                ex.printStackTrace();
            }

        }
        if (searchType == WebService.SEARCH_TYPE_RADIO_RADIO_BROWSER || searchType == WebService.SEARCH_TYPE_WIZARD_RADIO_RADIO_BROWSER) {
            try {
                result = "{radio :" + result + "}";
                // Newlines are removed before parsing; each station row takes its url field.
                result = result.replace("\n", "");
                JSONObject jsonObject = new JSONObject(result);

                // Getting Array of Radio stations
                JSONArray items = jsonObject.getJSONArray("radio");

                // looping through All Radios
                for (int i = 0; i < items.length(); i++) {
                    JSONObject radio = items.getJSONObject(i);

                    // Storing each json item in variable
                    String radioName = radio.getString(TAG_RADIO_NAME);
                    String radioURL = radio.getString("url");
                    // new HashMap
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(LISTTYPE_NAME, radioName);
                    map.put(LISTTYPE_DESCRIPTION, radioURL);
                    map.put(LISTTYPE_SONGID, radioURL);
                    map.put(LISTTYPE_URL, radioURL);
                    map.put(LISTTYPE_TYPE, "R");

                    resultList.add(map);
                }
                if (items.length() == 0) {
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(LISTTYPE_NAME, mainActivity
                            .getString(R.string.hintNothingFoundBySearch));
                    map.put(LISTTYPE_TYPE, "I");
                    resultList.add(map);
                }

            } catch (JSONException ex) {
                Functions.doLogToConsole(ex.getMessage());
                ex.printStackTrace();
            }

        }
        return resultList;
    }

    /**
     * Entry point for the playlist list reply arriving on another thread; the base playlist is
     * built on the UI thread.
     */
    public static void buildBasePlaylistByUICall(final StringBuilder result) {
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                // updating UI from here
                mainActivity.buildBasePlaylist(result);
            }

        });
    }

    /**
     * Builds basePlayList from the playlist list reply, read as pairs of rows: a name row followed
     * by a modification-time row. Each playlist gets its stored songs from the database. Unless
     * the scan mode rules it out, the first playlist modified after LASTUPDATE is requested, and
     * the update chain takes it from there.
     */
    private void buildBasePlaylist(StringBuilder result) {


        basePlayList = new PlayList("Main");
        // The second row, from index 15 on, becomes lastUpdate, so the reply is expected to have
        // at least two rows.
        List<String> rows = splitStringBuilder(result);

        // modification date of the first playlist
        if (rows.get(1).length() > 15)
            lastUpdate = rows.get(1).substring(15);

        // Rows of 11 characters or fewer, such as the trailing empty row from splitStringBuilder,
        // are skipped. The name follows a 10-character prefix, and the next row's time is cut at
        // fixed positions from index 15.
        for (int i = 0; i < rows.size(); i = i + 2) {
            // info lines
            if (rows.get(i).length() > 11) {
                PlayList playList = new PlayList(rows.get(i).substring(10)); // without
                // "playlist:"
                // prefix
                playList.setSongs(MainActivity.databaseManager.getAllSongs(playList.name));
                basePlayList.addPlayList(playList,
                        rows.get(i + 1).substring(15, 19),
                        rows.get(i + 1).substring(20, 22),
                        rows.get(i + 1).substring(23, 25),
                        rows.get(i + 1).substring(26, 28),
                        rows.get(i + 1).substring(29, 31),
                        rows.get(i + 1).substring(32, 34));
            }
        }
        String settingLastUpdateDate = databaseManager.getSetting("LASTUPDATE");
        String settingSpotifyScanMode = databaseManager.getSetting("SPOTIFYSCANMODE");
        if (settingSpotifyScanMode.equals(""))
            settingSpotifyScanMode = "" + SPOTIFY_SCAN_MODE_DAILY;
        // An update runs unless the mode is never. In daily mode it runs only when nothing is
        // stored yet or the stored day of month differs from today's: stored 14 and today 15
        // updates, both 15 skips. An empty mode counts as daily. When skipped, nothing is redrawn
        // here.
        if (Integer.parseInt(settingSpotifyScanMode) != SPOTIFY_SCAN_MODE_NEVER
                && (Integer.parseInt(settingSpotifyScanMode) != SPOTIFY_SCAN_MODE_DAILY || settingLastUpdateDate
                .length() <= 0 || Integer.parseInt(settingLastUpdateDate.substring(8, 10)) != Calendar
                .getInstance().get(Calendar.DAY_OF_MONTH))
        ) {
            GregorianCalendar lastAppUpdate = null;
            if (settingLastUpdateDate.length() > 0)
                lastAppUpdate = new GregorianCalendar(Integer.parseInt(settingLastUpdateDate.substring(0, 4)),
                        Integer.parseInt(settingLastUpdateDate.substring(5, 7)),
                        Integer.parseInt(settingLastUpdateDate.substring(8, 10)),
                        Integer.parseInt(settingLastUpdateDate.substring(11, 13)),
                        Integer.parseInt(settingLastUpdateDate.substring(14, 16)),
                        Integer.parseInt(settingLastUpdateDate.substring(17, 19)));
            // Stops at the first outdated playlist and requests it; only when none is outdated
            // does it save lastUpdate, if it has one, and redraw.
            currentlyRequestedPlaylistUpdateIndex = 0;
            while (currentlyRequestedPlaylistUpdateIndex < basePlayList.getPlayLists().size()) { // Still updates necessary?
                if (lastAppUpdate == null
                        || lastAppUpdate.before(basePlayList.getPlayLists().get(
                        currentlyRequestedPlaylistUpdateIndex).lastModified)) {
                    isUpdatingPlayLists = true;

                    requestUpdateForPlaylist();
                    return;

                } else {
                    currentlyRequestedPlaylistUpdateIndex++;
                }

            }
            // Update of everything completed
            if (lastUpdate.length() > 0)
                databaseManager.saveSetting(DatabaseManager.SETTING_LASTUPDATE, "LASTUPDATE", lastUpdate);

            redrawListView();
        }
    }

    /**
     * Without a base list it asks for the list of playlists; otherwise it asks for the info of the
     * playlist at the current index, with the name in double quotes.
     */
    private static void requestUpdateForPlaylist() {
        if (basePlayList == null) {
            doRequest("listplaylists");
        } else {
            PlayList playList = basePlayList.getPlayLists().get(
                    currentlyRequestedPlaylistUpdateIndex);
            doRequest("listplaylistinfo \"" + playList.name + "\"");
        }

    }

    /**
     * Splits on newlines while emptying the builder. Empty lines are dropped, but the remainder is
     * always added: "a\n\nb\n" gives a, b and an empty string. The caller's builder is left
     * holding only that remainder.
     */
    private static List<String> splitStringBuilder(StringBuilder stringBuilder) {
        List<String> result = new ArrayList<>();

        while (stringBuilder.indexOf("\n") > -1) {
            if (stringBuilder.indexOf("\n") > 0)
                result.add(stringBuilder.substring(0,
                        stringBuilder.indexOf("\n")));
            stringBuilder.replace(0, stringBuilder.indexOf("\n") + 1, "");
        }
        result.add(stringBuilder.toString());
        return result;
    }

    /**
     * Posts the panel redraw to the UI thread so callers on other threads can use it; nothing
     * happens before onCreate sets mainActivity.
     */
    public static void redrawControlPanel() {

        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // redrawing UI from here
                    customImageView.redrawControlPanel();
                }
            });
        }
    }

    /**
     * Posts a full list-area redraw to the UI thread; nothing happens before onCreate sets
     * mainActivity.
     */
    public static void redrawListView() {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // redrawing UI from here
                    mainActivity.redrawListViewPanel();
                }
            });
        }
    }


    /**
     * Sets the phone icon on the device item from any thread; it expects the options menu to exist
     * already.
     */
    @SuppressWarnings("deprecation")
    public static void markActionBarAsLocalTarget() {

        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // redrawing UI from here
                    MenuItem menu_playback_device_selection = actionBarMenu.findItem(R.id.menu_playback_device_selection);
                    menu_playback_device_selection.setIcon(R.drawable.ic_hearing_white_phone_48dp);
                }
            });
        }

    }

    public static void restartTCPClientReceiverTask() {
        // A live connection is kept, since a second one would take the replies of the first. The
        // greeting of a new connection answers the handshake, not the last request sent.
        if (TCPClientReceiverThread.isActive() && databaseManager.isConnectedToServer) return;
        TCPClientSenderTask.lastRequest = "First handshake";
        TCPClientReceiverThread.startWaitingForServerResponse();
    }

    public void showSoftKeyboard() {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideSoftKeyboard(IBinder iBinder) {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(iBinder, 0);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public static String getRessourceString(int id) {
        return mainActivity.getResources().getString(id);
    }

    private void openSongInSpotify(HashMap track) {
        // for spotify link (single song)

        // Playlist songs carry the bare track ID; search results and the server's URL the full URI.
        String trackURI = track.get(LISTTYPE_SONGID).toString().startsWith("spotify:")
                ? track.get(LISTTYPE_SONGID).toString() : "spotify:track:" + track.get(LISTTYPE_SONGID);
        // Opens the URI through ACTION_VIEW, leaving playback to whichever app handles spotify
        // URIs.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackURI));
        startActivity(intent);
    }

    /**
     * Switches to local playback on the UI thread using the server's current URL and title.
     * Spotify URLs open in the Spotify app; other URLs start as a local stream under the current
     * title, with no station name lookup.
     */
    public static void changeTargetDeviceToLocal() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                databaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_LOCAL;

                HashMap<Integer, String> currentTrack = new HashMap<Integer, String>();
                currentTrack.put(LISTTYPE_SONGID, databaseManager.currentURL);
                currentTrack.put(LISTTYPE_URL, databaseManager.currentURL);
                currentTrack.put(LISTTYPE_NAME, databaseManager.currentTitle);
                currentTrack.put(LISTTYPE_TYPE, (databaseManager.currentURL.startsWith("spotify")) ? "S" : "R");

                if (databaseManager.currentURL.startsWith("spotify")) mainActivity.openSongInSpotify(currentTrack);
                else mainActivity.startLocalRadioStream(currentTrack);

            }
        });
    }

    /**
     * In debug mode, puts a timestamped line at the top of the log view and keeps at most 9 older
     * lines, so the view shows the newest 10. With 12 old lines, the oldest 3 are dropped. The
     * text is set on the UI thread.
     */
    public static void addMessageToLog(String message) {

        if (Functions.isDebug) {
            TextView txtVwLogOutput = mainActivity
                    .findViewById(R.id.txtVwLogOutput);
            String[] oldMessages = txtVwLogOutput.getText().toString()
                    .split(
                            "\n");

            String newMessage = Functions.nowyyyyMMddHHmmss()
                    + ": " + message;

            for (int i = 0; i < 10 - 1 && i < oldMessages.length; i++) {
                newMessage += "\n"
                        + oldMessages[i];
            }

            final String finalNewMessage = newMessage;
            mainActivity.runOnUiThread(new Runnable() {

                public void run() {
                    txtVwLogOutput.setText(finalNewMessage);
                }
            });
        }
    }

    /**
     * Logs the message and stack trace and returns the same exception, so a caller can log and
     * throw it in one expression.
     */
    public static Exception addExceptionToLog(Exception ex) {

        addMessageToLog(ex.getMessage() + Arrays.toString(ex.getStackTrace()));

        return ex;
    }

    public static void showToast(String message) {

        Toast.makeText(mainActivity, message,
                Toast.LENGTH_LONG).show();
    }

    public static String getCountryCode() {
        return mainActivity.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Returns the installed package's version name, or an empty string when it cannot be read.
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            return version;
        }
        return version;
    }

    /**
     * Adds the change to the current music stream level, so -1 lowers it by one step, with the
     * system volume UI shown.
     */
    public static void changeLocalAudioLevel(int changelevel) {


        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) + changelevel, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Moves the requested server level by the change and sends the result as the new volume.
     */
    public static void changeMPDAudioLevel(int changelevel) {
        databaseManager.requestedVolume = databaseManager.requestedVolume + changelevel;
        doRequest("setvol " + databaseManager.requestedVolume);
    }


    /**
     * Stores a station at the end of the list, then reloads the stations and rebuilds listRadio so
     * the radio tab shows it.
     */
    public static void addRadioStation(String url, String name) {

        RadioStation radioStation = new RadioStation(url, name, radioStations.size());
        databaseManager.addRadioStation(radioStation);

        radioStations = databaseManager.getAllRadioStations();
        mainActivity.createRadioList();
    }


}
