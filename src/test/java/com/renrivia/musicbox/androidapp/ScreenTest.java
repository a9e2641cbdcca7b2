/*
 * Starts the app without a server address and checks the screen parts that need no connection: the
 * control panel in two themes, tab switching through the drawer, saving the settings form, and the
 * radio station row menu. Panel content is read through panelTexts, list rows through rowTitles,
 * and stored values through DatabaseManager.
 */
package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The control panel, the list, the drawer, the station list and Settings. */
public class ScreenTest extends AppTest {

    @Test
    public void panelAndListDrawInDefaultAndOriginalTheme() {
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_MDP_SERVER);
        MainActivity.addRadioStation("http://127.0.0.1:8000/jazz", "Jazz Radio");
        // The default theme draws icons and still draws the four tab labels as text.
        assertTrue("Material Blue draws icons", GUIManager.isIconTheme);
        List<String> texts = panelTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Radio", "Playlists", "Play Queue", "Search")));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        ((Spinner) activity.findViewById(R.id.spinnerThemeSelection)).setSelection(MainActivity.THEME_ORIGINAL);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_settings));
        assertFalse("Original draws paths", GUIManager.isIconTheme);
        assertTrue(panelTexts().contains("Radio"));
        showTab(activity, 0);
        assertEquals(List.of("Jazz Radio"), rowTitles(activity));
    }

    @Test
    public void drawerSwitchesTabs() throws Exception {
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_MDP_SERVER);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer position 4 shows the settings and hides the list, 3 shows the search layout, and
        // 2 opens the queue and sets the title.
        drawer.performItemClick(null, 4, 4);
        assertEquals(DatabaseManager.MODE_SETTINGS, DatabaseManager.statusMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewSettings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
        drawer.performItemClick(null, 3, 3);
        assertEquals(DatabaseManager.MODE_SEARCH, DatabaseManager.statusMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnrLytSearch).getVisibility());
        drawer.performItemClick(null, 2, 2);
        assertEquals(DatabaseManager.MODE_WAITING_QUEUE, DatabaseManager.statusMode);
        assertEquals("Play Queue", activity.getTitle().toString());
        // Without a connection the queue holds an empty placeholder row, which a tap skips.
        panelTexts();
        // The test passes if this tap on the placeholder row throws nothing; the panel is drawn
        // once before it.
        tapRow(activity, 0, false);
    }

    @Test
    public void settingsSaveStoresAddressThemeScanModeAndStations() {
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_LOCAL);
        MainActivity.addRadioStation("http://127.0.0.1:8000/jazz", "Jazz Radio");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        ((EditText) activity.findViewById(R.id.settingsTxtServerID)).setText("musicbox.home");
        ((Spinner) activity.findViewById(R.id.spinnerThemeSelection)).setSelection(MainActivity.THEME_BLACK);
        ((Spinner) activity.findViewById(R.id.spinnerSpotifyScanMode)).setSelection(MainActivity.SPOTIFY_SCAN_MODE_NEVER);
        LinearLayout settings = activity.findViewById(R.id.settingsLinearLayout);
        // The last fields are one per station and an empty one for a new station.
        ((EditText) settings.getChildAt(settings.getChildCount() - 2)).setText("http://127.0.0.1:8000/news");
        ((EditText) settings.getChildAt(settings.getChildCount() - 1)).setText("http://127.0.0.1:8000/rock");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_settings));

        assertEquals("musicbox.home", DatabaseManager.getSetting("SERVERID"));
        // Spinner choices are stored as their numbers: "1" for the black theme and "3" for scan
        // mode never.
        assertEquals("1", DatabaseManager.getSetting("THEMESELECTION"));
        assertEquals("3", DatabaseManager.getSetting("SPOTIFYSCANMODE"));
        // The black theme, like the original one, draws paths rather than icons.
        assertFalse(GUIManager.isIconTheme);
        List<RadioStation> stations = new DatabaseManager(activity).getAllRadioStations();
        assertEquals("http://127.0.0.1:8000/news", stations.get(0).url);
        assertEquals("http://127.0.0.1:8000/rock", stations.get(1).url);
        assertEquals(2, stations.size());
    }

    @Test
    public void stationRowMenuMovesUpAndDeletes() throws Exception {
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_LOCAL);
        // Each URL ends with the first four lower-case letters of the name: jazz, rock and news.
        for (String name : new String[]{"Jazz Radio", "Rock Antenne", "News Radio One"})
            MainActivity.addRadioStation("http://127.0.0.1:8000/" + name.toLowerCase().substring(0, 4), name);
        showTab(activity, 0);
        // Moving row 1 up swaps Rock Antenne and Jazz Radio. Deleting the new row 0 leaves two
        // stations, with News Radio One stored second at position 1.
        tapRow(activity, 1, true);
        chooseRowMenu(R.id.menu_position_up);
        assertEquals(List.of("Rock Antenne", "Jazz Radio", "News Radio One"), rowTitles(activity));
        tapRow(activity, 0, true);
        chooseRowMenu(R.id.menu_delete_radio);
        assertEquals(List.of("Jazz Radio", "News Radio One"), rowTitles(activity));
        List<RadioStation> stations = new DatabaseManager(activity).getAllRadioStations();
        assertEquals(1, stations.get(1).position);
        assertEquals("News Radio One", stations.get(1).showName);
    }
}
