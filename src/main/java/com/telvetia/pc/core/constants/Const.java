/*
 * Gathers the client's shared settings: "Y"/"N" flag strings, the keys of a configuration map, TLS
 * keystore parameters, timing values in milliseconds, and the field names and codes of the push
 * protocol body. PushManager reads the PushProtocol keys from each push item and passes IS_TRUE or
 * IS_FALSE as the last-summary flag. It also schedules its ack-timeout alarm ACK_TIMEOUT
 * milliseconds after a push.
 */
package com.telvetia.pc.core.constants;

public class Const {
    /**
     * These flags travel as strings rather than booleans; PushManager marks only the last item of
     * a push list with IS_TRUE.
     */
    public final static String IS_TRUE = "Y";
    public final static String IS_FALSE = "N";
    public final static String PARTIAL_SAVE_LOG_TAG = "PARTIAL_SAVE_LOG_TAG";
    public final static boolean IS_DEVICEMESSAGEUUID_FIELD = false;

    public static class MapKeys {
        public final static String PROTOCOL_FILENAME = "protocolFileName";
        public final static String IS_USE_TLS = "isUseTLS";
        public final static String IS_USE_HANDSHAKE = "isUseHandShake";
        public final static String BKS_FILENAME = "bksFileName";
        public final static String UUID = "UUID";
        public final static String IS_USE_GCM = "isUseGCM";
        public final static String GCM_SENDER_ID = "senderId";
        public final static String IS_DDMS_LOG = "isDDMSLog";
        public final static String IS_FILE_LOG = "isFileLog";
        public final static String IS_PARTIAL_FILE_LOG = "isPartialFileLog";
    }

    public static class Tls {
        public static final String TLS_PROTOCOL_NAME = "TLS";
        public static final String TLS_KEY_MANAGER = "X509";
        public static final String TLS_PASSWORD = "<TLS_KEYSTORE_PASSWORD>";
        public final static String TLS_CERT_TYPE = "BKS";
    }

    public static class Settings {
        public final static int TAS_TIMEOUT = 15000;
        public final static int TAS_CONNECTION_CLOSE_TIMEOUT = -1;
        /**
         * Milliseconds: PushManager adds 15000 to the current time, so a push handled at time t
         * gets its ack-timeout alarm at t + 15 s.
         */
        public static final long ACK_TIMEOUT = 15000L;
        public static final long ACK_OVER_TIMEOUT = 20000L;
        public static final int KEEP_ALIVE_TIME = 10 * 60 * 1000; // 10분 타임아웃 주기
    }

    public static class PushProtocol {
        public static final String DEVICE_MESSAGE_UUID = "deviceMessageUuid";
        public static final String ACTION = "broadcastAction";
        public static final String APP_PACKAGE_NAME = "applicationPackageName";
        public static final String SUMMARY_YN = "summaryYn";
        public static final String SUMMARY_CNT = "summaryCnt";
        public static final String LAST_SUMMARY_YN = "lastSummaryYn";
        public static final String APP_NAME = "applicationName";
        public static final String DATA = "data";
        public static final String KEEP_ALIVE_INTERVAL = "keepAliveInterval";
        public static final String PUSH_ITEM_LIST = "pushItemList";
        public static final String TYPE = "type";
        public static final String STATUS = "status";
        public static final String TYPE_VALUE = "PPC";
        public static final String PUSH_ITEM_RESULT_LIST = "pushItemResultList";
        /**
         * SUCCESS and TIMEOUT are int codes rather than field names like the strings above them.
         */
        public static final int SUCCESS = 0;
        public static final int TIMEOUT = 1002;
    }
}
