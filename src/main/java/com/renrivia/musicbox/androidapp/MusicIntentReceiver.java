package com.renrivia.musicbox.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // ACTION_AUDIO_BECOMING_NOISY is broadcast when output falls back to the speaker.
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

        }
    }

}
