/*
 * Defines int result codes on one scale. RESULT_SUCCESS is 0, the failures named for network,
 * host, SSL, session and connection are negative (from -9999 to -1), and the other failures are
 * positive (from 14000 to 14620). A caller can tell the two failure groups apart by sign alone.
 */
package com.telvetia.pc.core.constants;

/**
 * Class Name: PMASResultCode
 */
public class PMASResultCode {
    public static final int NETWORK_NOT_AVAILABLE = -9999;
    public static final int REQUEST_FAIL_UNKOWN_HOST = -9998;
    public static final int REQUEST_FAIL_NETWORK_ERROR = -9997;
    public static final int REQUEST_FAIL_SSL_SOCKET_ERROR = -9996;
    public static final int REQUEST_FAIL_SSL_PROTOCOL_ERROR = -9995;
    public static final int REQUEST_FAIL_ON_SESSION_CLOSED = -9994;
    public static final int RESULT_SERVER_CONNECTION_TEST_FAIL = -2;
    public static final int RESULT_CONNECTION_FAIL = -1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_MESSAGE_TO_SERVER = 14000;
    public static final int RESULT_FAIL_EXPIRED_AUTH_KEY = 14001;
    public static final int RESULT_FAIL_NO_AUTH = 14600;
    public static final int RESULT_FAIL_DIFERRENT_AUTH = 14610;
    public static final int RESULT_FAIL_NOT_REGIST = 14620;
    public static final int RESULT_FAIL_WAITING_REGISTRAION = 14100;
    public static final int RESULT_FAIL_SEARCH_CONTACT_INFO = 14110;
}
