/*
 * Checks the library's connection jobs against PushServer: keep-alive, reconnect waits, request
 * timeouts, service restarts and network changes. Registering leaves three requests on the server,
 * as the offline test spells out, so a job's first request is at index 3. Each test triggers an
 * alarm, broadcast or failure and then asserts the next request or the delay of the alarm the
 * library arms.
 */
package com.telvetia.pc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.protocol.ppse.M00000001Requester;
import com.telvetia.pc.example.PushReceivedService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectionJobsTest extends AppTestBase {

    /**
     * A Wi-Fi NetworkInfo in the CONNECTED state, used both as a broadcast extra and as the active
     * network.
     */
    private static NetworkInfo connected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void keepAliveIsSentAndArmedAgain() throws Exception {
        registered("device-1");
        fire("KEEP_ALIVE");
        // Registration accounts for the first three requests, so the fourth is the one the
        // keep-alive alarm sent.
        awaitRequests(4);
        assertEquals("PFAP M00000000", server.requests().get(3));
        assertTrue(host.runUntil(() -> alarm("KEEP_ALIVE") != null, 20000));
        // The keep-alive alarm is armed again about 60000 ms out, within a tolerance of 1000 ms.
        assertEquals(60000, delayOf("KEEP_ALIVE"), 1000);
    }

    @Test
    public void aFailedKeepAliveIsReportedAndReconnects() throws Exception {
        registered("device-1");
        // Dropping the connection first makes the keep-alive fail, which the app reports as error
        // 1000 before a reconnect alarm is armed.
        TpcTasClient.getInstance(app).disconnect();
        fire("KEEP_ALIVE");
        assertEquals("error 1000: KeepAlive requester is error", await("error "));
        assertTrue(host.runUntil(() -> alarm("REQUEST_AUTH") != null, 20000));
        assertEquals(2000, delayOf("REQUEST_AUTH"), 500);
        fire("REQUEST_AUTH");
        await("push key: ");
    }

    @Test
    public void aLostSessionIsRetriedWithGrowingWaitsUntilTheServerIsBack() throws Exception {
        registered("device-1");
        server.stop();
        // Waits grow by 2000 ms per failed attempt and stop at 10000: attempts one to five give
        // 2000 to 10000, and the sixth stays at 10000.
        long[] waits = { 2000, 4000, 6000, 8000, 10000, 10000 };
        for (int i = 0; i < waits.length; i++) {
            assertTrue(host.runUntil(() -> alarm("REQUEST_AUTH") != null, 20000));
            assertEquals(waits[i], delayOf("REQUEST_AUTH"), 500);
            // The server comes back just before the last retry fires, so only that retry can
            // succeed.
            if (i == waits.length - 1) {
                startServer(port, "");
            }
            fire("REQUEST_AUTH");
        }
        await("push key: ");
    }

    @Test
    public void anUnansweredRequestIsDroppedAfterTenSecondsAndRetried() throws Exception {
        // The socket accepts connections but never answers. A backlog of 50 lets the connection
        // complete without accept ever being called.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            TpcRegistar.register(app, HOST, silent.getLocalPort(), SERVICE_ID, AUTH_KEY, options("UUID", "device-1"));
            assertTrue(host.runUntil(() -> alarm("REQUEST_AUTH") != null, 20000));
            long elapsed = System.currentTimeMillis() - start;
            // The retry alarm must appear 10 to 13 s after registering: the unanswered request is
            // dropped at 10 s, with up to 3 s allowed for the host loop.
            assertTrue("after " + elapsed + " ms", elapsed >= 10000 && elapsed < 13000);
            assertEquals(2000, delayOf("REQUEST_AUTH"), 500);
        }
    }

    @Test
    public void aRequestSentBehindAQueuedCloseStillReachesTheServer() throws Exception {
        registered("device-1");
        TpcTasClient client = TpcTasClient.getInstance(app);
        CountDownLatch busy = new CountDownLatch(1);
        ((Handler) field(TpcTasClient.class, "mNetworkHandler").get(client)).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        client.requestClose();
        M00000001Requester auth = new M00000001Requester(app, null);
        auth.makeTasRequest();
        client.sendRequest(auth);
        // Releasing the latch lets the close and then the auth request run in the order they were
        // queued.
        busy.countDown();
        awaitRequests(4);
        assertEquals("PPSE M00000001", server.requests().get(3));
    }

    @Test
    public void aRefusedAuthIsRetriedWithoutAPushKey() throws Exception {
        TpcRegistar.register(app, HOST, port, SERVICE_ID, "wrong-key", options("UUID", "device-1"));
        assertTrue(host.runUntil(() -> alarm("REQUEST_AUTH") != null, 20000));
        assertEquals(2000, delayOf("REQUEST_AUTH"), 500);
        // With the wrong key the server gets only the first auth request, no push-key request
        // follows, and the app prints nothing.
        assertEquals(Collections.singletonList("PPSE M00000001"), server.requests());
        assertTrue(PushReceivedService.EVENTS.isEmpty());
    }

    @Test
    public void aServiceThatTheSystemRestartsInANewProcessConnects() throws Exception {
        String pushKey = registered("device-1");
        TpcTasClient.getInstance(app).disconnect();
        // Clearing both the connection and the preferences singleton mimics a new process. The
        // restarted service gets a null intent and must still connect from stored settings and
        // report the same push key.
        setStatic(CorePreferences.class, "mInstance", null);
        host.restartPushService();
        assertEquals("push key: " + pushKey, await("push key: "));
    }

    @Test
    public void aConnectedNetworkConnectsHalfASecondLater() throws Exception {
        registered("device-1");
        // The broadcast does not connect at once; it arms a CONNECTIVITY_ACTION_CONNECT alarm
        // about 500 ms out, within 400 ms.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected()));
        assertTrue(host.runUntil(() -> alarm("CONNECTIVITY_ACTION_CONNECT") != null, 20000));
        assertEquals(500, delayOf("CONNECTIVITY_ACTION_CONNECT"), 400);
        fire("CONNECTIVITY_ACTION_CONNECT");
        awaitRequests(4);
        assertEquals("PPSE M00000001", server.requests().get(3));
    }

    @Test
    public void nothingIsSentWhileOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkStateUtil.isOnline return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        register("device-1");
        // One second of host work while offline; the server must record nothing in that time.
        host.runUntil(() -> false, 1000);
        assertTrue(server.requests().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(connected());
        TpcRegistar.connet(app);
        await("push key: ");
        // Once online again, the server sees auth, push-key and auth requests, in that order.
        assertEquals(Arrays.asList("PPSE M00000001", "PPSE M00000005", "PPSE M00000001"), server.requests());
    }
}
