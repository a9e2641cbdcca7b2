/*
 * Starts the app with a server address ending in +debug or +demo and checks what each mode turns
 * on. The debug tests press the self-test button on the settings screen, once with a server that
 * answers and once with a name that never resolves, then read the result from the on-screen log.
 * The demo test checks the station list, panel texts, cover and playlist songs that demo mode
 * fills in without a server.
 */
package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The self-test of debug mode and the texts of demo mode. */
public class DebugAndDemoTest extends AppTest {

    @Test
    public void selfTestEndsWithoutErrorsWithTheBoxConnected() {
        assertSelfTestPasses(connect("127.0.0.1+debug"));
    }

    @Test
    public void selfTestEndsWithoutErrorsWithTheBoxUnreachable() {
        // The .invalid top-level name is reserved and never resolves, so the connection attempt
        // fails for certain.
        MainActivity activity = start("nobox.invalid+debug", DatabaseManager.TARGETMEDIA_MDP_SERVER);
        // Waiting for the recorded exception makes the self-test run only after the failed
        // connection has settled.
        waitFor("the failed connection", () -> DatabaseManager.lastException != null);
        assertSelfTestPasses(activity);
    }

    private static void assertSelfTestPasses(MainActivity activity) {
        assertTrue(Functions.isDebug);
        // The start-tests button and the log view sit on the settings screen, so that screen is
        // opened first.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        activity.findViewById(R.id.bttnStartTests).performClick();
        String log = ((TextView) activity.findViewById(R.id.txtVwLogOutput)).getText().toString();
        assertTrue(log, log.contains("Tests have been completed with 0 errors."));
    }

    @Test
    public void demoModeShowsDemoListsAndCover() {
        MainActivity activity = start("demo.box+demo", DatabaseManager.TARGETMEDIA_MDP_SERVER);
        assertTrue(Functions.isDemo);
        assertEquals("Radio One", rowTitles(activity).get(0));
        List<String> texts = panelTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Song One", "Band One", "320 kbit/s")));
        assertNotNull("demo cover", DatabaseManager.currentTrackBitmap);
        // Tab 1 is the playlists tab; index 6 is the seventh row of the demo songs.
        showTab(activity, 1);
        assertEquals("Song Seven", rowTitles(activity).get(6));
    }
}
