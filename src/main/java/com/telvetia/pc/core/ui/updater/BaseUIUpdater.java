/*
 * Same observer pattern as the push updater, but it carries a type, a code and a message to
 * ObserverForUpdate objects. Observers are held in a CopyOnWriteArrayList, so each notification
 * walks a snapshot. Registration changes made during a notification take effect on the next one.
 */
package com.telvetia.pc.core.ui.updater;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseUIUpdater {
	private CopyOnWriteArrayList<ObserverForUpdate> observers = null;
	
	public BaseUIUpdater() {
		observers = new CopyOnWriteArrayList<ObserverForUpdate>();
	}
	
	public void addObserver(ObserverForUpdate observer) {
		observers.add(observer);
	}

	public void removeObserver(ObserverForUpdate observer) {
		observers.remove(observer);
	}

	public void notifyObserver(int type, int code, String message) {
		Iterator<ObserverForUpdate> iter = observers.iterator();
		while(iter.hasNext()) {
			ObserverForUpdate observerUpdater = iter.next();
			// Observers run synchronously in registration order; one that throws stops delivery to
			// the observers after it.
			observerUpdater.update(type, code, message);
		}
	}
	
	public abstract boolean getUpdateStatus();
	public abstract void    execute(int type, int code, String message);
}
