/*
 * Callback for Intents delivered by BasePushDataUpdater.notifyObserver, called on the thread that
 * ran the update.
 */
package com.telvetia.pc.core.service.update;

import android.content.Intent;

public interface PushDataListener {
	public void onPushData(Intent intent);
}
