/*
 * Sends key intents straight to MediaButtonReceiver while the phone is the target and checks that
 * the phone's player service follows. Two stations are made playable and the service is bound
 * before the app starts. Playback then begins on the first station. The test sends next, previous
 * and two play/pause keys, then the noisy broadcast. After each one it waits on the shown title,
 * the local-playing flag and the player's state.
 */
package com.renrivia.musicbox.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Media buttons drive the player, and noisy output stops the phone's playback. */
public class MediaButtonTest extends AppTest {

    private static void key(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only a down event is built, since the receiver ignores every other key action.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /** Waits until the player service plays the station, its title shown. */
    private static void waitPlaying(MediaPlayerService service, String title) {
        // Checking the player's STARTED state as well as the app's title and flag ties the wait to
        // the player itself.
        waitFor(title, () -> title.equals(DatabaseManager.currentTitle) && MainActivity.isLocalPlayerPlaying
                && shadowOf(service.mMediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void keysDrivePhonePlaybackAndNoisyOutputStopsIt() {
        playable("http://127.0.0.1:8000/jazz", "http://127.0.0.1:8000/rock");
        MediaPlayerService service = bindPlayerService();
        // With an empty address and the phone as target, no server connection is involved.
        MainActivity activity = start("", DatabaseManager.TARGETMEDIA_LOCAL);
        MainActivity.addRadioStation("http://127.0.0.1:8000/jazz", "Jazz Radio");
        MainActivity.addRadioStation("http://127.0.0.1:8000/rock", "Rock Antenne");
        MainActivity.startLocalRadioStream(MainActivity.listRadio.get(0));
        waitPlaying(service, "Jazz Radio");

        // Saving the settings clears the station list until the radio tab is drawn again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_settings));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_settings));
        // The keys come after the save, so next and previous must still find the stations while
        // the list is cleared: next goes from Jazz Radio to Rock Antenne.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying(service, "Rock Antenne");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitPlaying(service, "Jazz Radio");
        // On the phone the first play/pause stops playback, since there is no pause. The second
        // starts the same station, Jazz Radio, again.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor("play/pause stops the phone", () -> !MainActivity.isLocalPlayerPlaying);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitPlaying(service, "Jazz Radio");

        // The noisy intent carries no key event; the receiver acts on its action alone.
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("noisy output stops playback", () -> !MainActivity.isLocalPlayerPlaying);
    }
}
