package com.telvetia.pc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.function.BooleanSupplier;

import stubs.gcm.GcmService;

/**
 * The system's part for the app under Robolectric, and nothing more: it runs the main looper,
 * delivers started services to the app's services (those addressed to Google's GCM service to its
 * stand-in, which the device is shown to have) and fires each alarm when its time comes.
 */
public class Host {
    private final Application app;
    private final GcmService gcm;
    private ServiceController<? extends Service> pushService;
    private int startId;

    public Host(Application app) {
        this.app = app;
        this.gcm = new GcmService(app);
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = GcmService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    public GcmService gcm() {
        return gcm;
    }

    /** The app's push service, as the system keeps it between starts; null before the first. */
    public Service pushService() {
        return pushService == null ? null : pushService.get();
    }

    /** One round of the system's work. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                shadowOf(alarmManager).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(Intent intent) throws Exception {
        if (GcmService.PACKAGE.equals(intent.getPackage())) {
            gcm.handle(intent);
            return;
        }
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService stops itself once its work is done.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            return;
        }
        if (pushService == null) {
            pushService = Robolectric.buildService(type).create();
        }
        pushService.withIntent(intent).startCommand(0, ++startId);
    }

    /** Does the system's part until the condition holds; false when the time runs out first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * The system starts the app's push service anew with no intent, as it does for a sticky
     * service whose process was killed.
     */
    public void restartPushService() {
        Class<? extends Service> type = pushService.get().getClass();
        pushService.destroy();
        pushService = Robolectric.buildService(type).create();
        pushService.get().onStartCommand(null, 0, ++startId);
    }

    /** The app's push service is destroyed. */
    public void stop() {
        if (pushService != null) {
            pushService.destroy();
            pushService = null;
        }
    }
}
