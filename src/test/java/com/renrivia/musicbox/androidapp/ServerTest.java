/*
 * Drives MainActivity by panel touches, a volume key, row taps and direct requests, then checks
 * both DatabaseManager's static fields and what the music box server answers to mpd(...) commands.
 * Server state is prepared with mpd(...) before connect(), so the app's first replies already
 * carry it. The app's fields change only after the server answers, so checks wait through waitFor.
 * Because those fields are static and shared with the app, a test may set one, such as statusMode,
 * before connecting.
 */
package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The box connection, transport, volume, the radio tab and stream titles, against the music box
 * stand-in.
 */
public class ServerTest extends AppTest {

    /**
     * Its title, Mr. Brightside, comes from the server's track data and is what several assertions
     * below expect.
     */
    private static final String KILLERS = "spotify:track:3n3Ppam7vgaVa1iaRUc9Lp";

    @Test
    public void connectShowsCurrentSongAndVolume() {
        mpd("addid " + KILLERS + " 0", "play 0", "setvol 40");
        // On the radio tab the current song counts as a radio stream, whose artist is its stream title.
        DatabaseManager.statusMode = DatabaseManager.MODE_PLAYLIST;
        connect();
        // The bitrate text follows MusicBoxServer.status, which reports 320 for a spotify: URI
        // that is not stopped and 128 for any other URI.
        waitFor("the current song", () -> panelTexts().containsAll(List.of("Mr. Brightside", "The Killers / Hot Fuss", "320 kbit/s")));
        assertEquals(40, DatabaseManager.statusVolume);
        assertEquals("play", DatabaseManager.statusState);
    }

    @Test
    public void currentSongIsReadWholeAndKeepsItsCoverAlsoAfterAReconnect() throws Exception {
        mpd("addid spotify:track:6pEeRZ3ZfThaGI6QOkHgeZ 0", "play 0");
        connect();
        // The title ends in the letters OK, and the track tag gives the total.
        waitFor("the current song", () -> DatabaseManager.currentAlbum.equals("It's OK") && DatabaseManager.currentTrack == 1);
        waitFor("the cover", () -> DatabaseManager.currentTrackBitmap != null);
        // Emptied first so the wait below can only pass on a fresh reply, not on the title left
        // over from connecting.
        DatabaseManager.currentTitle = "";
        MainActivity.doRequest("currentsong");
        waitFor("the refresh", () -> DatabaseManager.currentTitle.equals("It's OK"));
        assertNotNull("the cover stays", DatabaseManager.currentTrackBitmap);
        // The connection drops; the next request reconnects, and the new greeting is not taken into its reply.
        DatabaseManager.SOCKET.close();
        // Both flags are awaited so the next request must open a new connection instead of reusing
        // the closed one.
        waitFor("the dropped connection", () -> !DatabaseManager.isConnectedToServer && !TCPClientReceiverThread.isActive());
        DatabaseManager.currentTitle = "";
        MainActivity.doRequest("currentsong");
        waitFor("the song after the reconnect", () -> DatabaseManager.currentTitle.equals("It's OK"));
    }

    @Test
    public void reconnectButtonConnectsOnceTheServerRuns() throws Exception {
        start("127.0.0.2", DatabaseManager.TARGETMEDIA_MDP_SERVER);
        waitFor("the failed connection", () -> panelTexts().contains("No connection (127.0.0.2)"));
        Process server = new ProcessBuilder("java", "stubs/MusicBoxServer.java", "6600", "127.0.0.2")
                .redirectOutput(new File("target/stubs/second-musicbox.log")).start();
        try {
            // Polls by opening a socket until the new server accepts, so the touch below cannot
            // come before it listens.
            waitFor("the second stand-in", () -> {
                try (java.net.Socket socket = new java.net.Socket("127.0.0.2", 6600)) {
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            });
            touchPanel(270, 75);
            waitFor("the new connection", () -> DatabaseManager.isConnectedToServer && !panelTexts().contains("No connection (127.0.0.2)"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void transportButtonsChangeTheServerState() {
        // Two songs are queued, then play and stop leave position 0 current in state stop, so next
        // moves to position 1 (Blinding Lights) and previous goes back to 0.
        mpd("addid " + KILLERS + " 0", "addid spotify:track:0VjIjW4GlUZAMYd2vXMi3b 1", "play 0", "stop");
        connect();
        touchPanel(60, 120);
        waitFor("play", () -> DatabaseManager.statusState.equals("play") && DatabaseManager.currentTitle.equals("Mr. Brightside"));
        touchPanel(120, 120);
        waitFor("pause", () -> DatabaseManager.statusState.equals("pause"));
        touchPanel(300, 120);
        waitFor("next", () -> DatabaseManager.currentTitle.equals("Blinding Lights"));
        touchPanel(240, 120);
        waitFor("previous", () -> DatabaseManager.currentTitle.equals("Mr. Brightside"));
        touchPanel(180, 120);
        waitFor("stop", () -> DatabaseManager.statusState.equals("stop"));
        assertTrue(mpd("status").contains("state: stop"));
    }

    @Test
    public void volumeBarKeysAndMuteSetTheServerVolume() {
        MainActivity activity = connect();
        // At height 45, the touch at x 210 sets 50 and the volume key then adds 5. The touch at x
        // 60 gives 0, and the touch after it brings back the 55 from before muting.
        touchPanel(210, 45);
        waitFor("volume 50", () -> DatabaseManager.statusVolume == 50);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("volume 55", () -> DatabaseManager.statusVolume == 55);
        touchPanel(60, 45);
        waitFor("muted", () -> DatabaseManager.statusVolume == 0);
        touchPanel(61, 45);
        waitFor("unmuted", () -> DatabaseManager.statusVolume == 55);
        assertTrue(mpd("status").startsWith("volume: 55\n"));
    }

    @Test
    public void radioStationReplacesWhatPlaysOnTheServer() throws Exception {
        mpd("addid " + KILLERS + " 0", "play 0");
        String before = mpd("currentsong");
        // Keeps the reply from its Id line to the end, such as Id: 3 and a newline, so the check
        // below can look for that exact line in the new queue.
        String idBefore = before.substring(before.indexOf("\nId: ") + 1);
        MainActivity activity = connect();
        MainActivity.addRadioStation("http://127.0.0.1:8000/jazz", "Jazz Radio");
        tapRow(activity, 0, false);
        waitFor("the station", () -> DatabaseManager.currentURL.equals("http://127.0.0.1:8000/jazz") && DatabaseManager.currentTitle.equals("Jazz Radio"));
        String queue = mpd("playlist");
        assertTrue(queue, queue.startsWith("file: http://127.0.0.1:8000/jazz\n"));
        assertFalse("the song before is removed", queue.contains("\n" + idBefore));
        assertTrue(mpd("status").contains("state: play"));
    }

    @Test
    public void stationWithoutNameTakesTheTitleTheServerReports() throws Exception {
        MainActivity activity = connect();
        // An empty name leaves the URL as the row title until the server reports a name, which
        // MusicBoxServer takes from its station data.
        MainActivity.addRadioStation("http://127.0.0.1:8000/rock", "");
        assertEquals(List.of("http://127.0.0.1:8000/rock"), rowTitles(activity));
        tapRow(activity, 0, false);
        waitFor("the new name", () -> rowTitles(activity).equals(List.of("Rock Antenne")));
        assertEquals("Rock Antenne", new DatabaseManager(activity).getAllRadioStations().get(0).showName);
    }
}
