package com.renrivia.musicbox.androidapp;

import android.util.Log;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers shared by every class: the debug and demo flags, logging, the app key, time
 * stamps and the reachability check of the setup wizard.
 */
public class Functions {

    public static boolean isDebug = false;
    public static boolean isDemo = false;

    private static final String LOG_TAG = "MusicBox";

    public static void doLogToConsole(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    /**
     * Shows the message in the on-screen debug log, which only debug mode displays.
     */
    public static void doLogToScreen(String message) {
        MainActivity.addMessageToLog(String.valueOf(message));
    }

    /**
     * Records an event meant for home as a HOMEINFO trace in the log. No report address exists,
     * so nothing is sent.
     */
    public static void doLogToHome(String event, String detail) {
        Trace trace = new Trace(Trace.Type.HOMEINFO, event + ": " + detail);
        doLogToConsole(trace.getTypeLetter() + " " + trace.dateTime + " " + trace.message);
    }

    /**
     * A new key for this installation: the app name without spaces and a random UUID.
     */
    public static String getAppKey(String appName) {
        return appName.replace(" ", "") + "-" + UUID.randomUUID();
    }

    public static String nowyyyyMMddHHmmss() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * True when the host answers within three seconds. Runs blocking, so callers use a thread.
     */
    public static boolean isServerReachableByPing(String host) {
        try {
            return InetAddress.getByName(host).isReachable(3000);
        } catch (Exception e) {
            doLogToConsole(e.toString());
            return false;
        }
    }
}
