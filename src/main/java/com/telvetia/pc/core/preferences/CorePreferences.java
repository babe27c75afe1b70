package com.telvetia.pc.core.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.StringUtil;

/**
 * Core에서 사용하는 환경 설정 값을 관리하는 클래스.
 * 
 */
public class CorePreferences {

	private static final String TAG								= CorePreferences.class.getSimpleName();

	/**
	 * All settings live in this one preferences file. The file name and the key strings below are
	 * what is stored on disk. Renaming any of them leaves values saved under the old name
	 * unreachable, and reads then fall back to their defaults.
	 */
	public static final String TPC_CORE_PREFERENCES				= "PC_CORE_PREFERENCES";
	private static final String PUSH_KEY						= "PUSH_KEY";
	private static final String UUID							= "UUID";
	private static final String IP								= "IP";
	private static final String PORT							= "PORT";
	private static final String SERVICE_ID						= "SERVICE_ID";
	private static final String AUTH_KEY						= "AUTH_KEY";
	private static final String PROTOCOL_FILENAME				= "PROTOCOL_FILENAME";
	private static final String IS_TLS							= "IS_TLS";
	private static final String IS_HANDSHAKE					= "IS_HANDSHAKE";
	private static final String BKS_FILENAME					= "BKS_FILENAME";
	private static final String UNCONDITIONAL_DISCONNECT		= "UNCONDITIONAL_DISCONNECT";
	private static final String IS_GCM							= "IS_GCM";
	private static final String GCM_SENDER_ID					= "GCM_SENDER_ID";
	private static final String IS_PRINT_LOG					= "IS_PRINT_LOG";
	private static final String IS_SAVE_FILE_LOG				= "IS_SAVE_FILE_LOG";
	private static final String IS_PARTIAL_SAVE_FILE_LOG		= "IS_PARTIAL_SAVE_FILE_LOG";

	private static CorePreferences mInstance = null;
	private Context mContext;

	/*****************
	 * Instance 얻기
	 *****************/
	public static synchronized CorePreferences getInstance(Context context) {
		// Only the first caller's Context is kept. Contexts passed on later calls are ignored, and
		// every method reads and writes through that first one. The method is synchronized, so two
		// threads racing on first use still get a single instance.
		if (mInstance == null) mInstance = new CorePreferences(context);
		return mInstance;
	}

	/*****************
	 * 기본 생성자
	 *****************/
	private CorePreferences(Context context) {
		// The constructor is private, so instances come only from getInstance.
		this.mContext = context;
	}
	
	/**
	 * PushKey를 저장하는 함수.
	 * 
	 * @param pushKey
	 */
	public void savePushKey(String pushKey) {
		// MODE_PRIVATE limits the file to this application. Each setter opens the file, edits one
		// key and commits, so every save is a separate disk write.
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save PUSH-KEY ==> " + pushKey);

		editor.putString(PUSH_KEY, pushKey);
		// commit writes synchronously and blocks the calling thread until the file is written. Its
		// boolean result is discarded here, and every other setter does the same.
		editor.commit();
	}

	/**
	 * 저장된 PushKey를 반환하는 함수.
	 * 
	 * @return
	 */
	public String loadPushKey() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		// An unset key yields an empty string, not null. The push key, UUID, IP, service ID, auth
		// key and sender ID getters all follow this rule.
		String pushKey = pref.getString(PUSH_KEY, "");

		LogUtil.d(mContext, TAG, "load PUSH-KEY ==> " + pushKey);

