/*
 * Holds the string keys and values of the push client's broadcast intents, grouped as actions,
 * extra names, extra values, error extras and GCM message fields. PushManager builds its
 * ack-timeout alarm intent from Action.RECEIVE with ExtraName.TYPE set to ExtraValue.ACK_TIMEOUT,
 * and builds its delivery intent with TYPE set to PUSH_DATA.
 */
package com.telvetia.pc.core.constants;

public class BroadcastConst {
    public static class Action {
        /**
         * PushManager uses RECEIVE as the action of its alarm intents. Because a PendingIntent
         * only matches one with the same action, the intent that cancelAlarm rebuilds must carry
         * this action too.
         */
        public static final String RECEIVE = "com.telvetia.pc.intent.action.RECEIVE";
        public static final String REGISTRATION = "com.telvetia.pc.intent.action.REGISTRATION";
    }

    public static class ExtraName {
        public static final String TYPE = "TYPE";
        public static final String GCM_TOKEN_KEY = "GCM_TOKEN_KEY";
    }

    public static class ExtraValue {
        public static final String REQUEST_PUSHKEY = "REQUEST_PUSHKEY";
        public static final String REQUEST_AUTH = "REQUEST_AUTH";
        public static final String UNREGIST = "UNREGIST";
        public static final String GCM_TOKEN = "GCM_TOKEN";
        public static final String KEEP_ALIVE = "KEEP_ALIVE";
        public static final String CONNECTIVITY_ACTION_CONNECT = "CONNECTIVITY_ACTION_CONNECT";
        public static final String PUSH_DATA = "PUSH_DATA";
        public static final String ACK = "ACK";
        public static final String ACK_TIMEOUT = "ACK_TIMEOUT";
        public static final String TYPE_ERROR = "TYPE_ERROR";
        public static final String REQUEST_CONNECT_GCM = "REQUEST_CONNECT_GCM";
    }

    public static class ErrorExtra {
        public static class Name {
            public static final String STATUS_CODE = "STATUS_CODE";
            public static final String MESSAGE = "MESSAGE";
        }

        public static class Value {
            /**
             * The shift puts 9 above the low 16 bits, so the value is 9 × 65536 = 589824.
             */
            public static final int INIT_MISSING_REQUIRED_FIELD = 9 << 16;
        }
    }

    public static class GCMMessage {
        public static class Type {
            public static final String MESSAGE_TYPE_ALIVE = "alive";
        }

        public static class ExtraName {
            public static final String MESSAGE_TYPE = "messagetype";
            public static final String MESSAGE = "message";
        }
    }
}
