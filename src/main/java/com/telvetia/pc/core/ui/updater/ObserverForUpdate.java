package com.telvetia.pc.core.ui.updater;

/**
 * 뷰의 갱신을 위한 Observer 인터페이스
 */
public interface ObserverForUpdate {
	/**
	 * This runs on the thread that called updateRun, which need not be the UI thread.
	 */
	public void update(int type, int errorCode, String message);
}
