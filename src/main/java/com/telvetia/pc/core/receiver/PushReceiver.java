/*
 * Forwards each received broadcast to a service whose class name is the running app's package name
 * followed by .PushReceivedService. It starts that service through WakefulBroadcastReceiver, so a
 * wake lock is held while the service starts. The intent keeps its action and extras; only its
 * component is replaced.
 */
package com.telvetia.pc.core.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.utils.LogUtil;

public class PushReceiver extends WakefulBroadcastReceiver {
	private final static String TAG = PushReceiver.class.getSimpleName();
	private final static String SERVICE_CLASS_NAME = ".PushReceivedService";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			LogUtil.e(context, TAG, "onReceive intent is NULL");
			return;
		}
		LogUtil.d(context, TAG, "onReceive action: " + intent.getAction());
		LogUtil.d(context, Const.PARTIAL_SAVE_LOG_TAG, "[PushReceiver] onReceive() : action = " + intent.getAction());
		String packageName = context.getPackageName();
		// For package "a.b" the target becomes "a.b.PushReceivedService"; the name is built from
		// the package at runtime, so the class is looked up in the app that contains this
		// receiver.
		String className = packageName + SERVICE_CLASS_NAME;
		
		LogUtil.d(context, TAG, "packageName: " + packageName + ", className: " + className);
		
		ComponentName comp = new ComponentName(packageName, className);
		intent.setComponent(comp);
		
		// The wake lock taken here stays held until the service releases it with
		// completeWakefulIntent for this intent.
		startWakefulService(context, intent);
	}

}
