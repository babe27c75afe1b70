package com.telvetia.pc.core.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * GCM 등록 관리: Google's GCM service (package com.google.android.gsf) is asked for a registration
 * by service intents, and answers with a REGISTRATION broadcast that GCMBaseIntentService handles.
 */
public final class GCMRegistrar {
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /**
     * @throws UnsupportedOperationException where the device has no GCM service
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * @throws IllegalStateException where the app's manifest declares no receiver for a GCM action
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        for (String action : new String[] { ACTION_RECEIVE, ACTION_REGISTRATION }) {
            Intent intent = new Intent(action).setPackage(packageName);
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action + " in " + packageName);
            }
        }
    }

    /**
     * @return the registration id stored for the app, "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
    }

    public static void register(Context context, String senderId) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_UNREGISTER);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(intent);
    }
}
