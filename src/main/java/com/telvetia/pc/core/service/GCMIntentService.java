/*
 * Receives GCM callbacks through GCMBaseIntentService and turns two of them into app-internal
 * broadcasts on BroadcastConst.Action.REGISTRATION. A new registration id is sent as a GCM_TOKEN
 * payload, and an incoming message of the alive type becomes a REQUEST_CONNECT_GCM request. Both
 * broadcasts carry the app's package name as a category, so only receivers whose filter lists that
 * category match. Errors and unregistration are only logged.
 */
package com.telvetia.pc.core.service;

import android.content.Context;
import android.content.Intent;

import com.telvetia.pc.core.constants.BroadcastConst;
import com.telvetia.pc.core.gcm.GCMBaseIntentService;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.StringUtil;

/**
 * GCM 이벤트를 받을 서비스이다.
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	private final static String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onError(Context context, String msg) {
		LogUtil.e(context, TAG, "GCM Error: " + msg);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The constant is on the left of equals at the check below, so any type value, including a
		// blank one, just selects or skips the alive branch.
		String type = StringUtil.nullToBlankTrim(intent.getExtras().getString(BroadcastConst.GCMMessage.ExtraName.MESSAGE_TYPE));
		String message = StringUtil.nullToBlankTrim(intent.getExtras().getString(BroadcastConst.GCMMessage.ExtraName.MESSAGE));
		LogUtil.d(context, TAG, "=============== GCM PUSH MESSAGE ======================");
		LogUtil.d(context, TAG, "messageType ==> " + type);
		LogUtil.d(context, TAG, "message ==> " + message);
		
		// Message types other than the alive type are only logged; the message text is used for
		// nothing but the log.
		if (BroadcastConst.GCMMessage.Type.MESSAGE_TYPE_ALIVE.equals(type)) {
			Intent alive = new Intent();
			alive.setAction(BroadcastConst.Action.REGISTRATION);
			alive.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_CONNECT_GCM);
			alive.addCategory(context.getPackageName());
			// Sent through the service's own sendBroadcast and without setPackage, unlike the
			// token broadcast in onRegistered.
			sendBroadcast(alive);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogUtil.d(context, TAG, "GCM Registration ID onRegistered: " + registrationId);
		
		Intent intent = new Intent();
		intent.setAction(BroadcastConst.Action.REGISTRATION);
		// The TYPE extra tells REGISTRATION receivers which payload is present: GCM_TOKEN here
		// with the id under GCM_TOKEN_KEY, REQUEST_CONNECT_GCM from onMessage with no further
		// extra.
		intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.GCM_TOKEN);
		intent.putExtra(BroadcastConst.ExtraName.GCM_TOKEN_KEY, registrationId);
		intent.addCategory(context.getPackageName());
		// Another app may declare the same category: the token goes to this app alone.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		LogUtil.d(context, TAG, "GCM Registration ID onUnregistered: " + registrationId);
	}
}
