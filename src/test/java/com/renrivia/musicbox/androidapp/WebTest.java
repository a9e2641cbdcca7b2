/*
 * Drives MainActivity through the search tab, the setup wizard dialog, the radio list, the panel
 * and shared-text intents. It checks the outcome in DatabaseManager's static fields, the stored
 * radio stations, Robolectric's shadows of started intents, popup menus and the media player, and
 * the server queue read through mpd(...). Whether a tap queues on the box or plays on the phone
 * depends on DatabaseManager.TargetMedia, which some tests switch between steps. Results arrive
 * later than the tap, so checks go through waitFor, and where a menu must appear first the main
 * looper is idled for 200 ms.
 */
package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/**
 * Stream titles, song and radio search, covers, the setup wizard, shared links and phone
 * playback, against the web and music box stand-ins.
 */
public class WebTest extends AppTest {

    /**
     * JAZZ with .m3u appended serves below as a playlist address that the phone player must
     * resolve to JAZZ itself.
     */
    private static final String JAZZ = "http://127.0.0.1:8000/jazz";
    private static final String ROCK = "http://127.0.0.1:8000/rock";
    private static final String NEWS = "http://127.0.0.1:8000/news";
    private static final String NEVER_GONNA = "spotify:track:4uLU6hMCjMI75M1A2tKUQC";

    /**
     * Tab 3 holds the search; mode 0 searches songs and mode 1 radio stations. The click only
     * starts the search, so callers wait for the rows.
     */
    private static void search(MainActivity activity, int mode, String text) {
        showTab(activity, 3);
        ((Spinner) activity.findViewById(R.id.spnnrSearchMode)).setSelection(mode);
        ((EditText) activity.findViewById(R.id.dtTxtSearchParameter)).setText(text);
        activity.findViewById(R.id.bttnStartSearch).performClick();
    }

    @Test
    public void songSearchListsTracksAndQueuesOrOpensThem() throws Exception {
        MainActivity activity = connect();
        search(activity, 0, "never gonna");
        waitFor("the found songs", () -> rowTitles(activity).equals(List.of("Never Gonna Give You Up", "Never Gonna Let You Go")));
        // A long press (true) opens the row's popup menu; a short press (false) runs the row's
        // default action.
        tapRow(activity, 0, true);
        assertFalse("a song is no station", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_add_to_radio).isVisible());
        tapRow(activity, 0, false);
        waitFor("the song on the server", () -> DatabaseManager.currentTitle.equals("Never Gonna Give You Up"));
        // With the box as target, the song goes to the front of the server's queue.
        assertTrue(mpd("playlist").startsWith("file: " + NEVER_GONNA + "\n"));

        // With the phone as target, the same kind of tap instead opens the Spotify URI through an
        // ACTION_VIEW intent.
        DatabaseManager.TargetMedia = DatabaseManager.TARGETMEDIA_LOCAL;
        tapRow(activity, 1, false);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("spotify:track:7GhIk7Il098yCjg4BQjzvb", view.getDataString());

