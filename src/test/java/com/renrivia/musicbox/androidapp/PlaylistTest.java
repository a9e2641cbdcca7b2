package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Playlists, their songs, the play queue and the playback device, against the music box stand-in. */
public class PlaylistTest extends AppTest {

    private static final String JAZZ = "http://127.0.0.1:8000/jazz";

    @Test
    public void playlistsAreFetchedStoredOpenedAndPlayed() throws Exception {
        MainActivity activity = connect();
        // The fetch finishes on the app's threads after connect returns, so LASTUPDATE is waited
        // for rather than read at once.
        waitFor("the playlist update", () -> !DatabaseManager.getSetting("LASTUPDATE").isEmpty());
        assertEquals("2016-03-01T10:15:30Z", DatabaseManager.getSetting("LASTUPDATE"));
        assertEquals(3, new DatabaseManager(activity).getAllSongs("Road Trip by alice").size());

        showTab(activity, 1);
        assertEquals(List.of("Road Trip", "Sunday Morning"), rowTitles(activity));
        // Opening a playlist stores its key in LISTSELECT and shows a header row, the name with a
        // colon, above its three songs.
        tapRow(activity, 0, false);
        assertEquals("Road Trip by alice", DatabaseManager.getSetting("LISTSELECT"));
        assertEquals(List.of("Road Trip:", "Never Gonna Give You Up", "Mr. Brightside", "Blinding Lights"), rowTitles(activity));

        tapRow(activity, 1, false);
        waitFor("the song on the server", () -> DatabaseManager.currentTitle.equals("Never Gonna Give You Up"));
        // With the server as target, tapping a song puts it first in the server queue, so the
        // playlist answer starts with its file line.
        assertTrue(mpd("playlist").startsWith("file: spotify:track:4uLU6hMCjMI75M1A2tKUQC\n"));
        // Only the static target is switched here, not the stored setting. With the phone as
        // target the same tap starts an activity with the track URI as its data instead of queuing
        // it.
        DatabaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_LOCAL;
        tapRow(activity, 1, false);
        assertEquals("spotify:track:4uLU6hMCjMI75M1A2tKUQC", shadowOf(activity).getNextStartedActivity().getDataString());
        DatabaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_MDP_SERVER;
        // Row 2 is the second song; the greedy regex drops everything up to the last "file: ", so
        // only the final queue entry is compared.
        tapRow(activity, 2, true);
        chooseRowMenu(R.id.menu_playlist_end);
        waitFor("the song at the end", () -> mpd("playlist").replaceAll("(?s).*file: ", "").startsWith("spotify:track:3n3Ppam7vgaVa1iaRUc9Lp\n"));

        // Showing the playlists tab again keeps the open playlist; tapping its header row returns
        // to the playlist list and clears LISTSELECT.
        showTab(activity, 1);
        assertEquals("Road Trip:", rowTitles(activity).get(0));
        tapRow(activity, 0, false);
        assertEquals("", DatabaseManager.getSetting("LISTSELECT"));
        assertEquals(List.of("Road Trip", "Sunday Morning"), rowTitles(activity));
    }

