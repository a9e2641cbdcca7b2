package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 19 and 20: the self-test of debug mode and the texts of demo mode. */
public class DebugAndDemoTest extends AppTest {

    @Test
    public void selfTestEndsWithoutErrors() {
        MainActivity activity = start("selftest.box+debug", 1);
        assertTrue(Functions.isDebug);
        waitFor("the failed connection", () -> DatabaseManager.lastException != null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        // The self-test ends on a status answer beyond the startup ones; a panel control asks for
        // it while the test runs, as pause does.
        new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (!TCPClientSenderTask.lastRequest.equals("listplaylists") && System.currentTimeMillis() < end) {
                SystemClock.sleep(20);
            }
            MainActivity.doRequest("status");
        }).start();
        activity.findViewById(R.id.bttnStartTests).performClick();
        String log = ((TextView) activity.findViewById(R.id.txtVwLogOutput)).getText().toString();
        assertTrue(log, log.contains("Tests have been completed with 0 errors."));
    }

    @Test
    public void demoModeShowsDemoListsAndCover() {
        MainActivity activity = start("demo.box+demo", 1);
        assertTrue(Functions.isDemo);
        assertEquals("Radio One", rowTitles(activity).get(0));
        List<String> texts = panelTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Song One", "Band One", "320 kbit/s")));
        assertNotNull("demo cover", DatabaseManager.currentTrackBitmap);
        showTab(activity, 1);
        assertEquals("Song Seven", rowTitles(activity).get(6));
    }
}
