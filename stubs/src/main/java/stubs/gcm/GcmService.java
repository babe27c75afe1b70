/*
 * Stand-in for Google's GCM service (package com.google.android.gsf), which can't be had here.
 * It answers the registration intents that GCMRegistrar sends, as broadcasts to the app, and can
 * deliver a message to the app. The example's host part hands it the service intents.
 */
package stubs.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GcmService {
	public static final String PACKAGE = "com.google.android.gsf";

	private final Context context;

	public GcmService(Context context) {
		this.context = context;
	}

	/**
	 * Answers REGISTER with a registration id made from the sender id and the app, and UNREGISTER
	 * with unregistered.
	 */
	public void handle(Intent request) {
		String app = ((PendingIntent) request.getParcelableExtra("app")).getCreatorPackage();
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app).addCategory(app);
		if ("com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
			String sender = request.getStringExtra("sender");
			answer.putExtra("registration_id",
					sender + ":" + UUID.nameUUIDFromBytes((sender + "/" + app).getBytes(StandardCharsets.UTF_8)));
		} else if ("com.google.android.c2dm.intent.UNREGISTER".equals(request.getAction())) {
			answer.putExtra("unregistered", app);
		} else {
			return;
		}
		context.sendBroadcast(answer);
	}

	/** Delivers a GCM message to the app. */
	public void deliver(String app, String messageType, String message) {
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app).addCategory(app)
				.putExtra("messagetype", messageType).putExtra("message", message));
	}
}
