/*
 * Plays one stream URL at a time through a single shared MediaPlayer and reports each stage by
 * writing text to DatabaseManager.currentTitle and then calling MainActivity.redrawControlPanel.
 * Clients bind, get the Messenger, and send messages that IncomingHandler turns into startPlaying
 * or stopPlaying calls. startPlaying posts a foreground notification and then resets, loads,
 * prepares and starts the player on a new thread. That thread locks the service, the same lock
 * stopPlaying holds, so the two never work on the player at once. Player callbacks and audio focus
 * changes update the shown text, the volume, and whether the player exists at all.
 */
package com.renrivia.musicbox.androidapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.IOException;

public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {
    /**
     * Message.what codes read by IncomingHandler: 0 starts playback, with obj as url + "§§§" +
     * title, and 1 stops it.
     */
    public static final int METHOD_CALL_START_PLAYING = 0;
    public static final int METHOD_CALL_STOP_PLAYING = 1;

    /**
     * Set to true on every start command. Within this class only setIsActive can set it back to
     * false.
     */
    private static boolean isActive = false;

    public static boolean isIsActive() {
        return isActive;
    }

    public static void setIsActive(boolean isActive) {
        MediaPlayerService.isActive = isActive;
    }

    // action name
    private static final String ACTION_PLAY = "com.example.action.PLAY";

    /**
     * Shared by the handler thread, the playback thread and the player callbacks. It is null
     * before initMediaPlayer runs and again after a permanent focus loss or onDestroy.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, so client
     * messages are handled one after another on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Registers this service for error, prepared, info and buffering callbacks, then requests lasting audio
     * focus for the music stream. Focus changes then arrive in onAudioFocusChange.
     */
    public void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command creates the player; later ones just mark the service
        // active. The player is prepared asynchronously only for an intent whose action is
        // ACTION_PLAY, and onPrepared then starts it.
        if (this.mMediaPlayer == null) {
            initMediaPlayer();

            if (intent != null)
                if (intent.getAction() != null)
                    if (intent.getAction().equals(ACTION_PLAY)) {
                        mMediaPlayer.prepareAsync();
                    }
        }

        isActive = true;
        return START_STICKY; // Means, service will run until manually stopped...
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Title from the latest startPlaying call, shown again once buffering ends or the player
     * reports it is prepared.
     */
    private String currentTitle;

    /**
     * Runs when an asynchronous prepare finishes: it shows the stored title and starts playback on
     * the prepared player.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        DatabaseManager.currentTitle = currentTitle;
        MainActivity.redrawControlPanel();
        player.start();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every listed error code shows the general error hint except MEDIA_ERROR_UNKNOWN, which
        // shows the unknown-error hint; any other code leaves the text unchanged.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_unknown_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                MainActivity.redrawControlPanel();
                break;
            default:
                break;
        }
        // Returning true marks the error as handled, so the player does not go on to call a
        // completion listener.
        return true;
    }

    /**
     * Returns quickly: only the notification is set up on the calling thread, and the network work
     * runs on startThread.
     */
    public void startPlaying(final String url, final String title) {
        try {
            currentTitle = title;
            // After a permanent focus loss, or when the service was only bound, there is no player yet.
            if (mMediaPlayer == null) initMediaPlayer();

            Context context = getApplicationContext();

            Intent notificationIntent = new Intent(context, MainActivity.class);

            // The notification carries only an icon, a tap intent that opens MainActivity, and
            // FLAG_NO_CLEAR, which keeps the user from swiping it away.
            Notification notification = new Notification();
            notification.contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.icon = R.drawable.ic_hearing_white_phone_48dp;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // An id of 0 would not make the service a foreground one.
            int NOTIFICATION_ID = 1;

            // Foreground status keeps the service alive while it plays; stopPlaying removes it
            // together with the notification.
            startForeground(NOTIFICATION_ID, notification);

            // The playlist lookup and the blocking prepare() run here, so neither holds up the
            // handler thread.
            Thread startThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hintChangingToMusic) + " '" + title + "'";
                    MainActivity.redrawControlPanel();

                    String usedUrl = url;
                    // For URLs ending in M3U in any case, the file's stream URL is used.
                    if (url.toUpperCase().endsWith("M3U"))
                        usedUrl = WebService.doPlaylistRequest(url);

                    // A start that overlaps a stop or an earlier start finds the player in any state, so
                    // each takes the player in turn and makes it Idle first.
                    synchronized (MediaPlayerService.this) {
                        mMediaPlayer.reset();

                        try {
                            // A failure here is only logged and leaves the player Idle, so
                            // prepare() below throws IllegalStateException and the error hint is
                            // shown.
                            mMediaPlayer.setDataSource(usedUrl);
                        } catch (IllegalArgumentException e) {
                            Functions.doLogToConsole("IllegalArgumentException: You might not set the URI correctly!" + usedUrl);
                        } catch (SecurityException e) {
                            Functions.doLogToConsole("SecurityException: You might not set the URI correctly!" + usedUrl);
                        } catch (IllegalStateException e) {
                            Functions.doLogToConsole("IllegalStateException: You might not set the URI correctly!" + usedUrl);
                        } catch (IOException e) {
                            MainActivity.addExceptionToLog(e);
                            e.printStackTrace();
                        }

                        try {
                            DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_buffering) + " '" + title + "'";
                            MainActivity.redrawControlPanel();

                            // The flag is set before prepare and is cleared by either catch, so
                            // finally sees true only when both prepare and start returned. For
                            // example, an IOException from prepare gives false and shows the error
                            // hint.
                            MainActivity.isLocalPlayerPlaying = true;
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        } catch (IllegalStateException e) {
                            MainActivity.addExceptionToLog(e);
                            MainActivity.isLocalPlayerPlaying = false;
                        } catch (IOException e) {
                            MainActivity.addExceptionToLog(e);
                            MainActivity.isLocalPlayerPlaying = false;
                        } finally {
                            // A stream that could not be started shows the error hint, not its title.
                            DatabaseManager.currentTitle = MainActivity.isLocalPlayerPlaying ? title : MainActivity.getRessourceString(R.string.hint_error_general_during_local_playback);
                            MainActivity.redrawControlPanel();
                        }
                    }

                }
            });

            startThread.start();

        } catch (Exception ex) {
            MainActivity.addExceptionToLog(ex);
        }
    }


    /**
     * Holds the same lock as the playback block, so a stop that arrives during buffering waits
     * until prepare returns, then stops and resets. The player stays allocated and the next start
     * reuses it.
     */
    public synchronized void stopPlaying() {
        this.stopForeground(true);

        if (mMediaPlayer != null) {
            // stop() is only valid on a started player; reset() then works in any state.
            if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
            mMediaPlayer.reset();
            MainActivity.isLocalPlayerPlaying = false;
        }
        MainActivity.redrawControlPanel();
    }


    /**
     * Receives the focus changes for the request made in initMediaPlayer. A gain resumes playback,
     * a permanent loss frees the player, a transient loss pauses it and a can-duck loss lowers the
     * volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // ressume mediaPlayer
                if (this.mMediaPlayer == null)
                    initMediaPlayer();
                else if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
                // Full volume undoes the 0.1 set on a can-duck loss.
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                // A released player can't be reused, so the field is nulled; startPlaying and a
                // later gain build a new one.
                mMediaPlayer.release();
                mMediaPlayer = null;
                CustomImageView.ReleaseButton();
                MainActivity.isLocalPlayerPlaying = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // pause mediaPlayer
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower volume
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the native player resources and gives up the audio focus before the service goes
        // away.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // For a start message, the obj text is split on "§§§": "a.m3u§§§Radio" gives url
            // "a.m3u" and title "Radio".
            switch (msg.what) {
                case METHOD_CALL_START_PLAYING:
                    String[] data = msg.obj.toString().split("§§§");
                    startPlaying(data[0], data[1]);
                    break;
                case METHOD_CALL_STOP_PLAYING:
                    stopPlaying();
                    break;
                default:
                    // Codes other than 0 and 1 go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // For example, percent 42 shows the buffering hint followed by " 42 % 'Title'", and 100
        // shows the bare title.
        if (percent < 100) {
            DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_buffering) + " " + percent + " % '" + currentTitle + "'";
        } else {
            DatabaseManager.currentTitle = currentTitle;
        }

        MainActivity.redrawControlPanel();
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end switch between the buffering hint and the title;
        // MEDIA_INFO_UNKNOWN shows the unknown-error hint.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                try {
                    DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_buffering) + " '" + currentTitle + "'";
                    MainActivity.redrawControlPanel();
                } catch (Exception e) {
                    MainActivity.addExceptionToLog(e);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                try {
                    DatabaseManager.currentTitle = currentTitle;
                    MainActivity.redrawControlPanel();
                } catch (Exception e) {
                    MainActivity.addExceptionToLog(e);
                }
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                try {
                    DatabaseManager.currentTitle = MainActivity.getRessourceString(R.string.hint_unknown_error_during_local_playback);
                    MainActivity.redrawControlPanel();
                } catch (Exception e) {
                    MainActivity.addExceptionToLog(e);
                }
                break;
        }

        // Returning false reports the info as not handled, whatever the case.
        return false;
    }
}
