/*
 * Reads device and SIM details through TelephonyManager, Settings.Secure, network interfaces and
 * WifiManager, and most methods turn failures into a fixed fallback instead of an exception. The
 * methods are one-shot queries, except that getMyDigitPhoneNumber builds on getMyPhoneNumber.
 * Before Android M, getWifiMacAddress keeps its result in the "wifimac" SharedPreferences so later
 * calls skip the hardware lookup.
 */
package com.telvetia.pc.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class PhoneStateUtil {
	private final static String TAG = PhoneStateUtil.class.getSimpleName();
	
	private PhoneStateUtil() {
	}

	/**
	 * 로밍 상태인지 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	public static Boolean isRoaming(Context context) {
		// Any exception, such as a missing permission or service, yields false; the boxed result
		// is therefore never null here.
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			return telephonyManager.isNetworkRoaming();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 전화번호 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getMyPhoneNumber(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Besides the "" fallback this can pass on null from getLine1Number;
			// getMyDigitPhoneNumber handles both.
			return telephony.getLine1Number();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 숫자로만 이루어진 전화번호를 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getMyDigitPhoneNumber(Context context) {
		String phoneNum = getMyPhoneNumber(context);

		if(phoneNum == null) {
			return "";
		} else if (TextUtils.isEmpty(phoneNum) || phoneNum.length()<4 || "0000".equals(phoneNum.substring(0, 4))) {
			return "";
		}	
		
		// Every occurrence of "+82" becomes "0", so "+8212345" yields "012345"; a number without
		// it is returned unchanged.
		return phoneNum.replace("+82", "0");
	}

	/**
	 * 단말IMEI 정보를 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getIMEI(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId is called twice; a null first result maps to "", and any exception also
			// gives "".
			if (telephony.getDeviceId() == null) {
				return "";
			}
			return telephony.getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * USIM IMSI 정보를 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Unlike getIMEI there is no null check, so whatever getSubscriberId returns is passed
			// through; only an exception maps to "".
			return telephony.getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getSimOperatorName(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A name that StringUtil.isBlank accepts and any exception both give the same literal
			// fallback.
			if (StringUtil.isBlank(telephony.getSimOperatorName())) {
				return "abcdefg";
			}
			return telephony.getSimOperatorName();
		} catch (Exception e) {
			return "abcdefg";
		}
	}
	public static String getAndroidId(Context context) {
		String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		// Logged through LogUtil.d, so the id reaches Logcat or the log file whenever those
		// outputs are enabled.
		LogUtil.d(context, TAG, android_id);
		return android_id;
	}

	public static boolean isPhoneCall(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both count as a call; there is no try/catch, so a failure to read
		// the state reaches the caller.
		if(manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			return true;
		} else {
			return false;
		}
	}

	public static String getWifiMacAddress(Context context, boolean isWait) {
		String macAddress = "";

		// From Android M on, the address is read from the wlan0 interface on every call and
		// nothing is cached. Before M, the cached value is used first, and WifiManager is queried
		// only when no cached value exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				String interfaceName = "wlan0";
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					// The name match ignores case; interfaces with other names are skipped.
					if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

					byte[] mac = intf.getHardwareAddress();
					if (mac != null) {
						StringBuilder buf = new StringBuilder();
						// %02X on a Byte prints its unsigned value in two digits, so bytes 0x0A
						// and 0xAB become "0AAB".
						for (byte aMac : mac) buf.append(String.format("%02X", aMac));
						macAddress = buf.toString();
					}
				}
			} catch (Exception e) {
				// After a failure the method returns whatever macAddress already held, "" unless a
				// match was formatted before the exception.
				LogUtil.e(context, TAG, e.getMessage(), e);
			}
		} else {
			SharedPreferences prefLoad = context.getSharedPreferences("wifimac" , Context.MODE_PRIVATE);
			// Cached values were normalized before being stored, so one found here is returned as
			// is.
			macAddress = prefLoad.getString("mac", "");

			if(StringUtil.isBlank(macAddress)) {
				macAddress = "";
				boolean isWifiOn = false;
				WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wfManager.getConnectionInfo();
				macAddress = wifiInfo.getMacAddress();

				// Only an empty first reading starts the retry loop: up to 10 tries 200 ms apart,
				// about 2 seconds at most.
				if(macAddress == null || macAddress.equals("")) {
					// Without isWait only a single attempt is made
					for(int i = 0 ; i < 10; i++) {
						if(!wfManager.isWifiEnabled()) {
							wfManager.setWifiEnabled(true);
							// isWifiOn is recorded only when isWait is true, so only then is Wi-Fi
							// switched back off after the loop.
							if(isWait) isWifiOn = true;
						}
						try { Thread.sleep(200); }
						catch (Exception e) {}
						// A fresh snapshot: the one read before Wi-Fi was switched on has no address.
						wifiInfo = wfManager.getConnectionInfo();
						macAddress = wifiInfo.getMacAddress();
						if(((macAddress != null) && (macAddress.length() > 0)) || !isWait) {
							break;
						}
					}
				}

				if(isWifiOn) {
					wfManager.setWifiEnabled(false);
					isWifiOn = false;
				}

				// Only a non-empty address is normalized and cached, so "aa:bb:cc" becomes
				// "AABBCC", and commit writes it synchronously before returning. A null reading
				// skips this block and is returned as null.
				if((macAddress != null) && (macAddress.length() > 0)) {
					macAddress = macAddress.replaceAll(":", "");
					macAddress = macAddress.toUpperCase();
					SharedPreferences pref = context.getSharedPreferences("wifimac" , Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("mac", macAddress);
					editor.commit();
				}
			}
		}

		return macAddress;
	}

}
