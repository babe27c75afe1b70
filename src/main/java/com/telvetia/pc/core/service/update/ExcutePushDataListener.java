/*
 * Gives the process one shared PushDataUpdater: getInstance creates it lazily through the holder
 * class, run passes an Intent to the updater's execute, and the listener methods manage its list.
 * Objects made with new get their own updater, so their listeners never see data run through the
 * singleton.
 */
package com.telvetia.pc.core.service.update;

import android.content.Intent;

public class ExcutePushDataListener {
	private static final class SingletonHolder {
		static final ExcutePushDataListener instance = new ExcutePushDataListener();
	}

	public static ExcutePushDataListener getInstance() {
		return SingletonHolder.instance;
	}
	
	private BasePushDataUpdater updater;
	
	public ExcutePushDataListener() {
		updater = new PushDataUpdater();
	}
	
	public void run(Intent data) {
		updater.execute(data);
	}
	
	public void addListener(PushDataListener listener) {
		updater.addListener(listener);
	}

	public void removeListener(PushDataListener listener) {
		updater.removeListener(listener);
	}
}
