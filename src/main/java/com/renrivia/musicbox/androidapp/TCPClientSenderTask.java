package com.renrivia.musicbox.androidapp;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Sends queued request strings to the server one at a time. The next one goes out only after the
 * previous reply has been reported complete.
 */
public class TCPClientSenderTask {

    private static PrintWriter out;
    /**
     * The server greeting is treated as the reply to this initial value.
     */
    public static String lastRequest = "First handshake";
    /**
     * Gate flag: while false, a request is awaiting its reply.
     */
    public static boolean isLastRequestCompleted = false;
    private static Queue requestQueue = new LinkedList();

    // Called by TCPClientReceiverThread once the response to the last request has been processed,
    // so the next queued request can be sent.
    public static void reportLastRequestAsCompleted() {
        isLastRequestCompleted = true;
        sendNextRequest();
    }

    public static void doRequest(String requestMessage) {
        // A string already waiting is not queued again, e.g. two "status" requests before sending
        // go out once.
        if (!requestQueue.contains(requestMessage)) { requestQueue.add(requestMessage); }
        if (isLastRequestCompleted) { sendNextRequest(); }
    }

    // Checks and clears the flag in one step, so two sending threads never both claim the slot
    // and send two requests whose replies would then be matched to the wrong ones.
    private static synchronized boolean claimRequestSlot() {
        if (isLastRequestCompleted && requestQueue.size() != 0) {
            isLastRequestCompleted = false;
            return true;
        }
        return false;
    }

    // A request that could not be sent goes back to the front of the queue, and the slot is freed,
    // so the queue is not stuck waiting for a reply that never comes.
    private static synchronized void requeueLastRequest() {
        ((LinkedList) requestQueue).addFirst(lastRequest);
        out = null;
        isLastRequestCompleted = true;
    }

    // Triggered by doRequest() and reportLastRequestAsCompleted() calls.
    public static void sendNextRequest() {
        // Open a thread to do the talking with the server
        Thread clientThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the flag claims the single in-flight slot.
                    if (claimRequestSlot()) {
                        // Without a running receiver, nothing is sent. The request stays queued
                        // and the writer is dropped so a new one is built for the next socket.
                        if (!TCPClientReceiverThread.isActive()) {
                            MainActivity.restartTCPClientReceiverTask();
                            lastRequest = "Reconnecting";
                            out = null;
                        } else {
                            lastRequest = (String) requestQueue.poll();
                            if (DatabaseManager.isTestMode) {
                                TCPServerTest.println(lastRequest);
                            } else {
                                // Same host rule and port as the receiver. A closed or missing
                                // socket is reopened.
                                if (DatabaseManager.SOCKET == null || DatabaseManager.SOCKET.isClosed()) {
                                    InetAddress serverAddr;
                                    if (DatabaseManager.SERVERIP.contains("+")) {
                                        serverAddr = InetAddress.getByName(DatabaseManager.SERVERIP.substring(0, DatabaseManager.SERVERIP.indexOf("+")));
                                    } else {
                                        serverAddr = InetAddress.getByName(DatabaseManager.SERVERIP);
                                    }
                                    DatabaseManager.SOCKET = new Socket(serverAddr, DatabaseManager.SERVERPORT);
                                    out = null;
                                }
                                // One writer is kept per socket and rebuilt after a reconnect.
                                if (out == null) {
                                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(DatabaseManager.SOCKET.getOutputStream())), true);
                                }
                                // checkError flushes and reports earlier write failures. On error
                                // the polled request goes back to the front of the queue, the
                                // writer is dropped and the slot is freed for the next try.
                                if (!out.checkError()) {
                                    out.println(lastRequest);
                                    out.flush();
                                } else {
                                    Functions.doLogToConsole("Out has an error!");
                                    requeueLastRequest();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Functions.doLogToConsole("ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                    ex.printStackTrace();
                    // e.g. the server is unreachable: the request is kept for the next try.
                    requeueLastRequest();
                }
            }
        });
        clientThread.start();
    }
}