        // An empty text leaves the two rows of the last search in place.
        search(activity, 0, "");
        assertEquals(2, rowTitles(activity).size());
        search(activity, 0, "no such song");
        waitFor("the hint", () -> rowTitles(activity).equals(List.of("Nothing found")));
        // The hint row is not a result, so tapping it starts nothing.
        tapRow(activity, 0, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void radioSearchPlaysAndAddsStations() throws Exception {
        MainActivity activity = connect();
        search(activity, 1, "radio");
        waitFor("the found stations", () -> rowTitles(activity).equals(List.of("Jazz Radio", "News Radio One")));
        // Row 1 is News Radio One; playing it puts its stream first in the server's queue.
        tapRow(activity, 1, false);
        waitFor("the station on the server", () -> mpd("playlist").startsWith("file: http://127.0.0.1:8000/news\n")
                && DatabaseManager.currentTitle.equals("News Radio One"));
        tapRow(activity, 0, true);
        // Adding row 0 stores Jazz Radio, which then appears on radio tab 0.
        chooseRowMenu(R.id.menu_add_to_radio);
        assertEquals(JAZZ, new DatabaseManager(activity).getAllRadioStations().get(0).url);
        showTab(activity, 0);
        assertEquals(List.of("Jazz Radio"), rowTitles(activity));
    }

    @Test
    public void setupWizardWalksThroughAllPages() {
        playable(JAZZ);
        bindPlayerService();
        clearServerQueue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog wizard = ShadowDialog.getLatestDialog();
        // Pages in order: box present, the box's IP address, a ping that keeps Next disabled until
        // it answers, the station name, a pick from the found stations, a try on the phone, a try
        // on the box, and a last confirmation that saves the station.
        wizard.findViewById(R.id.rdBttnMDPPresent).performClick();
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        ((EditText) wizard.findViewById(R.id.dtTxtWizardIPAdress)).setText("127.0.0.1");
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        waitFor("the ping", () -> wizard.findViewById(R.id.bttnWizardNext).isEnabled());
        assertEquals("127.0.0.1", DatabaseManager.getSetting("SERVERID"));
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        ((EditText) wizard.findViewById(R.id.dtTxtWizardRadioStationName)).setText("jazz");
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        // Next stays disabled until a row of the found stations is picked.
        assertFalse("no station chosen yet", wizard.findViewById(R.id.bttnWizardNext).isEnabled());
        ListView stations = wizard.findViewById(R.id.lstVwWizard);
        waitFor("the stations found", () -> stations.getAdapter() != null && stations.getAdapter().getCount() == 1);
        stations.performItemClick(null, 0, 0);
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        waitFor("the station on the phone", () -> MainActivity.isLocalPlayerPlaying && DatabaseManager.currentTitle.equals("Jazz Radio"));
        // Confirming that the user can hear it moves on: the first time it starts the station on
        // the box, and the second time it finishes the wizard.
        wizard.findViewById(R.id.rdBttnUserCanHear).performClick();
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        waitFor("the station on the box", () -> mpd("currentsong").startsWith("file: " + JAZZ + "\n") && mpd("status").contains("state: play"));
        wizard.findViewById(R.id.rdBttnUserCanHear).performClick();
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        assertEquals(JAZZ, new DatabaseManager(activity).getAllRadioStations().get(0).url);
        assertEquals(List.of("Jazz Radio"), rowTitles(activity));
        // Opened again, the wizard lets the user go back.
        activity.findViewById(R.id.bttnShowSetupWizard).performClick();
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        assertTrue(wizard.findViewById(R.id.bttnWizardPrevious).isEnabled());
    }

    @Test
    public void setupWizardWithoutBoxGoesToTheStationName() {
        // Without a box, the target is stored as 0 and the IP page is skipped, so Next leads
        // straight to the station name, and Previous returns to the first question.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog wizard = ShadowDialog.getLatestDialog();
        wizard.findViewById(R.id.rdBttnMDPNotPresent).performClick();
        wizard.findViewById(R.id.bttnWizardNext).performClick();
        assertEquals("0", DatabaseManager.getSetting("TARGET_MEDIA"));
        assertEquals(android.view.View.VISIBLE, wizard.findViewById(R.id.dtTxtWizardRadioStationName).getVisibility());
        assertEquals(android.view.View.GONE, wizard.findViewById(R.id.dtTxtWizardIPAdress).getVisibility());
        wizard.findViewById(R.id.bttnWizardPrevious).performClick();
        assertEquals(android.view.View.VISIBLE, wizard.findViewById(R.id.rdGrpMDPPresent).getVisibility());
    }

    @Test
    public void coverOfTheCurrentSpotifySongIsDrawn() {
        mpd("addid spotify:track:3n3Ppam7vgaVa1iaRUc9Lp 0", "play 0");
        connect();
        waitFor("the cover", () -> DatabaseManager.currentTrackBitmap != null);
        assertEquals(300, DatabaseManager.currentTrackBitmap.getWidth());
        // Its result is unused; the check below reads panelBitmaps, which this call is relied on
        // to fill.
        panelTexts();
        assertTrue(panelBitmaps.size() > 0);
    }

    @Test
    public void streamTitleIsReadAndShown() throws Exception {
        playable(JAZZ);
        bindPlayerService();
        MainActivity activity = connect();
        MainActivity.addRadioStation(JAZZ, "Jazz Radio");
        tapRow(activity, 0, false);
        // With the box as target, the stream title shows in the panel as the artist.
        waitFor("the stream title as artist", () -> panelTexts().contains("Miles Davis - So What"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_phone_play));
        waitFor("the stream on the phone", () -> MainActivity.isLocalPlayerPlaying);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playback_device_home_play));
        // Waits up to 10 seconds, without failing, until the app has asked for currentsong and
        // shows the station name again after switching back, so the last wait sees a title that
        // comes after the switch.
        long end = System.currentTimeMillis() + 10000;
        while (!(TCPClientSenderTask.lastRequest.equals("currentsong") && DatabaseManager.currentTitle.equals("Jazz Radio")) && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
        }
        waitFor("the stream title as title", () -> DatabaseManager.currentTitle.equals("Miles Davis - So What"));
    }

    @Test
    public void phonePlaysResolvedM3uStationsAndStops() throws Exception {
        playable(JAZZ, ROCK);
        MediaPlayerService service = bindPlayerService();
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_LOCAL);
        // The .m3u address must be resolved: the player's data source checked below is JAZZ, not
        // the playlist address.
        MainActivity.addRadioStation(JAZZ + ".m3u", "Jazz Radio");
        MainActivity.addRadioStation(ROCK, "Rock Antenne");
        panelTexts();
        tapRow(activity, 0, false);
        waitFor("the resolved stream", () -> DatabaseManager.currentTitle.equals("Jazz Radio")
                && shadowOf(service.mMediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(JAZZ), shadowOf(service.mMediaPlayer).getDataSource());
        // At height 120, x 300 is next and x 180 is stop; next moves from the first stored station
        // to the second.
        touchPanel(300, 120);
        waitFor("the next station", () -> DatabaseManager.currentTitle.equals("Rock Antenne")
                && DataSource.toDataSource(ROCK).equals(shadowOf(service.mMediaPlayer).getDataSource()));
        touchPanel(180, 120);
        waitFor("stopped", () -> !MainActivity.isLocalPlayerPlaying);

        // A stream that can't be opened is not shown as playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS), new IOException("unreachable"));
        // A copy of the first station's row with only the URL changed, so the stored list stays as
        // it is.
        HashMap<Integer, String> news = new HashMap<>(MainActivity.listRadio.get(0));
        news.put(MainActivity.LISTTYPE_URL, NEWS);
        MainActivity.startLocalRadioStream(news);
        waitFor("the error hint", () -> DatabaseManager.currentTitle.equals(activity.getString(R.string.hint_error_general_during_local_playback)));
        assertFalse(MainActivity.isLocalPlayerPlaying);
        // After a lasting loss of the audio focus, the next station builds a new player.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        tapRow(activity, 0, false);
        // The check allows for no player while focus is lost and needs a started one after the
        // tap.
        waitFor("playing again", () -> MainActivity.isLocalPlayerPlaying && service.mMediaPlayer != null
                && shadowOf(service.mMediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        service.onDestroy();
        // Destroying the service gives the audio focus back with the service itself as listener.
        assertSame(service, shadowOf(activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void sharedLinksOfferTheRowMenu() {
        // The stored URL checked below is ROCK alone, so the URL is taken out of the surrounding
        // text.
        Intent stream = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen: " + ROCK).putExtra(Intent.EXTRA_SUBJECT, "Rock Antenne");
        // A stored server address and wizard version 1.0, the version the first start stores, are
        // in place before the activity is built.
        storeSetting(DatabaseManager.SETTING_SERVER_ID, "SERVERID", "127.0.0.1");
        storeSetting(DatabaseManager.SETTING_SETUP_WIZARD_SHOWN_VERSION, "WIZARDVERSION", "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, stream).setup().get();
        // Idles the main looper for 200 ms so the row menu for the shared link is shown before an
        // item is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        chooseRowMenu(R.id.menu_add_to_radio);
        assertEquals(ROCK, new DatabaseManager(activity).getAllRadioStations().get(0).url);

        Intent song = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC");
        Robolectric.buildActivity(MainActivity.class, song).setup();
        waitFor("the connection", () -> DatabaseManager.isConnectedToServer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        chooseRowMenu(R.id.menu_playlist_start);
        waitFor("the song on the server", () -> mpd("currentsong").startsWith("file: " + NEVER_GONNA + "\n"));
    }
}
