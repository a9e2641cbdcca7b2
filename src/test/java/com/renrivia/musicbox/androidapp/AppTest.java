package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared by the tests: stored settings before a start, waiting for the app's threads, reading
 * what the control panel draws, and clearing the app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Settings stored before the app starts; the ids are DatabaseManager's SETTING_ constants. */
    protected static void storeSetting(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("key", key);
        values.put("value", value);
        new SettingsDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("Settings", null, values);
    }

    /** Starts the app against the music box stand-in and waits until it is connected. */
    protected static MainActivity connect() {
        return connect("127.0.0.1");
    }

    protected static MainActivity connect(String serverAddress) {
        MainActivity activity = start(serverAddress, DatabaseManager.TARGETMEDIA_MDP_SERVER);
        waitFor("the connection", () -> DatabaseManager.isConnectedToServer && MainActivity.basePlayList != null);
        panelTexts();
        return activity;
    }

    /** Starts the app past its first start, with this server address and target (1 home, 0 phone). */
    protected static MainActivity start(String serverAddress, int targetMedia) {
        storeSetting(DatabaseManager.SETTING_SERVER_ID, "SERVERID", serverAddress);
        storeSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + targetMedia);
        storeSetting(DatabaseManager.SETTING_SETUP_WIZARD_SHOWN_VERSION, "WIZARDVERSION", "1.0");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Lets the phone's player service answer the app's bindService, as the host would; its player
     * fails on a call in a wrong state, as a device's does.
     */
    protected static MediaPlayerService bindPlayerService() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 0).get();
        shadowOf(service.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /** Lets Robolectric's player play these stream URLs, as the host would. */
    protected static void playable(String... urls) {
        for (String url : urls)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Opens a tab through the drawer: 0 radio, 1 playlists, 2 queue, 3 search, 4 settings. */
    protected static void showTab(MainActivity activity, int drawerPosition) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, drawerPosition, drawerPosition);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The bitmaps the control panel drew when panelTexts last drew it. */
    protected static List<Bitmap> panelBitmaps = new ArrayList<>();

    /** The texts the control panel draws, in order. */
    protected static List<String> panelTexts() {
        List<String> texts = new ArrayList<>();
        List<Bitmap> bitmaps = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 540, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                bitmaps.add(bitmap);
            }
        };
        panelBitmaps = bitmaps;
        MainActivity.customImageView.draw(canvas);
        return texts;
    }

    /** The title texts of the rows the list shows. */
    protected static List<String> rowTitles(MainActivity activity) {
        ListView listView = activity.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            titles.add(((android.widget.TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** A tap on a list row; right edge true opens its row menu. */
    protected static void tapRow(MainActivity activity, int position, boolean rightEdge) throws Exception {
        setField(MainActivity.class, activity, "touchPositionX", rightEdge ? 100000 : 10);
        ListView listView = activity.findViewById(R.id.listView);
        activity.onItemClick(listView, null, position, position);
    }

    /** Sends commands to the music box stand-in as another client; gives the last answer. */
    protected static String mpd(String... commands) {
        try (Socket socket = new Socket("127.0.0.1", DatabaseManager.SERVERPORT)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            in.readLine();
            StringBuilder answer = new StringBuilder();
            for (String command : commands) {
                out.println(command);
                answer = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null && !line.equals("OK")) {
                    answer.append(line).append('\n');
                    if (line.startsWith("ACK")) break;
                }
            }
            return answer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Empties the stand-in's queue. */
    protected static void clearServerQueue() {
        while (!mpd("delete 0").startsWith("ACK")) {
            // next entry
        }
    }

    /** Chooses an entry of the row menu that the last tap opened. */
    protected static void chooseRowMenu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** A press and release on the control panel at x, y in its units (blocks of 30). */
    protected static void touchPanel(float x, float y) {
        float density = GUIManager.density;
        MainActivity.customImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * density, y * density, 0));
        MainActivity.customImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * density, y * density, 0));
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Before
    public void clearAppState() throws Exception {
        Functions.isDebug = false;
        Functions.isDemo = false;
        DatabaseManager.isTestMode = false;
        DatabaseManager.lastException = null;
        DatabaseManager.isConnectedToServer = false;
        DatabaseManager.statusMode = DatabaseManager.MODE_RADIO;
        DatabaseManager.statusState = "stop";
        DatabaseManager.requestedVolume = -1;
        DatabaseManager.currentURL = "";
        DatabaseManager.currentTitle = "";
        DatabaseManager.currentAlbum = "";
        DatabaseManager.currentTrackBitmap = null;
        DatabaseManager.currentTrackLastFetchedBitmapURL = "";
        DatabaseManager.isInMuteMode = false;
        CustomImageView.DIMENSION_SHORT_WIDTH = 0;
        MainActivity.basePlayList = null;
        MainActivity.isUpdatingPlayLists = false;
        MainActivity.isLocalPlayerPlaying = false;
        for (List<?> list : List.of(MainActivity.listRadio, MainActivity.listPlaylist, MainActivity.listPlaylistSongs,
                MainActivity.listTracklist, MainActivity.listSearchResult, MainActivity.localWaitingqueue)) {
            list.clear();
        }
        setField(SetupWizard.class, null, "dialogWizard", null);
        setField(MainActivity.class, null, "mService", null);
    }

    /**
     * Ends the connection of this test, so the next one starts without it. A receiver ends at its
     * next test-mode poll or when its socket closes, and one that a restart asked for starts as
     * it ends; so this waits until none has run for two checks in a row.
     */
    @After
    public void endConnection() throws Exception {
        for (int quietChecks = 0, tries = 0; quietChecks < 2 && tries < 100; tries++) {
            TCPClientReceiverThread.stopTask();
            if (DatabaseManager.SOCKET != null) DatabaseManager.SOCKET.close();
            Thread.sleep(200);
            quietChecks = isReceiverRunning() ? 0 : quietChecks + 1;
        }
        DatabaseManager.SOCKET = null;
        ((Collection<?>) getField(TCPClientSenderTask.class, null, "requestQueue")).clear();
        setField(TCPClientSenderTask.class, null, "out", null);
        TCPClientSenderTask.isLastRequestCompleted = false;
        TCPClientSenderTask.lastRequest = "First handshake";
    }

    private static boolean isReceiverRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(TCPClientReceiverThread.class.getName())) return true;
            }
        }
        return false;
    }
}
