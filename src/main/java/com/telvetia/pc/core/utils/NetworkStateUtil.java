package com.telvetia.pc.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 네트워크 상태 유틸
 */
public class NetworkStateUtil {

    private NetworkStateUtil() {
    }

    /**
     * 네트워크 연결 여부
     * 
     * @param context
     * @return true when the active network is connected; false without one
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
