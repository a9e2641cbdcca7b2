/*
 * Runs a self-test of the request and receive path in test mode. It restarts the receiver, waits
 * for it, then sends requests and checks each reply that handleServerMessage publishes in
 * MPDServerResult. Replies are taken one at a time, in the order they are expected, and every
 * mismatch adds to the error count that is returned.
 */
package com.renrivia.musicbox.androidapp;

public class TestManager {

    private final MainActivity mainActivity;
    private static int numberOfErrors = 0;
    /**
     * Written by the receiver and emptied by waitForMPDAnswer; while it is non-empty the receiver
     * reads no further test reply, which keeps replies in step with the checks.
     */
    public static String MPDServerResult = "";

    public TestManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public int startTests() {
        numberOfErrors = 0;
        DatabaseManager.isTestMode = true;
        mainActivity.addMessageToLog("Tests have been started.");

        // In test mode the new receiver thread reads from TCPServerTest instead of the socket.
        TCPClientReceiverThread.restartWaitingForServerResponse();
        // Waiting for restart of waiting service
        int waitCounter = 0;
        // Waits at most 120 × 500 ms = 60 s for a new receiver thread to start.
        while (!TCPClientReceiverThread.isServiceRestarted && waitCounter < 120) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitCounter++;
        }
        if (waitCounter == 120) {
            // Error!
            mainActivity.addMessageToLog("Server response waiting service could not have been restarted!");
        } else {
            mainActivity.addMessageToLog("Server response waiting service has been restarted.");
            // Answers are expected in this order: greeting, then the three requests the greeting
            // queues, then the reply to the status request sent after them.
            TCPClientSenderTask.doRequest("first handshake");


            doTestEquals("Startup", "OK MPD 0.17.0", waitForMPDAnswer());
            doTestStartsWith("Startup status", "volume", waitForMPDAnswer());
            doTestStartsWith("Startup currentsong", "file", waitForMPDAnswer());
            doTestStartsWith("Startup listplaylists", "playlist:", waitForMPDAnswer());
            TCPClientSenderTask.doRequest("status");
            doTestStartsWith("Status request", "volume", waitForMPDAnswer());
            mainActivity.addMessageToLog("Tests have been completed with " + numberOfErrors + " errors.");
            TCPClientReceiverThread.restartWaitingForServerResponse();
            return numberOfErrors;
        }
        // A failed restart counts as one error, so callers get a non-zero result.
        return 1;
    }

    /**
     * Polls for up to 60 × 500 ms = 30 s. On timeout it returns "", which makes the calling check
     * fail.
     */
    private String waitForMPDAnswer() {
        int waitCounter = 0;
        while (MPDServerResult.length() == 0 && waitCounter < 60) {
            try {
                Thread.sleep(500);
                } catch (InterruptedException e) {
                e.printStackTrace();
                }
            waitCounter++;
        }
        String result = MPDServerResult;
        // Emptying the result lets the receiver fetch the next test reply.
        MPDServerResult = "";
        return result;
    }

    private void doTest(String testName, boolean comparision) {
        if (!comparision) { numberOfErrors++; };
        if (!comparision) {
            mainActivity.addMessageToLog("Test " + testName + " failed!");
        } else {
            mainActivity.addMessageToLog("Test " + testName + " ok.");
        }
    }

    private void doTestEquals(String testName, String value1, String value2) {
        if (!value1.equals(value2)) { numberOfErrors++; };
        if (!value1.equals(value2)) {
            mainActivity.addMessageToLog("Test " + testName + " failed (" + value1 + " != " + value2 + ")!");
        } else {
            mainActivity.addMessageToLog("Test " + testName + " ok.");
        }
    }

    private void doTestStartsWith(String testName, String value1, String value2) {
        if (!value2.startsWith(value1)) { numberOfErrors++; };
        if (!value2.startsWith(value1)) {
            // The prefix shown is capped at the shorter length, so an empty or short answer does
            // not throw.
            mainActivity.addMessageToLog("Test " + testName + " failed (" + value2.substring(0, Math.min(value1.length(), value2.length())) + " does not start with " + value1 + ")!");
        } else {
            mainActivity.addMessageToLog("Test " + testName + " ok.");
        }
    }


}
