/*
 * Checks the path of one push from the test server into the app: ExcutePushDataListener hands it
 * to each added PushDataListener while an ACK_TIMEOUT alarm is pending. It then checks the two
 * ways that alarm is settled. An ACK broadcast marks the push delivered with result 0 and clears
 * the alarm. Firing the alarm instead reports result 1002 and leaves the push undelivered.
 */
package com.telvetia.pc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvetia.pc.core.service.update.ExcutePushDataListener;
import com.telvetia.pc.core.service.update.PushDataListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class PushJobsTest extends AppTestBase {

    @Test
    public void aPushReachesTheAppAndEveryListenerWithAnAckTimeoutAlarmSet() throws Exception {
        // The listener fills these lists and the test reads them after await. Copy-on-write lists
        // keep those reads consistent if the listener runs on another thread.
        final List<Intent> heard = new CopyOnWriteArrayList<Intent>();
        final List<Long> ackTimeouts = new CopyOnWriteArrayList<Long>();
        PushDataListener listener = intent -> {
            heard.add(intent);
            // The delay is read inside the listener, so it proves the alarm was already set when
            // listeners heard the push.
            ackTimeouts.add(delayOf("ACK_TIMEOUT"));
        };
        ExcutePushDataListener.getInstance().addListener(listener);
        try {
            String pushKey = registered("device-1");
            server.push(pushKey, "com.telvetia.pc.example", "ACTION_A", "App", "hello");
            String uuid = server.pushesOf(pushKey).get(0);
            // A single push is also the last one of its batch, so the line ends in "last Y".
            assertEquals("push " + uuid + ": hello (app App, action ACTION_A, last Y)", await("push "));

            Intent intent = heard.get(0);
            assertEquals("PUSH_DATA", intent.getStringExtra("TYPE"));
            assertEquals(uuid, intent.getStringExtra("deviceMessageUuid"));
            assertEquals("com.telvetia.pc.example", intent.getStringExtra("applicationPackageName"));
            assertEquals("hello", intent.getStringExtra("data"));
            // The alarm delay must be 15000 ms, give or take 1000.
            assertEquals(15000, ackTimeouts.get(0), 1000);
        } finally {
            // ExcutePushDataListener is a singleton, so a listener left on it would keep recording
            // pushes in later tests.
            ExcutePushDataListener.getInstance().removeListener(listener);
        }
    }

    /** The app doesn't acknowledge what the server pushes from now on. */
    private String unacknowledgedPush() throws Exception {
        String pushKey = registered("device-1");
        // The push service is itself a listener on the singleton; taking it off leaves the next
        // push unacknowledged.
        ExcutePushDataListener.getInstance().removeListener((PushDataListener) host.pushService());
        server.push(pushKey, "com.telvetia.pc.example", "ACTION_A", "App", "hello");
        // Waiting for the alarm makes each caller start from a push whose ACK is still pending.
        assertTrue(host.runUntil(() -> alarm("ACK_TIMEOUT") != null, 20000));
        return server.pushesOf(pushKey).get(0);
    }

    @Test
    public void anAckIntentMarksThePushDelivered() throws Exception {
        String uuid = unacknowledgedPush();
        // The ACK is a RECEIVE broadcast carrying the app's package as its category and the push's
        // uuid.
        app.sendBroadcast(new Intent("com.telvetia.pc.intent.action.RECEIVE").addCategory(app.getPackageName())
                .putExtra("TYPE", "ACK").putExtra("deviceMessageUuid", uuid));
        assertTrue(host.runUntil(() -> server.isDelivered(uuid), 20000));
        assertEquals(Integer.valueOf(0), server.resultOf(uuid));
        assertNull(alarm("ACK_TIMEOUT"));
    }

    @Test
    public void theAckTimeoutAlarmReportsTimeoutAndThePushStaysUndelivered() throws Exception {
        String uuid = unacknowledgedPush();
        assertEquals(15000, delayOf("ACK_TIMEOUT"), 1000);
        // Firing the pending alarm by hand stands for the 15000 ms passing without an ACK.
        fire("ACK_TIMEOUT");
        assertTrue(host.runUntil(() -> server.resultOf(uuid) != null, 20000));
        assertEquals(Integer.valueOf(1002), server.resultOf(uuid));
        assertFalse(server.isDelivered(uuid));
    }
}
