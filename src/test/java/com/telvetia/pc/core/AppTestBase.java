/*
 * Base for tests that drive the example app end to end. Before each test it clears the library's
 * static state so nothing carries over from an earlier test, starts PushServer on a free loopback
 * port and builds a Host; after each test it stops all three. Helpers register the app against
 * that server and then pump the host with runUntil until the app prints an expected line, the
 * server has logged enough requests, or an alarm exists. Alarms are found by the TYPE extra of
 * their saved intent and can be fired on demand.
 */
package com.telvetia.pc.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telvetia.pc.core.manager.PushManager;
import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.service.TpcListenerService;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.example.Host;
import com.telvetia.pc.example.PushReceivedService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import stubs.pushserver.PushServer;

/**
 * The example app under Robolectric with the host doing the system's part, and the stand-in push
 * server on a free loopback port. The library's singletons are reset for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVICE_ID = "TPC";
    protected static final String AUTH_KEY = "test-auth-key";
    protected static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    protected Application app;
    protected Host host;
    protected PushServer server;
    protected int port;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling mInstance makes the next getInstance build fresh objects instead of reusing ones
        // left by an earlier test in the same JVM.
        setStatic(CorePreferences.class, "mInstance", null);
        setStatic(PushManager.class, "mInstance", null);
        PushManager.mPushAlarmMap.clear();
        setStatic(TpcListenerService.class, "mDirectReconnectTimes", 0);
        setStatic(TpcListenerService.class, "mReconnectTime", 0L);
        setStatic(LogUtil.class, "startTimeMills", 0L);
        // The client object is kept rather than rebuilt. Its preferences field is pointed at the
        // freshly built CorePreferences and its queued messages are dropped, then disconnect
        // closes any connection left open.
        TpcTasClient client = TpcTasClient.getInstance(app);
        field(TpcTasClient.class, "mPreferences").set(client, CorePreferences.getInstance(app));
        ((List<?>) field(TpcTasClient.class, "mSendMessageList").get(client)).clear();
        client.disconnect();
        PushReceivedService.EVENTS.clear();
        // Port 0 lets the server pick a free port. start returns the chosen port, and register
        // connects to it.
        startServer(0, "");
        host = new Host(app);
    }

    @After
    public void tearDownApp() {
        host.stop();
        TpcTasClient.getInstance(app).disconnect();
        server.stop();
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    protected void startServer(int port, String keystore) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("port", String.valueOf(port));
        settings.setProperty("serviceId", SERVICE_ID);
        settings.setProperty("authKey", AUTH_KEY);
        settings.setProperty("keepAliveInterval", "60");
        settings.setProperty("keystore", keystore);
        settings.setProperty("keystorePassword", "KEYSTORE_PASSWORD");
        server = new PushServer(settings);
        // The port is kept so a test can restart the server on the same port after stopping it, as
        // the library still targets that port.
        this.port = server.start();
    }

    /** Options as name, value pairs. */
    protected static Hashtable<String, Object> options(Object... pairs) {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        // Pairs are read two at a time, e.g. ("isFileLog", true) becomes one entry. An odd count
        // makes pairs[i + 1] throw, and a non-String name throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    protected void register(String uuid, Object... pairs) {
        Hashtable<String, Object> options = options(pairs);
        // UUID is put after the pairs, so it overrides any UUID passed among them.
        options.put("UUID", uuid);
        TpcRegistar.register(app, HOST, port, SERVICE_ID, AUTH_KEY, options);
    }

    /** Runs the host until the app prints a line that starts so, and returns it. */
    protected String await(final String prefix) throws Exception {
        final String[] found = new String[1];
        // The condition drains EVENTS until it finds a match, dropping earlier lines; lines after
        // the match stay queued for the next await.
        host.runUntil(() -> {
            String line;
            while (found[0] == null && (line = PushReceivedService.EVENTS.poll()) != null) {
                if (line.startsWith(prefix)) found[0] = line;
            }
            return found[0] != null;
        }, 20000);
        // runUntil's result is not used; this assertion reports the 20-second timeout instead.
        assertNotNull("the app printed no line starting with " + prefix, found[0]);
        return found[0];
    }

    /** Registers and returns the push key that the app is given. */
    protected String registered(String uuid, Object... pairs) throws Exception {
        register(uuid, pairs);
        // Strips the prefix, so the line "push key: K" yields "K".
        return await("push key: ").substring("push key: ".length());
    }

    /** Runs the host until the server has had this many requests. */
    protected void awaitRequests(int count) throws Exception {
        // The check uses >= rather than ==, so extra requests still pass. The failure message
        // lists every request the server got.
        assertTrue("requests: " + server.requests(), host.runUntil(() -> server.requests().size() >= count, 20000));
    }

    protected ScheduledAlarm alarm(String type) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Each alarm's PendingIntent is read back through its shadow. The first alarm whose
            // TYPE extra matches is returned, or null if none does.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (type.equals(intent.getStringExtra("TYPE"))) return alarm;
        }
        return null;
    }

    /** Fires the alarm of that type now. */
    protected void fire(String type) throws Exception {
        ScheduledAlarm alarm = alarm(type);
        assertNotNull("no " + type + " alarm", alarm);
        // fireAlarm delivers the alarm at once whatever its trigger time. step then runs the
        // looper and starts any services the alarm queued.
        shadowOf(alarmManager()).fireAlarm(alarm);
        host.step();
    }

    /** Milliseconds from now to the alarm of that type. */
    protected long delayOf(String type) {
        assertNotNull("no " + type + " alarm", alarm(type));
        // A negative result means the alarm is already due; e.g. a trigger 2000 ms ahead gives
        // about 2000.
        return alarm(type).getTriggerAtMs() - System.currentTimeMillis();
    }

    protected AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
}
