/*
 * Delivers each Intent passed to execute straight to every registered listener; its status flag
 * stays false because nothing here sets it.
 */
package com.telvetia.pc.core.service.update;

import android.content.Intent;

public class PushDataUpdater extends BasePushDataUpdater {
	private boolean mIsUpdate = false;

	@Override
	public boolean getUpdateStatus() {
		return mIsUpdate;
	}

	@Override
	public void execute(Intent data) {
		notifyObserver(data);
	}
}
