/*
 * Launches the example app in a Robolectric test from the command line. main turns its arguments
 * into system properties, runs Run through JUnitCore, prints each failure's trace and exits with 0
 * on success and 1 otherwise. Run reads the settings file and lets each "example.<name>" system
 * property override the setting of that name. It then builds the registration options, registers,
 * and lets Host do the system's work for the configured number of seconds before destroying the
 * push service. System properties carry the values from main to the test, because JUnitCore builds
 * Run itself.
 */
package com.telvetia.pc.example;

import android.app.Application;

import com.telvetia.pc.core.TpcRegistar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Runs the example app under Robolectric: it registers with the push server that its settings
 * name and then, for as long as they say, the host does the system's part.
 * Usage: ExampleApp [settings file] [name=value ...]
 */
public class ExampleApp {

    public static void main(String[] args) {
        System.setProperty("example.settings", args.length > 0 ? args[0] : "example/app.properties");
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further '=' in the value, so "uuid=a=b" sets example.uuid
            // to "a=b".
            String[] pair = args[i].split("=", 2);
            System.setProperty("example." + pair[0], pair[1]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("example.settings"))) {
                settings.load(in);
            }
            for (String name : settings.stringPropertyNames()) {
                // Only names already in the settings file can be overridden; a command-line pair
                // for a name the file lacks is read by nothing here.
                settings.setProperty(name, System.getProperty("example." + name, settings.getProperty(name)));
            }
            Hashtable<String, Object> options = new Hashtable<String, Object>();
            options.put("UUID", settings.getProperty("uuid"));
            // Boolean.parseBoolean gives false for a missing setting, so an absent flag counts as
            // off.
            options.put("isUseTLS", Boolean.parseBoolean(settings.getProperty("isUseTLS")));
            options.put("isUseHandShake", Boolean.parseBoolean(settings.getProperty("isUseHandShake")));
            options.put("bksFileName", settings.getProperty("bksFileName"));
            options.put("isUseGCM", Boolean.parseBoolean(settings.getProperty("isUseGCM")));
            options.put("senderId", settings.getProperty("senderId"));
            options.put("isDDMSLog", Boolean.parseBoolean(settings.getProperty("isDDMSLog")));

            Application app = RuntimeEnvironment.getApplication();
            Host host = new Host(app);
            TpcRegistar.register(app, settings.getProperty("host"), Integer.parseInt(settings.getProperty("port")),
                    settings.getProperty("serviceId"), settings.getProperty("authKey"), options);
            // The condition never holds, so runUntil always runs to its timeout: "seconds" times
            // 1000 ms, e.g. 30 gives 30000 ms of host steps.
            host.runUntil(() -> false, Long.parseLong(settings.getProperty("seconds")) * 1000);
            host.stop();
        }
    }
}
