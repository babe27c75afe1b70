/*
 * Keeps a list of PushDataListener objects and hands an Intent to each of them in registration
 * order, while subclasses decide in execute when that happens. The list is a CopyOnWriteArrayList,
 * so a notification walks a snapshot. Listeners can therefore add or remove themselves during it
 * without a ConcurrentModificationException.
 */
package com.telvetia.pc.core.service.update;

import android.content.Intent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePushDataUpdater {
	private CopyOnWriteArrayList<PushDataListener> observers = null;
	
	public BasePushDataUpdater() {
		observers = new CopyOnWriteArrayList<PushDataListener>();
	}
	
	public void addListener(PushDataListener listener) {
		// Duplicates are kept: a listener added twice is called twice, and each removeListener
		// call drops one occurrence.
		observers.add(listener);
	}

	public void removeListener(PushDataListener listener) {
		observers.remove(listener);
	}

	public void notifyObserver(Intent data) {
		Iterator<PushDataListener> iter = observers.iterator();
		while(iter.hasNext()) {
			PushDataListener listener = iter.next();
			// Calls run synchronously on the caller's thread; an exception from one listener ends
			// the loop and the rest are not called.
			listener.onPushData(data);
		}
	}
	
	public abstract boolean getUpdateStatus();
	public abstract void    execute(Intent data);
}
