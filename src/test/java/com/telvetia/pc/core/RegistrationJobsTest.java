/*
 * Drives the TpcRegistar entry points against the test server and checks what each one sends. The
 * server records requests in order, so most tests check the request count after the three that
 * registration sends. The entry points covered are register, registerChange, connet, getPushKey
 * and unRegist. Broadcasts, GCM messages and alarms are fired by hand to check when the client
 * connects again and when it stays quiet. Missing settings are checked to give error 589824
 * without contacting the server. Further tests cover GCM token hand-off and TLS sessions,
 * including a failed handshake that schedules a retry.
 */
package com.telvetia.pc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvetia.pc.core.gcm.GCMRegistrar;
import com.telvetia.pc.core.net.TasManager;
import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.example.PushReceivedService;

import java.util.Arrays;

import org.junit.Test;

public class RegistrationJobsTest extends AppTestBase {

    @Test
    public void registerAuthenticatesWithANewPushKeyArmsKeepAliveAndDeliversPendingPushes() throws Exception {
        String pushKey = registered("device-1");
        assertEquals(server.pushKeyOf("device-1"), pushKey);
        // Registering sends exactly these three requests, in this order.
        assertEquals(Arrays.asList("PPSE M00000001", "PPSE M00000005", "PPSE M00000001"), server.requests());
        // The keep-alive alarm must be armed for 60000 ms, give or take 1000.
        assertEquals(60000, delayOf("KEEP_ALIVE"), 1000);

        // While disconnected, the two pushes queue on the server. Registering again must return
        // the same key and deliver both in order, with only the second marked as last (Y).
        TpcTasClient.getInstance(app).disconnect();
        server.push(pushKey, "com.telvetia.pc.example", "ACTION_A", "App", "first");
        server.push(pushKey, "com.telvetia.pc.example", "ACTION_A", "App", "second");
        assertEquals(pushKey, registered("device-1"));
        assertTrue(await("push ").endsWith("first (app App, action ACTION_A, last N)"));
        assertTrue(await("push ").endsWith("second (app App, action ACTION_A, last Y)"));
        // The result is not checked here; the two assertions below check delivery of both pushes.
        host.runUntil(() -> server.isDelivered(server.pushesOf(pushKey).get(1)), 20000);
        assertTrue(server.isDelivered(server.pushesOf(pushKey).get(0)));
        assertTrue(server.isDelivered(server.pushesOf(pushKey).get(1)));
    }

    @Test
    public void registerAndRegisterChangeWithAMissingFieldReportItWithoutTheAuthKey() throws Exception {
        // An empty ip is a missing field. The reported authKey is masked as ****, and for
        // registerChange a port of 0 counts as missing too.
        TpcRegistar.register(app, "", port, SERVICE_ID, AUTH_KEY, options());
        assertEquals("error 589824: Missing Required Field: ip: , port: " + port + ", serviceId: TPC, authKey: ****",
                await("error "));
        TpcRegistar.registerChange(app, HOST, 0, SERVICE_ID, AUTH_KEY, options());
        assertEquals("error 589824: Missing Required Field: ip: " + HOST + ", port: 0, serviceId: TPC, authKey: ****",
                await("error "));
        // Neither call may reach the server when a field is missing.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void registerChangeAuthenticatesOnlyWhenGivenAUuid() throws Exception {
        registered("device-1");
        // Without a UUID option, neither form of registerChange sends a request, so the count
        // stays at registration's 3.
        TpcRegistar.registerChange(app, HOST, port, SERVICE_ID, AUTH_KEY, options("isDDMSLog", false));
        TpcRegistar.registerChange(app, options("isDDMSLog", false));
        // The condition never holds, so this just lets queued work run for 1000 ms before
        // counting.
        host.runUntil(() -> false, 1000);
        assertEquals(3, server.requests().size());

        // Given a UUID, both the full and the settings-only form fetch that device's own key.
        TpcRegistar.registerChange(app, HOST, port, SERVICE_ID, AUTH_KEY, options("UUID", "device-2"));
        String line = await("push key: ");
        assertEquals("push key: " + server.pushKeyOf("device-2"), line);
        TpcRegistar.registerChange(app, options("UUID", "device-3"));
        line = await("push key: ");
        assertEquals("push key: " + server.pushKeyOf("device-3"), line);
    }

    @Test
    public void connetAuthenticatesAgain() throws Exception {
        String pushKey = registered("device-1");
        TpcTasClient.getInstance(app).disconnect();
        TpcRegistar.connet(app);
        assertEquals("push key: " + pushKey, await("push key: "));
        // connet adds exactly one request to registration's three.
        assertEquals(4, server.requests().size());
        assertTrue(TpcTasClient.getInstance(app).IsTasConnect());
    }

    @Test
    public void getPushKeyFetchesAKeyAndAuthenticatesWithIt() throws Exception {
        String pushKey = registered("device-1");
        TpcRegistar.getPushKey(app);
        assertEquals("push key: " + pushKey, await("push key: "));
        // getPushKey adds two requests after the first three, in this order.
        assertEquals(Arrays.asList("PPSE M00000005", "PPSE M00000001"), server.requests().subList(3, 5));
    }

