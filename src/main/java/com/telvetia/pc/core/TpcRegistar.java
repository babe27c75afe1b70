/*
 * Checks the connection parameters, reads optional settings from a Hashtable, configures the
 * shared TpcTasClient singleton, and then asks for the connection by sending a REGISTRATION
 * broadcast limited to this app's package category. A full registration clears the
 * unconditional-disconnect flag in CorePreferences, initialises the client, applies the UUID, GCM
 * and debug settings, and always ends with a REQUEST_AUTH broadcast. The change variants
 * reconfigure the client the same way but send REQUEST_AUTH only when a non-blank UUID is
 * supplied. Unregistering sets that flag to true, disconnects the client, drops GCM if it is
 * enabled in preferences and broadcasts UNREGIST, so the flag stays true until the next full
 * registration.
 */
package com.telvetia.pc.core;

import android.content.Context;
import android.content.Intent;

import com.telvetia.pc.core.constants.BroadcastConst;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.gcm.GCMRegistrar;
import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.StringUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <pre>
 * com.telvetia.pc.core
 *   ㄴ TpcRegistar.java
 * </pre>
 * TpcTasClient를 통해 개인정보에 대한 정보를, ESB에 등록을 한다.
 */
public class TpcRegistar {

    /**
     * The log tag is the simple class name, so every entry from the methods below carries
     * "TpcRegistar".
     */
    private static final String TAG = TpcRegistar.class.getSimpleName();

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private TpcRegistar() {
    }

    /**
     * TpcTasClient를 통해 개인정보를 등록하고 ESB 연결을 시도 한다.
     *
     * @param context 커넥트 컨텍스트
     * @param ip PC 서버 IP
     * @param port PC 서버 PORT
     * @param serviceId 서비스 ID
     * @param authKey 인증키
     * @param hashTable ESB동적 데이터가 들어가는 데이터
     */
    public static void register(Context context, String ip, int port, String serviceId, String authKey, Hashtable hashTable) {
        LogUtil.d(context, TAG, "register() Call");
        // Socket 생성하기 위해 IP, PORT, serviceId, authKey는 필수이다.
        if (StringUtil.isBlank(ip) || port <= 0 || StringUtil.isBlank(serviceId) || StringUtil.isBlank(authKey)) {
            Intent bi = new Intent();
            bi.setAction(BroadcastConst.Action.REGISTRATION);
            bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.TYPE_ERROR);
            bi.putExtra(BroadcastConst.ErrorExtra.Name.STATUS_CODE, BroadcastConst.ErrorExtra.Value.INIT_MISSING_REQUIRED_FIELD);
            bi.putExtra(BroadcastConst.ErrorExtra.Name.MESSAGE, new StringBuilder("Missing Required Field")
                    .append(": ip: ").append(StringUtil.nullToBlank(ip))
                    .append(", port: ").append(port)
                    .append(", serviceId: ").append(StringUtil.nullToBlank(serviceId))
                    // authKey 값은 노출하지 않고 존재 여부만 표시
                    .append(", authKey: ").append(StringUtil.isBlank(authKey) ? "" : "****")
                    .toString());
            // An intent only matches a filter that lists all of its categories, so adding the
            // package name restricts delivery to receivers that declare this package as a
            // category.
            bi.addCategory(context.getPackageName());
            context.sendBroadcast(bi);
            // Returning here leaves the client, its settings and the preferences exactly as they
            // were before the call.
            return;
        }

        // These defaults stand for any key that is missing from the table, so an empty Hashtable
        // gives plain TCP with no protocol file, no UUID, GCM off and all logging off.
        String protocolFileName = "";
        boolean isUseTLS = false;
        boolean isUseHandShake = false;
        String bksFileName = "";
        String uuid = "";
        boolean isUseGCM = false;
        String senderId = "";
        boolean isDDMSLog = false;
        boolean isFileLog = false;
        boolean isPartialFileLog = false;

