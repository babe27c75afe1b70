/*
 * A lazily created singleton that owns one UIUpdater and forwards updates and observer
 * registration to it. Code that calls new ExcuteUpdater() instead of getInstance gets a separate
 * observer list that the singleton's updates never reach.
 */
package com.telvetia.pc.core.ui.updater;

public class ExcuteUpdater {
	private static final class SingletonHolder {
		static final ExcuteUpdater instance = new ExcuteUpdater();
	}

	public static ExcuteUpdater getInstance() {
		return SingletonHolder.instance;
	}
	
	private BaseUIUpdater updater;
	
	public ExcuteUpdater() {
		updater = new UIUpdater();
	}
	
	public void updateRun(int type, int code, String msg) {
		updater.execute(type, code, msg);
	}
	
	public void addObserver(ObserverForUpdate observer) {
		updater.addObserver(observer);
	}

	public void removeObserver(ObserverForUpdate observer) {
		updater.removeObserver(observer);
	}
}
