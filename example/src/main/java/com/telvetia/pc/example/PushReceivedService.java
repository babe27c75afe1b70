/*
 * Receives the library's callbacks as the app's push service and turns each into one printed line,
 * which is also queued in EVENTS so tests can wait for it. A push is acknowledged through sendAck
 * with its deviceMessageUuid, and it is reported both before and after the ack.
 */
package com.telvetia.pc.example;

import android.content.Intent;

import com.telvetia.pc.core.service.TpcListenerService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's push service: PushReceiver starts it by this name. It prints what the library tells
 * it and acknowledges each push.
 */
public class PushReceivedService extends TpcListenerService {

    /** Every line printed, in order. */
    public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

    @Override
    protected void onTcpPushKey(String pushKey) {
        report("push key: " + pushKey);
    }

    @Override
    protected void onGcmToken(String token) {
        report("GCM token: " + token);
    }

    @Override
    protected void onError(int statusCode, String detailMessage, Intent intent) {
        report("error " + statusCode + ": " + detailMessage);
    }

    @Override
    protected void onMessage(Intent intent) {
        String deviceMessageUuid = intent.getStringExtra("deviceMessageUuid");
        report("push " + deviceMessageUuid + ": " + intent.getStringExtra("data")
                + " (app " + intent.getStringExtra("applicationName")
                + ", action " + intent.getStringExtra("broadcastAction")
                + ", last " + intent.getStringExtra("lastSummaryYn") + ")");
        // The ack uses the same deviceMessageUuid that was printed. The "ack" line is queued only
        // after sendAck returns, so a reader that sees it knows the call was made.
        sendAck(deviceMessageUuid);
        report("ack " + deviceMessageUuid);
    }

    /**
     * Printing and queueing happen together, so a test polling EVENTS sees the lines in the order
     * they were printed.
     */
    private static void report(String line) {
        System.out.println("[app] " + line);
        EVENTS.add(line);
    }
}