        // Each key is tested against every known constant and keys that match none are ignored.
        // The table must not be null, keys must be Strings, and the flag values must be Booleans,
        // or a ClassCastException is thrown. A Hashtable cannot hold null values, so the Boolean
        // unboxing never meets null.
        Set hashSet = hashTable.keySet();
        Iterator iterator = hashSet.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (Const.MapKeys.PROTOCOL_FILENAME.equals(key))
                protocolFileName = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_TLS.equals(key))
                isUseTLS = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_USE_HANDSHAKE.equals(key))
                isUseHandShake = (Boolean) hashTable.get(key);
            if (Const.MapKeys.BKS_FILENAME.equals(key))
                bksFileName = (String) hashTable.get(key);
            if (Const.MapKeys.UUID.equals(key))
                uuid = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_GCM.equals(key))
                isUseGCM = (Boolean) hashTable.get(key);
            if (Const.MapKeys.GCM_SENDER_ID.equals(key))
                senderId = (String) hashTable.get(key);
            if (Const.MapKeys.IS_DDMS_LOG.equals(key))
                isDDMSLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_FILE_LOG.equals(key))
                isFileLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_PARTIAL_FILE_LOG.equals(key))
                isPartialFileLog = (Boolean) hashTable.get(key);
        }
        // 등록 시에는 무조건 연결 해제 플래그를 해제한다.
        CorePreferences.getInstance(context).saveIsUnconditionalDisconnect(false);

        // TLS takes precedence: when isUseTLS is true the eight-argument init is used whatever
        // protocolFileName holds. Otherwise a blank protocolFileName picks the four-argument init
        // and a non-blank one the five-argument init; for example, TLS false with protocolFileName
        // "" ends in init(ip, port, serviceId, authKey).
        TpcTasClient tpcTasClient = TpcTasClient.getInstance(context);
        if (isUseTLS)
            tpcTasClient.init(ip, port, protocolFileName, true, isUseHandShake, bksFileName, serviceId, authKey);
        else if (StringUtil.isBlank(protocolFileName))
            tpcTasClient.init(ip, port, serviceId, authKey);
        else
            tpcTasClient.init(ip, port, protocolFileName, serviceId, authKey);

        // A blank UUID leaves the client's UUID untouched. A non-blank one is applied and the
        // stored push key is reset to an empty string.
        if (!StringUtil.isBlank(uuid)) {
            tpcTasClient.setUuid(uuid);
            CorePreferences.getInstance(context).savePushKey("");
        }
        // The GCM and debug settings are applied on every registration after init, so values
        // omitted from the table switch these features off rather than keeping earlier ones.
        tpcTasClient.setGCM(isUseGCM, senderId);
        tpcTasClient.setDebugMode(isDDMSLog, isFileLog);
        tpcTasClient.setDebugModePartialSave(isPartialFileLog);

        // The authKey is always logged as "****" and never as its value; every other parameter is
        // written in clear text.
        LogUtil.d(context, TAG, new StringBuilder("TpcTasClient init success")
                .append(": ip: ").append(ip)
                .append(", port: ").append(port)
                .append(", serviceId: ").append(serviceId)
                .append(", authKey: ").append("****")
                .append(", protocolFileName: ").append(protocolFileName)
                .append(", isUseTLS: ").append(isUseTLS)
                .append(", isUseHandShake: ").append(isUseHandShake)
                .append(", bksFileName: ").append(bksFileName)
                .append(", uuid: ").append(uuid)
                .append(", isUseGCM: ").append(isUseGCM)
                .append(", gcmSenderId: ").append(senderId)
                .append(", isDDMSLog: ").append(isDDMSLog)
                .append(", isFileLog: ").append(isFileLog)
                .append(", isPartialFileLog: ").append(isPartialFileLog).toString());

        // ESB로 연결을 요청한다.
        Intent bi = new Intent();
        // This REQUEST_AUTH broadcast is sent unconditionally and only after the client has been
        // initialised and configured, so it is the last step of a successful registration.
        bi.setAction(BroadcastConst.Action.REGISTRATION);
        bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
        bi.addCategory(context.getPackageName());
        context.sendBroadcast(bi);
    }

    /**
     * Validates and initialises exactly like register, with two differences. It does not clear the
     * unconditional-disconnect flag, so a client left unregistered keeps that flag true. It sends
     * REQUEST_AUTH only when a non-blank UUID is supplied, so without one the client is merely
     * reconfigured.
     */
    public static void registerChange(Context context, String ip, int port, String serviceId, String authKey, Hashtable hashTable) {
        LogUtil.d(context, TAG, "registerChange() Call");
        // Socket 생성하기 위해 IP, PORT, serviceId, authKey는 필수이다.
        if (StringUtil.isBlank(ip) || port <= 0 || StringUtil.isBlank(serviceId) || StringUtil.isBlank(authKey)) {
            Intent bi = new Intent();
            bi.setAction(BroadcastConst.Action.REGISTRATION);
            bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.TYPE_ERROR);
            bi.putExtra(BroadcastConst.ErrorExtra.Name.STATUS_CODE, BroadcastConst.ErrorExtra.Value.INIT_MISSING_REQUIRED_FIELD);
            bi.putExtra(BroadcastConst.ErrorExtra.Name.MESSAGE, new StringBuilder("Missing Required Field")
                    .append(": ip: ").append(StringUtil.nullToBlank(ip))
                    .append(", port: ").append(port)
                    .append(", serviceId: ").append(StringUtil.nullToBlank(serviceId))
                    // authKey 값은 노출하지 않고 존재 여부만 표시
                    .append(", authKey: ").append(StringUtil.isBlank(authKey) ? "" : "****")
                    .toString());
            bi.addCategory(context.getPackageName());
            context.sendBroadcast(bi);
            return;
        }

        String protocolFileName = "";
        boolean isUseTLS = false;
        boolean isUseHandShake = false;
        String bksFileName = "";
        String uuid = "";
        boolean isUseGCM = false;
        String senderId = "";
        boolean isDDMSLog = false;
        boolean isFileLog = false;
        boolean isPartialFileLog = false;

        Set hashSet = hashTable.keySet();
        Iterator iterator = hashSet.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (Const.MapKeys.PROTOCOL_FILENAME.equals(key))
                protocolFileName = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_TLS.equals(key))
                isUseTLS = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_USE_HANDSHAKE.equals(key))
                isUseHandShake = (Boolean) hashTable.get(key);
            if (Const.MapKeys.BKS_FILENAME.equals(key))
                bksFileName = (String) hashTable.get(key);
            if (Const.MapKeys.UUID.equals(key))
                uuid = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_GCM.equals(key))
                isUseGCM = (Boolean) hashTable.get(key);
            if (Const.MapKeys.GCM_SENDER_ID.equals(key))
                senderId = (String) hashTable.get(key);
            if (Const.MapKeys.IS_DDMS_LOG.equals(key))
                isDDMSLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_FILE_LOG.equals(key))
                isFileLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_PARTIAL_FILE_LOG.equals(key))
                isPartialFileLog = (Boolean) hashTable.get(key);
        }

        // The same precedence applies as in register: TLS first, then a blank or non-blank
        // protocol file chooses the plain init overload.
        TpcTasClient tpcTasClient = TpcTasClient.getInstance(context);
        if (isUseTLS)
            tpcTasClient.init(ip, port, protocolFileName, true, isUseHandShake, bksFileName, serviceId, authKey);
        else if (StringUtil.isBlank(protocolFileName))
            tpcTasClient.init(ip, port, serviceId, authKey);
        else
            tpcTasClient.init(ip, port, protocolFileName, serviceId, authKey);

        tpcTasClient.setGCM(isUseGCM, senderId);
        tpcTasClient.setDebugMode(isDDMSLog, isFileLog);
        tpcTasClient.setDebugModePartialSave(isPartialFileLog);

        // Here the UUID is set after the GCM and debug settings, and it is the only trigger for
        // the auth request; a call without a UUID sends no broadcast.
        if (!StringUtil.isBlank(uuid)) {
            tpcTasClient.setUuid(uuid);
            CorePreferences.getInstance(context).savePushKey("");

            Intent bi = new Intent();
            bi.setAction(BroadcastConst.Action.REGISTRATION);
            bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
            bi.addCategory(context.getPackageName());
            context.sendBroadcast(bi);
        }

        LogUtil.d(context, TAG, new StringBuilder("TpcTasClient init success")
                .append(": ip: ").append(ip)
                .append(", port: ").append(port)
                .append(", serviceId: ").append(serviceId)
                .append(", authKey: ").append("****")
                .append(", protocolFileName: ").append(protocolFileName)
                .append(", isUseTLS: ").append(isUseTLS)
                .append(", isUseHandShake: ").append(isUseHandShake)
                .append(", bksFileName: ").append(bksFileName)
                .append(", uuid: ").append(uuid)
                .append(", isUseGCM: ").append(isUseGCM)
                .append(", gcmSenderId: ").append(senderId)
                .append(", isDDMSLog: ").append(isDDMSLog)
                .append(", isFileLog: ").append(isFileLog)
                .append(", isPartialFileLog: ").append(isPartialFileLog).toString());
    }

    /**
     * This variant performs no validation and no init, so it relies on a client already
     * initialised by an earlier call. Only the GCM, debug and UUID settings are applied. The
     * protocol, TLS, handshake and keystore values are parsed but used only in the log line below.
     */
    public static void registerChange(Context context, Hashtable hashTable) {
        LogUtil.d(context, TAG, "registerChange() Call");
        String protocolFileName = "";
        boolean isUseTLS = false;
        boolean isUseHandShake = false;
        String bksFileName = "";
        String uuid = "";
        boolean isUseGCM = false;
        String senderId = "";
        boolean isDDMSLog = false;
        boolean isFileLog = false;
        boolean isPartialFileLog = false;

        Set hashSet = hashTable.keySet();
        Iterator iterator = hashSet.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (Const.MapKeys.PROTOCOL_FILENAME.equals(key))
                protocolFileName = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_TLS.equals(key))
                isUseTLS = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_USE_HANDSHAKE.equals(key))
                isUseHandShake = (Boolean) hashTable.get(key);
            if (Const.MapKeys.BKS_FILENAME.equals(key))
                bksFileName = (String) hashTable.get(key);
            if (Const.MapKeys.UUID.equals(key))
                uuid = (String) hashTable.get(key);
            if (Const.MapKeys.IS_USE_GCM.equals(key))
                isUseGCM = (Boolean) hashTable.get(key);
            if (Const.MapKeys.GCM_SENDER_ID.equals(key))
                senderId = (String) hashTable.get(key);
            if (Const.MapKeys.IS_DDMS_LOG.equals(key))
                isDDMSLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_FILE_LOG.equals(key))
                isFileLog = (Boolean) hashTable.get(key);
            if (Const.MapKeys.IS_PARTIAL_FILE_LOG.equals(key))
                isPartialFileLog = (Boolean) hashTable.get(key);
        }

        // getInstance returns the shared singleton, so these setters change the client that
        // earlier register calls set up.
        TpcTasClient tpcTasClient = TpcTasClient.getInstance(context);
        tpcTasClient.setGCM(isUseGCM, senderId);

        tpcTasClient.setDebugMode(isDDMSLog, isFileLog);
        tpcTasClient.setDebugModePartialSave(isPartialFileLog);

        // As in the other change variant, a non-blank UUID resets the stored push key and triggers
        // REQUEST_AUTH; without a UUID no broadcast is sent.
        if (!StringUtil.isBlank(uuid)) {
            tpcTasClient.setUuid(uuid);
            CorePreferences.getInstance(context).savePushKey("");

            Intent bi = new Intent();
            bi.setAction(BroadcastConst.Action.REGISTRATION);
            bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
            bi.addCategory(context.getPackageName());
            context.sendBroadcast(bi);
        }

        LogUtil.d(context, TAG, new StringBuilder("TpcTasClient init success: ")
                .append(", protocolFileName: ").append(protocolFileName)
                .append(", isUseTLS: ").append(isUseTLS)
                .append(", isUseHandShake: ").append(isUseHandShake)
                .append(", bksFileName: ").append(bksFileName)
                .append(", uuid: ").append(uuid)
                .append(", isUseGCM: ").append(isUseGCM)
                .append(", gcmSenderId: ").append(senderId)
                .append(", isDDMSLog: ").append(isDDMSLog)
                .append(", isFileLog: ").append(isFileLog)
                .append(", isPartialFileLog: ").append(isPartialFileLog).toString());
    }

    /**
     * Sends only the REQUEST_AUTH broadcast and changes neither the client nor the preferences, so
     * it depends on an earlier registration having configured the client. It also leaves the
     * unconditional-disconnect flag as unRegist set it.
     */
    public static void connet(Context context) {
        // ESB로 연결을 요청한다.
        Intent bi = new Intent();
        bi.setAction(BroadcastConst.Action.REGISTRATION);
        bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
        bi.addCategory(context.getPackageName());
        context.sendBroadcast(bi);

        LogUtil.d(context, TAG, "connet Call");
    }

    /**
     * Returns nothing itself; it only broadcasts a REQUEST_PUSHKEY request, scoped to the package
     * category, to the registration receivers.
     */
    public static void getPushKey(Context context) {
        Intent bi = new Intent();
        bi.setAction(BroadcastConst.Action.REGISTRATION);
        bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_PUSHKEY);
        bi.addCategory(context.getPackageName());
        context.sendBroadcast(bi);

        LogUtil.d(context, TAG, "getPushKey Call");
    }

    /**
     * 연결을 끊고 등록 해제를 요청 합니다.
     */
    public static void unRegist(Context context) {
        LogUtil.d(context, TAG, "unRegist() Call");
        // The unconditional-disconnect flag is saved as true before disconnect is called. Only
        // register resets it to false, so neither registerChange variant nor connet clears it.
        CorePreferences preferences = CorePreferences.getInstance(context);
        preferences.saveIsUnconditionalDisconnect(true);

        TpcTasClient tpcTasClient = TpcTasClient.getInstance(context);
        tpcTasClient.disconnect();

        // GCM is unregistered only when the stored preference says GCM is in use, so the result
        // depends on what an earlier registration saved.
        if (preferences.isGCM())
            GCMRegistrar.unregister(context);

        // The UNREGIST broadcast is sent last, after the client has been disconnected and GCM
        // handled, whether or not GCM was enabled.
        Intent bi = new Intent();
        bi.setAction(BroadcastConst.Action.REGISTRATION);
        bi.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.UNREGIST);
        bi.addCategory(context.getPackageName());
        context.sendBroadcast(bi);
    }
}