		return pushKey;
	}

	/**
	 * 생성된 UUID를 저장하는 함수.
	 * 
	 * @param uuid
	 */
	public void saveUuid(String uuid) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save UUID ==> " + uuid);

		editor.putString(UUID, uuid);
		editor.commit();
	}

	/**
	 * 저장된 UUID를 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadUuid() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		String uuid = pref.getString(UUID, "");

		LogUtil.d(mContext, TAG, "load UUID ==> " + uuid);

		return uuid;
	}

	/**
	 * 서버 IP를 저장하는 함수.
	 * 
	 * @param ip
	 */
	public void saveIp(String ip) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save IP ==> " + ip);

		editor.putString(IP, ip);
		editor.commit();
	}

	/**
	 * 저장된 IP를 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadIp() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		String ip = pref.getString(IP, "");

		LogUtil.d(mContext, TAG, "load IP ==> " + ip);

		return ip;
	}

	/**
	 * 서버 Port를 저장하는 함수.
	 * 
	 * @param port
	 */
	public void savePort(int port) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save PORT ==> " + port);

		editor.putInt(PORT, port);
		editor.commit();
	}

	/**
	 * 저장된 PORT를 로드 하는 함수.
	 * 
	 * @return
	 */
	public int loadPort() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		// Zero is returned when no port has been saved. Callers cannot tell an unset port from an
		// explicitly saved 0.
		int port = pref.getInt(PORT, 0);

		LogUtil.d(mContext, TAG, "load PORT ==> " + port);

		return port;
	}

	/**
	 * ServiceId를 저장하는 함수.
	 * 
	 * @param serviceId
	 */
	public void saveServiceId(String serviceId) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save Service ID ==> " + serviceId);

		editor.putString(SERVICE_ID, serviceId);
		editor.commit();
	}

	/**
	 * 저장된 ServiceId를 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadServiceId() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		String serviceId = pref.getString(SERVICE_ID, "");

		LogUtil.d(mContext, TAG, "load Service ID ==> " + serviceId);

		return serviceId;
	}

	/**
	 * AuthKey를 저장하는 함수.
	 * 
	 * @param authKey
	 */
	public void saveAuthKey(String authKey) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// 인증 키 값은 로그에 남기지 않는다.
		LogUtil.d(mContext, TAG, "save Auth Key ==> ****");

		editor.putString(AUTH_KEY, authKey);
		editor.commit();
	}

	/**
	 * 저장된 AuthKey를 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadAuthKey() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		String authKey = pref.getString(AUTH_KEY, "");

		// 인증 키 값은 로그에 남기지 않는다.
		LogUtil.d(mContext, TAG, "load Auth Key ==> ****");

		return authKey;
	}

	/**
	 * Protocol File Name을 저장하는 함수.
	 * null or 빈값일 경우 default값으로 전환 후 저장.
	 * 
	 * @param protocolFileName
	 */
	public void saveProtocolFileName(String protocolFileName) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Input that StringUtil.isBlank accepts is replaced with the default before storing.
		// loadProtocolFileName uses the same default, so a caller never gets a blank protocol file
		// name through this class.
		if (StringUtil.isBlank(protocolFileName)) {
			protocolFileName = "tpc-protocol.xml";
		}
		LogUtil.d(mContext, TAG, "save Protocol File Name ==> " + protocolFileName);

		editor.putString(PROTOCOL_FILENAME, protocolFileName);
		editor.commit();
	}

	/**
	 * 저장된 Protocol File Name을 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadProtocolFileName() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		// This default must stay equal to the one in saveProtocolFileName. If only one changes, a
		// never-saved value and a saved blank value will load as different names.
		String protocolFileName = pref.getString(PROTOCOL_FILENAME, "tpc-protocol.xml");

		LogUtil.d(mContext, TAG, "load Protocol File Name ==> " + protocolFileName);

		return protocolFileName;
	}

	/**
	 * isTLS 여부를 사용자가 설정파일에 저장 하는 함수
	 * @param isTLS
	 */
	public void saveIsTLS(boolean isTLS) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save Is TLS ==> " + isTLS);

		editor.putBoolean(IS_TLS, isTLS);
		editor.commit();
	}

	/**
	 * TLS(Transport Layer Security)통신을 사용하는지 여부를 반환하는 함수
	 * 
	 * @return
	 */
	public boolean isTLS() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		// An unset boolean key yields false. On a fresh install, TLS, handshake, unconditional
		// disconnect, GCM and the three log flags all read as off.
		boolean isTLS = pref.getBoolean(IS_TLS, false);

		LogUtil.d(mContext, TAG, "load Is TLS ==> " + isTLS);

		return isTLS;
	}

	/**
	 * 현재 Handshake 동작을 하였는지 여부를 설정파일에 저장하는 함수.
	 * @param isHandshake
	 */
	public void saveIsHandshake(boolean isHandshake) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save Is HandShaking ==> " + isHandshake);

		editor.putBoolean(IS_HANDSHAKE, isHandshake);
		editor.commit();
	}

	/**
	 * 현재 Handshake 동작을 하였는지 여부를 반환하는 함수.
	 * 
	 * @return
	 */
	public boolean isHandshake() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isHandshake = pref.getBoolean(IS_HANDSHAKE, false);

		LogUtil.d(mContext, TAG, "load Is HandShaking ==> " + isHandshake);

		return isHandshake;
	}

	/**
	 * TLS(Transport Layer Security)통신 중 사용하는 BKS File Name을 저장하는 함수.
	 * null or 빈값일 경우 default값으로 전환 후 저장.
	 * 
	 * @param bksFileName
	 */
	public void saveTLSFileName(String bksFileName) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Input that StringUtil.isBlank accepts is stored as the default name. loadTLSFileName
		// falls back to the same name, so a blank BKS file name never reaches callers through this
		// class.
		if (StringUtil.isBlank(bksFileName)) {
			bksFileName = "mas.bks";
		}
		LogUtil.d(mContext, TAG, "save BKS File Name ==> " + bksFileName);

		editor.putString(BKS_FILENAME, bksFileName);
		editor.commit();
	}

	/**
	 * 저장된 BKS File Name을 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadTLSFileName() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		// This default must stay equal to the one in saveTLSFileName. If only one changes, an
		// unset value and a saved blank value will disagree.
		String bksFileName = pref.getString(BKS_FILENAME, "mas.bks");

		LogUtil.d(mContext, TAG, "load BKS File Name ==> " + bksFileName);

		return bksFileName;
	}

	/**
	 * 무조건 Disconnect 여부 설정하는 함수.
	 */
	public void saveIsUnconditionalDisconnect(boolean isUnconditionalDisconnect) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save Is Unconditional Disconnection ==> " + isUnconditionalDisconnect);

		editor.putBoolean(UNCONDITIONAL_DISCONNECT, isUnconditionalDisconnect);
		editor.commit();
	}

	/**
	 * 무조건 Disconnect 여부 반환하는 함수.
	 * 
	 * @return
	 */
	public boolean isUnconditionalDisconnect() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isUnconditionalDisconnect = pref.getBoolean(UNCONDITIONAL_DISCONNECT, false);

		LogUtil.d(mContext, TAG, "load Is Unconditional Disconnection ==> " + isUnconditionalDisconnect);

		// This value is logged a second time under Const.PARTIAL_SAVE_LOG_TAG, so it appears
		// under both tags.
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[CorePreferences] isUnconditionalDisconnect() : isUnconditionalDisconnect = "
				+ isUnconditionalDisconnect);

		return isUnconditionalDisconnect;
	}
	
	/**
	 * Push 기능을 사용하는지 혹은 GCM 서버를 사용하는지 여부를 사용자가 설정파일에 저장 하는 함수
	 * 
	 * @param isGCM
	 */
	public void saveIsGCM(boolean isGCM) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save Is GCM ==> " + isGCM);

		editor.putBoolean(IS_GCM, isGCM);
		editor.commit();
	}
	
	/**
	 * GCM(Google Cloud Messaging)서버를 사용하는지 여부를 반환하는 함수
	 * 
	 * @return boolean
	 */
	public boolean isGCM() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isGCM = pref.getBoolean(IS_GCM, false);

		LogUtil.d(mContext, TAG, "load Is GCM ==> " + isGCM);

		return isGCM;
	}
	
	/**
	 * GCM senderId(ProjectId)를 설정파일에 저장 하는 함수
	 * 
	 * @param senderId
	 */
	public void saveSenderId(String senderId) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		LogUtil.d(mContext, TAG, "save GCM senderId(projectId) ==> " + senderId);

		editor.putString(GCM_SENDER_ID, senderId);
		editor.commit();
	}
	
	/**
	 * 저장된 GCM senderId(ProjectId)를 로드 하는 함수.
	 * 
	 * @return
	 */
	public String loadSenderId() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		String senderId = pref.getString(GCM_SENDER_ID, "");

		LogUtil.d(mContext, TAG, "load GCM senderId(projectId) ==> " + senderId);

		return senderId;
	}
	
	/**
	 * 로그를 사용할것인지 설정파일에 저장 하는 함수
	 * 
	 * @param isSave
	 */
	public void saveIsPrintLog(boolean isSave) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Unlike the other setters, the three log flags are stored without writing a log line.
		// Their getters likewise read without logging.
		editor.putBoolean(IS_PRINT_LOG, isSave);
		editor.commit();
	}
	
	/**
	* 로그 사용 여부
	* 
	* @return boolean
	*/
	public boolean isPrintLog() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isSave = pref.getBoolean(IS_PRINT_LOG, false);

		return isSave;
	}
	
	/**
	 * 로그를 파일로 저장할것인지 설정파일에 저장 하는 함수
	 * 
	 * @param isSave
	 */
	public void saveIsSaveFileLog(boolean isSave) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(IS_SAVE_FILE_LOG, isSave);
		editor.commit();
	}
	
	/**
	* 로그 파일 저장 여부
	* 
	* @return boolean
	*/
	public boolean isSaveFileLog() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isSave = pref.getBoolean(IS_SAVE_FILE_LOG, false);

		return isSave;
	}
	
	/**
	 * 로그를 부분적으로 파일로 저장할것인지 설정 파일에 저장 하는 함수.
	 * 
	 * @param isPartialSave
	 */
	public void saveIsPartialSaveFileLog(boolean isPartialSave) {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(IS_PARTIAL_SAVE_FILE_LOG, isPartialSave);
		editor.commit();
	}
	
	/**
	 * 부분적으로 로그 파일 저장 여부를 반환합니다.
	 * 
	 * @return boolean
	 */
	public boolean isPartialSaveFileLog() {
		SharedPreferences pref = mContext.getSharedPreferences(TPC_CORE_PREFERENCES, Activity.MODE_PRIVATE);
		boolean isPartialSave = pref.getBoolean(IS_PARTIAL_SAVE_FILE_LOG, false);

		return isPartialSave;
	}
}