    @Test
    public void scanModeNeverFetchesNoneAndNowFetchesAll() {
        // Stored before the start, scan mode never makes the first connection fetch no songs and
        // leave LASTUPDATE empty.
        storeSetting(DatabaseManager.SETTING_SPOTIFY_SCAN_MODE, "SPOTIFYSCANMODE", "" + MainActivity.SPOTIFY_SCAN_MODE_NEVER);
        MainActivity activity = connect();
        DatabaseManager databaseManager = new DatabaseManager(activity);
        assertEquals(0, databaseManager.getAllSongs(null).size());
        assertEquals("", DatabaseManager.getSetting("LASTUPDATE"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        ((Spinner) activity.findViewById(R.id.spinnerSpotifyScanMode)).setSelection(MainActivity.SPOTIFY_SCAN_MODE_NOW);
        // Saving with scan mode now fetches every playlist: three songs from Road Trip plus two
        // from Sunday Morning give the five counted below.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_settings));
        waitFor("all playlists", () -> !DatabaseManager.getSetting("LASTUPDATE").isEmpty());
        assertEquals(5, databaseManager.getAllSongs(null).size());
        assertEquals(2, databaseManager.getAllSongs("Sunday Morning by bob").size());
    }

    @Test
    public void queueTabListsPlaysMovesAndRemoves() throws Exception {
        // The queue is emptied and filled through a second client before the app connects, so the
        // queue tab shows exactly these three songs.
        clearServerQueue();
        mpd("addid spotify:track:3n3Ppam7vgaVa1iaRUc9Lp", "addid spotify:track:0VjIjW4GlUZAMYd2vXMi3b", "addid spotify:track:1h2xVEoJORqrg71HocgqXd");
        MainActivity activity = connect();
        showTab(activity, 2);
        // Queue rows arrive from the server after the tab opens, hence the wait.
        waitFor("the queue", () -> rowTitles(activity).equals(List.of("Mr. Brightside", "Blinding Lights", "Superstition")));
        tapRow(activity, 1, false);
        waitFor("the tapped song", () -> DatabaseManager.currentTitle.equals("Blinding Lights"));

        // Moving row 2 to the start puts Superstition first; removing row 0 then drops it, and
        // moving the new row 0 to the end swaps the remaining two.
        tapRow(activity, 2, true);
        chooseRowMenu(R.id.menu_playlist_start);
        waitFor("moved to the start", () -> rowTitles(activity).equals(List.of("Superstition", "Mr. Brightside", "Blinding Lights")));
        tapRow(activity, 0, true);
        chooseRowMenu(R.id.menu_playlist_remove);
        waitFor("removed", () -> rowTitles(activity).equals(List.of("Mr. Brightside", "Blinding Lights")));
        tapRow(activity, 0, true);
        chooseRowMenu(R.id.menu_playlist_end);
        waitFor("moved to the end", () -> rowTitles(activity).equals(List.of("Blinding Lights", "Mr. Brightside")));
    }

    @Test
    public void playbackDeviceHandsPlaybackOver() {
        // The stream is made playable and the service bound before connecting, so the phone can
        // play once playback moves there.
        playable(JAZZ);
        bindPlayerService();
        clearServerQueue();
        // The server is already playing the stream at queue position 0 when the app connects.
        mpd("addid " + JAZZ + " 0", "play 0");
        MainActivity activity = connect();
        waitFor("the stream", () -> DatabaseManager.currentURL.equals(JAZZ));

        // Choosing the phone stores target 0 and copies the server's current stream, with its
        // station name, into the phone's waiting queue.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_phone));
        assertEquals("0", DatabaseManager.getSetting("TARGET_MEDIA"));
        assertEquals(JAZZ, MainActivity.localWaitingqueue.get(0).get(MainActivity.LISTTYPE_URL));
        assertEquals("Jazz Radio", MainActivity.localWaitingqueue.get(0).get(MainActivity.LISTTYPE_NAME));

        // Choosing home-and-play stores target 1 and makes the server play the stream from the
        // start of its queue.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_home_play));
        assertEquals("1", DatabaseManager.getSetting("TARGET_MEDIA"));
        waitFor("the stream on the server", () -> mpd("status").contains("state: play") && mpd("playlist").startsWith("file: " + JAZZ + "\n"));

        // Choosing phone-and-play starts the stream on the phone and stops the server.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_phone_play));
        waitFor("the stream on the phone", () -> MainActivity.isLocalPlayerPlaying && mpd("status").contains("state: stop"));
        assertEquals(DatabaseManager.TARGETMEDIA_LOCAL, DatabaseManager.TargetMedia);
        assertEquals("0", DatabaseManager.getSetting("TARGET_MEDIA"));

        // Choosing home alone stores target 1; the server stays stopped while the connection
        // holds.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_home));
        assertEquals("1", DatabaseManager.getSetting("TARGET_MEDIA"));
        waitFor("the server's state", () -> DatabaseManager.statusState.equals("stop") && DatabaseManager.isConnectedToServer);
    }
}
