/*
 * Simulates the server in test mode. println queues requests, and each readLine call answers the
 * oldest one with a fixed multi-line reply ending in "OK", or with "" when none is queued or the
 * request is unknown.
 */
package com.renrivia.musicbox.androidapp;

import java.util.LinkedList;
import java.util.Queue;

public class TCPServerTest {

    private static Queue requestQueue = new LinkedList();
    private static int resultCounter = 0;

    public static void println(String request) {
        requestQueue.add(request);
    }

    public static String readLine() {
        String request = "";
        String result = "";

        if (requestQueue.size() > 0) {
            request = (String) requestQueue.poll();
            // Lowercased so that "First handshake" and "first handshake" both get the greeting.
            request = request.toLowerCase();
        }

        // An empty result is ignored by the receiver, which then polls again after 500 ms.
        if (request.length() != 0) {
            if (request.equals("first handshake")) {
                result = "OK MPD 0.17.0";
            }
            if (request.equals("status")) {
                result = "volume: 7\nrepeat: 0\nrandom: 0\nsingle: 0\nconsume: 0\nplaylist: 210\nplaylistlength: 34\nxfade: 0\nstate: play\nsong: 0\nsongid: 121\ntime: 106:0\nelapsed: 106.128\nbitrate: 128000\nOK";
            }
            if (request.equals("currentsong")) {
                result = "file: http://www.surfmusik.de/m3u/einslive-dsl,10171.m3u\nTime: 0\nArtist: \nTitle: 1LIVE, itest C Westdeutscher Rundfunk Koeln\nAlbum: \nTrack: 0\nPos: 0\nId: 121\nGenre: wdr\nOK";
            }
            if (request.equals("listplaylists")) {
                result = "playlist: Mit Star bewertet by 5550000001\nLast-Modified: 2015-12-14T17:17:04Z\nplaylist: Kalifornien 2015 by 5550000001\nLast-Modified: 2015-12-14T17:17:04Z\nOK";
            }
        }
        return result;
    }
}