    @Test
    public void unRegistDisconnectsUnregistersGcmAndStaysDisconnected() throws Exception {
        registered("device-1", "isUseGCM", true, "senderId", "sender-1");
        await("GCM token: ");
        // With GCM on, registration's three requests are followed by a fourth that sends the
        // token, so the test waits for all four before unregistering.
        awaitRequests(4);
        TpcRegistar.unRegist(app);
        host.runUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty(), 20000);
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertFalse(TpcTasClient.getInstance(app).IsTasConnect());

        // After unRegist, neither the keep-alive alarm nor a user-present broadcast may bring back
        // a request; the count stays 4.
        fire("KEEP_ALIVE");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.runUntil(() -> false, 1000);
        assertEquals(4, server.requests().size());
    }

    @Test
    public void userPresentConnectsOnlyWhenNotConnected() throws Exception {
        registered("device-1");
        // While the session is up, a user-present broadcast sends nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.runUntil(() -> false, 1000);
        assertEquals(3, server.requests().size());

        TpcTasClient.getInstance(app).disconnect();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await("push key: ");
        assertEquals(4, server.requests().size());
    }

    @Test
    public void userPresentWithoutSettingsReportsTheMissingFields() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // With nothing stored, every field is reported empty and port as 0; an empty authKey shows
        // as empty, not ****.
        assertEquals("error 589824: Missing Required Field: ip: , port: 0, serviceId: , authKey: ", await("error "));
    }

    @Test
    public void gcmTokenGoesToTheAppAndServerAndAnAliveMessageAuthenticatesAgain() throws Exception {
        String pushKey = registered("device-1", "isUseGCM", true, "senderId", "sender-1");
        String token = await("GCM token: ").substring("GCM token: ".length());
        awaitRequests(4);
        // The fourth request carries the token, which the server then stores against the push key.
        assertEquals("PPSE M00000004", server.requests().get(3));
        assertEquals(token, server.gcmPushKeyOf(pushKey));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Every GCM_TOKEN broadcast must be limited to the app's own package.
            if ("GCM_TOKEN".equals(sent.getStringExtra("TYPE"))) assertEquals(app.getPackageName(), sent.getPackage());
        }

        // An alive message while connected sends one more request, the same code registration ends
        // with.
        host.gcm().deliver(app.getPackageName(), "alive", "");
        awaitRequests(5);
        assertEquals("PPSE M00000001", server.requests().get(4));
    }

    @Test
    public void anAliveMessageWhileDisconnectedDoesNotConnect() throws Exception {
        registered("device-1");
        TpcTasClient.getInstance(app).disconnect();
        // An alive message while disconnected must neither send a request nor connect.
        host.gcm().deliver(app.getPackageName(), "alive", "");
        host.runUntil(() -> false, 1000);
        assertEquals(3, server.requests().size());
        assertFalse(TpcTasClient.getInstance(app).IsTasConnect());
    }

    @Test
    public void gcmNeedsItsServiceOnTheDevice() {
        GCMRegistrar.checkManifest(app);
        GCMRegistrar.checkDevice(app);
        // Once this package is removed from the device, checkDevice throws where it passed above.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
        assertThrows(UnsupportedOperationException.class, () -> GCMRegistrar.checkDevice(app));
    }

    @Test
    public void tlsSessionAuthenticates() throws Exception {
        server.stop();
        // The plain server is replaced by one that serves TLS with the stubs/server.p12 keystore.
        startServer(0, "stubs/server.p12");
        String pushKey = registered("device-1", "isUseTLS", true, "isUseHandShake", true, "bksFileName", "mas.bks");
        assertEquals(server.pushKeyOf("device-1"), pushKey);
    }

    @Test
    public void aTlsManagerConnectsAgainAfterAFailedConnectAndAfterDisconnect() throws Exception {
        server.stop();
        startServer(0, "stubs/server.p12");
        // The server is stopped again, so nothing listens on port when the first connect runs.
        server.stop();
        TpcTasClient.getInstance(app).init(HOST, port, "tpc-protocol.xml", true, true, "mas.bks", SERVICE_ID, AUTH_KEY);
        TasManager manager = new TasManager(app, app.getAssets().open("tpc-protocol.xml"), app.getAssets().open("mas.bks"),
                null);
        assertFalse(manager.connect());
        // Restarting on the same port lets the same manager connect, and it connects again after a
        // disconnect.
        startServer(port, "stubs/server.p12");
        assertTrue(manager.connect());
        manager.disconnect();
        assertTrue(manager.connect());
        manager.disconnect();
    }

    @Test
    public void tlsHandshakeWithAPlainServerFailsAndReconnectsLater() throws Exception {
        // The server here is still the plain one, so the TLS handshake fails. The client must then
        // arm REQUEST_AUTH for about 2000 ms, and the example app hears no event.
        register("device-1", "isUseTLS", true, "isUseHandShake", true, "bksFileName", "mas.bks");
        host.runUntil(() -> alarm("REQUEST_AUTH") != null, 20000);
        assertEquals(2000, delayOf("REQUEST_AUTH"), 500);
        assertTrue(PushReceivedService.EVENTS.isEmpty());
    }
}
