/*
 * Marks itself as updated on the first execute and then notifies every observer; nothing here
 * clears the flag afterwards.
 */
package com.telvetia.pc.core.ui.updater;

public class UIUpdater extends BaseUIUpdater {
	private boolean mIsUpdate = false;

	@Override
	public boolean getUpdateStatus() {
		return mIsUpdate;
	}

	@Override
	public void execute(int type, int code, String msg) {
		mIsUpdate = true;
		notifyObserver(type, code, msg);
	}
}
