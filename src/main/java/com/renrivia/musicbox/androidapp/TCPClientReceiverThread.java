/*
 * Reads the music server's replies on a background thread and turns them into app state.
 * startWaitingForServerResponse opens the connection (in test mode it polls TCPServerTest instead)
 * and passes each line to handleServerMessage. handleServerMessage collects lines until a reply
 * ends with an OK line or begins with ACK. It then parses that reply into DatabaseManager fields
 * and UI calls, chosen by TCPClientSenderTask.lastRequest. Each completed reply is reported to
 * TCPClientSenderTask, which then sends the next queued request, so each reply is matched to the
 * request sent just before it. The static flags are shared with the sender and TestManager to
 * stop, restart and watch the receiving thread.
 */
package com.renrivia.musicbox.androidapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPClientReceiverThread {

    /**
     * Loop condition of the receiving thread. It is set when a thread starts, and cleared on stop,
     * restart, end of stream or error; the sender reads it through isActive().
     */
    private static boolean isReceiverWaiting;
    /**
     * Set only by a restart of a running receiver, so that the ending thread starts its own
     * replacement after its loop exits.
     */
    private static boolean isRestartWaitingService = false;
    /**
     * Holds the lines of the reply in progress, each with a trailing "\n", until an OK or ACK line
     * ends it; it is then replaced by a new builder.
     */
    private static StringBuilder responseCollector = new StringBuilder();
    /**
     * When set, the next completed "stop" reply switches the target device to local and clears
     * this flag, so the switch happens once.
     */
    public static boolean prepareForTargetDeviceChange = false;

    /**
     * Set by each new receiving thread as it begins; TestManager polls it to know that a restart
     * has taken effect.
     */
    public static boolean isServiceRestarted = false;

    /**
     * Reader on the shared socket; it stays null in test mode, so the close after the loop is
     * skipped there.
     */
    private static BufferedReader in = null;

    /**
     * If a receiver is running, it is told to stop and its connection is closed, so that a read
     * waiting on it ends; it starts its own replacement when its loop ends because
     * isRestartWaitingService is set. Otherwise a new receiver starts here. Either way the pending
     * request is reported complete so the sender queue moves on.
     */
    public static void restartWaitingForServerResponse() {
        if (isReceiverWaiting) {
            isReceiverWaiting = false;
            // Cleared here so that a waiter such as TestManager sees it turn true only when the
            // replacement thread has actually started.
            isServiceRestarted = false;
            isRestartWaitingService = true;
            try {
                if (DatabaseManager.SOCKET != null) DatabaseManager.SOCKET.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            TCPClientSenderTask.reportLastRequestAsCompleted();
        } else {
            TCPClientSenderTask.reportLastRequestAsCompleted();
            startWaitingForServerResponse();
        }
    }

    /**
     * Each call starts a new thread and does not check whether one is already running, so callers
     * go through restartWaitingForServerResponse or wait until isActive() is false.
     */
    public static void startWaitingForServerResponse() {
        try {
            // Open a thread to do the talking with the server
            Thread clientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isReceiverWaiting = true;
                    isRestartWaitingService = false;
                    isServiceRestarted = true;
                    String serverMessage;

                    try {
                        // Connect to the server
                        if (!DatabaseManager.isTestMode) {
                            InetAddress serverAddr;
                            // Only the part before a "+" is used as the host, e.g. "host+x"
                            // resolves "host".
                            if (DatabaseManager.SERVERIP.contains("+")) {
                                serverAddr = InetAddress.getByName(DatabaseManager.SERVERIP.substring(0, DatabaseManager.SERVERIP.indexOf("+")));
                            } else {
                                serverAddr = InetAddress.getByName(DatabaseManager.SERVERIP);
                            }
                            // The socket is stored in DatabaseManager so the sender writes
                            // requests on the same connection that this thread reads from.
                            DatabaseManager.SOCKET = new Socket(serverAddr, DatabaseManager.SERVERPORT);
                            in = new BufferedReader(new InputStreamReader(DatabaseManager.SOCKET.getInputStream()));
                        }
                        // Run until connection is stopped.
                        while (isReceiverWaiting) {
                            serverMessage = "";
                            // In test mode the thread polls every 500 ms and fetches the next
                            // reply only after TestManager has consumed the previous one by
                            // emptying MPDServerResult. Until then the empty message is passed on
                            // and ignored.
                            if (DatabaseManager.isTestMode) {
                                Thread.sleep(500);
                                if (TestManager.MPDServerResult.length() == 0) {
                                    serverMessage = TCPServerTest.readLine();
                                }
                            } else {
                                serverMessage = in.readLine();
                            }
                            // A null line means the server closed the stream. The loop ends, and
                            // the pending request is released so the sender can notice the
                            // inactive receiver and restart it.
                            if (serverMessage != null) {
                                handleServerMessage(serverMessage);
                            } else {
                                isReceiverWaiting = false;
                                TCPClientSenderTask.reportLastRequestAsCompleted();
                            }
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                        // Any failure in lookup, connect, read or a parse in handleServerMessage
                        // ends this thread and marks the server as disconnected. The inner try
                        // only guards the logging. The thread is no longer waiting, so a restart
                        // starts a new one.
                        isReceiverWaiting = false;
                        try {
                            Functions.doLogToConsole("TCPC: Error " + e.toString() + "/" + TCPClientSenderTask.lastRequest + Arrays.toString(e.getStackTrace()));
                            e.printStackTrace();
                            DatabaseManager.lastException = e;
                            DatabaseManager.isConnectedToServer = false;
                        } catch (Exception e2) {
                            Functions.doLogToConsole("TCPC: Error");
                            e2.printStackTrace();
                            DatabaseManager.isConnectedToServer = false;
                        }
                    }
                    // Reached after a normal end and after an error alike; a new thread starts
                    // only when restartWaitingForServerResponse asked for one.
                    if (isRestartWaitingService) {
                        startWaitingForServerResponse();
                    }
                }
            });
            clientThread.start();
        } catch (Exception e) {
            // Only failures in creating or starting the thread land here; failures inside the
            // thread are handled by its own catch.
            MainActivity.addExceptionToLog(e);
        }
    }

    /**
     * Called once per line read. A reply is finished by an "OK" line (success) or by a first line
     * starting with "ACK" (error); only then is it parsed and reported to the sender. An empty
     * line only triggers the checks on what is already collected.
     */
    private static void handleServerMessage(String serverMessage) {
        boolean isRequestSuccessfulCompleted = false;
        boolean isRequestCompletedWithError = false;
        StringBuilder completedResponse = null;

        // Empty messages, which test mode passes every poll, are not added, so they cannot break
        // the "\nOK\n" ending check.
        if (serverMessage.length() > 0) {
            responseCollector.append(serverMessage + "\n");
        }
        // The server greeting counts as a completed reply to the initial "First handshake"
        // request. On the first start (no base playlist yet), and on every start of the self-test,
        // it queues status, currentsong and listplaylists, in that order.
        if (serverMessage.startsWith("OK MPD")) {
            DatabaseManager.isConnectedToServer = true;
            // Smart Start of App!
            // FIXME CHECK STARTUP PROCESS CORRECTNESS
            if (MainActivity.basePlayList == null || DatabaseManager.isTestMode) {
                // Cleared before the three requests are queued. As a result completedResponse is
                // empty in this path, which is why test mode stores the greeting in
                // MPDServerResult directly below.
                responseCollector = new StringBuilder();
                // 1. Get status variables
                MainActivity.doRequest("status");
                // 2. Get current song
                MainActivity.doRequest("currentsong");
                // 3. Get list of all playlists
                MainActivity.doRequest("listplaylists");

                if (DatabaseManager.isTestMode) {
                    TestManager.MPDServerResult = serverMessage;
                }
            }
            completedResponse = responseCollector;
            // A greeting after a reconnect is not left in the collector, where it would begin the
            // next reply.
            responseCollector = new StringBuilder();
            isRequestSuccessfulCompleted = true;
        }

        // A response is complete when its last line is "OK", e.g. "volume: 7\nOK\n"; a line such
        // as "Title: It's OK" only ends in the letters.
        if (responseCollector.length() > 2) {
            // All correct lines (status, currentsong, playlistinfo) are ending with "OK"-line
            if (("\n" + responseCollector).endsWith("\nOK\n")) {
                completedResponse = responseCollector;
                responseCollector = new StringBuilder();
                isRequestSuccessfulCompleted = true;
            }
        }

        // Checked on the whole collected reply, so an ACK is caught as soon as its first line
        // arrives, e.g. "ACK [50@0] {play} ..." ends the reply with an error.
        if (responseCollector.length() > 3) {
            // If an error occurs, the first line starts with "ACK"
            if (responseCollector.substring(0, 3).equals("ACK")) {
                completedResponse = responseCollector;
                responseCollector = new StringBuilder();
                isRequestCompletedWithError = true;
            }
        }

        // The reply is interpreted by the text of lastRequest, which holds a correct value only
        // while the sender sends one request at a time.
        if (isRequestSuccessfulCompleted || isRequestCompletedWithError) {
            // Each field is cut after its "name: " prefix, e.g. "volume: 7" minus 8 characters
            // gives 7. "playlist:" and "song:" include the colon so that the "playlistlength" and
            // "songid" lines do not match them as well.
            if (TCPClientSenderTask.lastRequest.startsWith("status") && completedResponse != null && completedResponse.length() > 0) {
                String[] rows = completedResponse.toString().split("\n");
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i].startsWith("volume")) {
                        DatabaseManager.statusVolume = Integer.parseInt(rows[i].substring(8));
                    }
                    if (rows[i].startsWith("repeat")) {
                        DatabaseManager.statusRepeat = Integer.parseInt(rows[i].substring(8));
                    }
                    if (rows[i].startsWith("random")) {
                        DatabaseManager.statusRandom = Integer.parseInt(rows[i].substring(8));
                    }
                    if (rows[i].startsWith("single")) {
                        DatabaseManager.statusSingle = Integer.parseInt(rows[i].substring(8));
                    }
                    if (rows[i].startsWith("consume")) {
                        DatabaseManager.statusConsume = Integer.parseInt(rows[i].substring(9));
                    }
                    if (rows[i].startsWith("playlist:")) {
                        DatabaseManager.statusPlaylist = Integer.parseInt(rows[i].substring(10));
                    }
                    if (rows[i].startsWith("playlistlength")) {
                        DatabaseManager.statusPlaylistlength = Integer.parseInt(rows[i].substring(16));
                    }
                    if (rows[i].startsWith("xfade")) {
                        DatabaseManager.statusXfade = Integer.parseInt(rows[i].substring(7));
                    }
                    if (rows[i].startsWith("state")) {
                        DatabaseManager.statusState = rows[i].substring(7);
                    }
                    if (rows[i].startsWith("song:")) {
                        DatabaseManager.statusSong = Integer.parseInt(rows[i].substring(6));
                    }
                    if (rows[i].startsWith("songid")) {
                        DatabaseManager.statusSongid = Integer.parseInt(rows[i].substring(8));
                    }
                    if (rows[i].startsWith("time")) {
                        DatabaseManager.statusTime = rows[i].substring(6);
                    }
                    if (rows[i].startsWith("elapsed")) {
                        DatabaseManager.statusElapsed = Float.parseFloat(rows[i].substring(9));
                    }
                    if (rows[i].startsWith("bitrate")) {
                        DatabaseManager.statusBitrate = Integer.parseInt(rows[i].substring(9));
                        // A bitrate below 1000 is scaled up by 1000, e.g. 128 becomes 128000; 0
                        // and values already in the thousands are kept.
                        if (DatabaseManager.statusBitrate != 0 && DatabaseManager.statusBitrate < 1000) {
                            DatabaseManager.statusBitrate = DatabaseManager.statusBitrate * 1000;
                        }
                    }
                }
                // A requested volume of -1 is replaced by the volume just reported, e.g. 7.
                if (DatabaseManager.requestedVolume == -1) { DatabaseManager.requestedVolume = DatabaseManager.statusVolume; }
            }
            if (TCPClientSenderTask.lastRequest.startsWith("currentsong") && completedResponse.length() > 0) {
                // A reply that is only "OK" carries no song, so every current-song field and the
                // cover are reset.
                if (completedResponse.substring(0, 2).equals("OK")) {
                    DatabaseManager.currentTime = 0;
                    DatabaseManager.currentArtist = "";
                    DatabaseManager.currentTitle = "";
                    DatabaseManager.currentAlbum = "";
                    DatabaseManager.currentTrack = 0;
                    DatabaseManager.currentPos = 0;
                    DatabaseManager.currentId = 0;
                    DatabaseManager.currentGenre = "";
                    DatabaseManager.currentComment = "";
                    DatabaseManager.currentTrackBitmap = null;
                    DatabaseManager.currentTrackLastFetchedBitmapURL = "";
                } else {
                    String[] rows = completedResponse.toString().split("\n");
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i].startsWith("Time")) {
                            DatabaseManager.currentTime = Integer.parseInt(rows[i].substring(6));
                        }
                        if (rows[i].startsWith("Artist")) {
                            DatabaseManager.currentArtist = rows[i].substring(8);
                        }
                        if (rows[i].startsWith("Title")) {
                            DatabaseManager.currentTitle = rows[i].substring(7);
                        }
                        // The colon keeps lines such as "AlbumArtist: ..." from overwriting the
                        // album.
                        if (rows[i].startsWith("Album:")) {
                            DatabaseManager.currentAlbum = rows[i].substring(7);
                        }
                        if (rows[i].startsWith("Track")) {
                            // A track tag may also give the total, e.g. "Track: 3/12".
                            DatabaseManager.currentTrack = Integer.parseInt(rows[i].substring(7).split("/")[0]);
                        }
                        if (rows[i].startsWith("Pos")) {
                            DatabaseManager.currentPos = Integer.parseInt(rows[i].substring(5));
                        }
                        if (rows[i].startsWith("Id")) {
                            DatabaseManager.currentId = Integer.parseInt(rows[i].substring(4));
                        }
                        if (rows[i].startsWith("Genre")) {
                            DatabaseManager.currentGenre = rows[i].substring(7);
                        }
                        if (rows[i].startsWith("Comment")) {
                            DatabaseManager.currentComment = rows[i].substring(9);
                        }
                        if (rows[i].startsWith("file")) {
                            DatabaseManager.currentURL = rows[i].substring(6);
                        }
                    }
                    // In radio mode the title and stream URL are passed on for the radio title
                    // check and a metadata lookup.
                    if (DatabaseManager.statusMode == DatabaseManager.MODE_RADIO) {
                        MainActivity.CheckRadioTitleForUpdate(DatabaseManager.currentTitle, DatabaseManager.currentURL);
                        RadioMetaData.getRadioMetaData(DatabaseManager.currentURL);
                    }
                    // A Spotify cover is fetched only when the URL differs from the last one
                    // fetched, and kept while it stays the same. Any other URL clears the bitmap
                    // and the remembered URL.
                    if (DatabaseManager.currentURL.length() > 0 && DatabaseManager.currentURL.startsWith("spotify") && !DatabaseManager.currentTrackLastFetchedBitmapURL.equals(DatabaseManager.currentURL)) {
                        WebService.fetchSpotifyBitmap(DatabaseManager.currentURL);
                    } else if (!DatabaseManager.currentURL.startsWith("spotify")) {
                        DatabaseManager.currentTrackBitmap = null;
                        DatabaseManager.currentTrackLastFetchedBitmapURL = "";
                    }
                }
            }
            // Only one of these follow-up actions runs per reply. "listplaylists" must match
            // exactly, while "listplaylistinfo " needs its trailing space and an argument after
            // it.
            if (TCPClientSenderTask.lastRequest.equals("listplaylists") && completedResponse.length() > 0) {
                MainActivity.buildBasePlaylistByUICall(completedResponse);
            } else if (TCPClientSenderTask.lastRequest.startsWith("setvol") && completedResponse.length() > 0) {
                // A volume change is followed by a fresh status request, so the shown volume comes
                // from the server.
                MainActivity.doRequest("status");
            } else if ( TCPClientSenderTask.lastRequest.startsWith("listplaylistinfo ") && completedResponse.length() > 0) {
                MainActivity.createPlaylistSongWithInfoListByUICall(completedResponse);
            } else if ( TCPClientSenderTask.lastRequest.equals("playlist") && completedResponse.length() > 0) {
                MainActivity.createTracklistSongListByUICall(completedResponse);

            } else if (TCPClientSenderTask.lastRequest.equals("stop") && prepareForTargetDeviceChange) {
                    prepareForTargetDeviceChange = false;
                    MainActivity.changeTargetDeviceToLocal();
            }
            // Runs after every completed reply, including error replies.
            MainActivity.redrawControlPanel();
            if (isRequestSuccessfulCompleted || isRequestCompletedWithError) {
                // In test mode the reply is published for TestManager.waitForMPDAnswer; the next
                // test reply is read only after it is taken.
                if (DatabaseManager.isTestMode && completedResponse.toString().length() > 0) {
                    TestManager.MPDServerResult = completedResponse.toString();
                }
                MainActivity.addMessageToLog(TCPClientSenderTask.lastRequest + "/" + completedResponse.toString());
                // Frees the request slot and triggers sending of the next queued request; this
                // must come last so the parsed state is in place first.
                TCPClientSenderTask.reportLastRequestAsCompleted();
            }
        }
    }

    /**
     * Used by the sender to decide whether to send or to restart the receiver first.
     */
    public static boolean isActive() {
        return isReceiverWaiting;
    }

    /**
     * The loop ends only after the current blocking read returns, and no replacement is started.
     */
    public static void stopTask() {
        isReceiverWaiting = false;
    }
}
