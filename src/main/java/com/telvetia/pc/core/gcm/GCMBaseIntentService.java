/*
 * Dispatches intents from the GCM service on the IntentService worker thread. A REGISTRATION
 * answer is classed by its extras as a new id, an unregistration or an error, while a RECEIVE
 * message goes straight to onMessage. Any other action is ignored, and subclasses supply the four
 * callbacks.
 */
package com.telvetia.pc.core.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * GCM 이벤트 처리 서비스: the REGISTRATION answers of Google's GCM service and its messages, as
 * GcmReceiver hands them on.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            // A registration_id wins over "unregistered". The id is stored before onRegistered
            // runs, so the callback already sees it through GCMRegistrar.getRegistrationId.
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                // The old id is read before it is cleared to "", so onUnregistered gets the id
                // that was dropped.
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else {
                // With neither extra present, the answer counts as an error; errorId is null if
                // the error extra is absent as well.
                onError(context, intent.getStringExtra("error"));
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);
}
