/*
 * Turns media-button key presses and the audio-becoming-noisy broadcast into MainActivity's panel
 * actions. Key events are routed by key code to pressPlay, pressStop, pressNext or pressPrev.
 * Pause and play/pause choose by DatabaseManager.TargetMedia whether they act on the home server
 * or on the phone's player. For the server they read DatabaseManager.statusState, and for the
 * phone they read MainActivity.isLocalPlayerPlaying.
 */
package com.renrivia.musicbox.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // ACTION_AUDIO_BECOMING_NOISY is broadcast when output falls back to the speaker.
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Only the phone's own playback stops; the home server keeps playing.
            MainActivity.stopLocalRadioStream();
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the down event acts, so one press and release of a button triggers one action;
            // an intent without a key event is ignored, as is any key code not listed below.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    MainActivity.pressPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The toggle reads the state of whichever target is active. For example, with
                    // the phone as target and isLocalPlayerPlaying true, the key goes to pause(),
                    // which stops the phone.
                    boolean isPlaying = (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER)
                            ? DatabaseManager.statusState.equals("play") : MainActivity.isLocalPlayerPlaying;
                    if (isPlaying) pause();
                    else MainActivity.pressPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    MainActivity.pressStop();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    MainActivity.pressNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    MainActivity.pressPrev();
                    break;
            }
        }
    }

    // The phone's stream has no pause, so there it is stopped, as the panel's stop does.
    private static void pause() {
        if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) MainActivity.pressPause();
        else MainActivity.pressStop();
    }

}
