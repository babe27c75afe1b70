/*
 * Hands each non-null broadcast it receives to GCMIntentService by retargeting the same intent,
 * with its action and extras, at that class and starting it as a service; a null intent is dropped
 * without logging.
 */
package com.telvetia.pc.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvetia.pc.core.service.GCMIntentService;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.utils.LogUtil;

public class GcmReceiver extends BroadcastReceiver {
	private final static String TAG = GcmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			LogUtil.d(context, TAG, "onReceive action: " + intent.getAction());
			// Logged a second time under Const.PARTIAL_SAVE_LOG_TAG because, in partial file-log
			// mode, LogUtil writes only lines with that tag to the file.
			LogUtil.d(context, Const.PARTIAL_SAVE_LOG_TAG, "[GcmReceiver] onReceive() : action = " + intent.getAction());
			intent.setClass(context, GCMIntentService.class);
			context.startService(intent);
		}
	}
}
