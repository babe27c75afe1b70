/*
 * Keeps an app connected to a push server through an abstract Android service, which subclasses
 * complete by handling messages, errors, push keys and GCM tokens. Each start intent is queued to
 * ServiceHandler on a dedicated HandlerThread. There, its action and type extra become an
 * authentication, push key, GCM token, keep-alive or ack request, sent through the shared
 * TpcTasClient. Requesters are built with TpcNetworkHandler, whose result cases choose the next
 * step: re-arm the keep-alive timer, request a push key, report an error, or reconnect after a
 * growing delay. Timers are AlarmManager broadcasts whose actions and type extras match the ones
 * ServiceHandler dispatches on. The retry count and retry delay are static, so they outlive one
 * service instance within the process.
 */
package com.telvetia.pc.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.BroadcastConst;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.constants.HandlerConst;
import com.telvetia.pc.core.constants.PMASResultCode;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.gcm.GCMRegistrar;
import com.telvetia.pc.core.manager.PushManager;
import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.protocol.BaseTasRequester;
import com.telvetia.pc.core.protocol.pfap.M00000000Requester;
import com.telvetia.pc.core.protocol.pfap.M00000002Requester;
import com.telvetia.pc.core.protocol.ppse.M00000001Requester;
import com.telvetia.pc.core.protocol.ppse.M00000004Requester;
import com.telvetia.pc.core.protocol.ppse.M00000005Requester;
import com.telvetia.pc.core.receiver.PushReceiver;
import com.telvetia.pc.core.service.update.ExcutePushDataListener;
import com.telvetia.pc.core.service.update.PushDataListener;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.NetworkStateUtil;
import com.telvetia.pc.core.utils.StringUtil;

/**
 * Push 서버에 연결을 유지하는 service
 * 
 * Incoming intents are queued to ServiceHandler and handled in order (FIFO):
 * <ul>
 * <li>Registration (auth / push key request)</li>
 * <li>Registration using GCM token</li>
 * <li>Reconnection and NETWORK state change</li>
 * <li>Keep alive request</li>
 * <li>Receive confirmation (ack)</li>
 * <li>Error</li>
 * </ul>
 * Results of the server requests are handled by TpcNetworkHandler, which decides the next action
 * (keep alive alarm, reconnect, push key request, error callback).
 */

public abstract class TpcListenerService extends Service implements PushDataListener {

    /**
     * LOG(log filtering) Tag
     */
    private static final String TAG = TpcListenerService.class.getSimpleName();

    /** 연결 실패로 인한 재연결 타이머 주기 */
    private static final int RECONNECT_TERM_TIME = 60 * 1000;

    /** 네트웍변화시 Action에서 사용할 Time(0.5초) */
    private static final int CONNECTIVITY_ACTION_TERM_TIME = 500;

    /**
     * 재접속 시도 간격
     */
    private static long mReconnectTime = 0;
    /**
     * Cap for mDirectReconnectTimes. Combined with getWaitTime, it bounds the reconnect delay at 5
     * * 2 s = 10000 ms. This field and the two static counters beside it belong to the class, so a
     * service re-created in the same process keeps the last count and delay instead of starting
     * from zero.
     */
    private static final int MAX_CONNECTIONTIME = 5;
    /**
     * 현재 재접속 시도 횟수
     */
    private static int mDirectReconnectTimes = 0;

    /**
     * keep alive 최소 시간(초)
     */
    private static final int MIN_KEEPALIVE_TIME = 60;

    /** 개발된 app context */
    protected Context mContext;

    /** 환경 설정 */
    private CorePreferences mCorePreferences;

    /** keep alive 시간(ms) */
    private long mKeepAliveTime = 0l;

    /** Handler Thread */
    private HandlerThread mHandlerThread;

    /** service handler */
    private ServiceHandler mServiceHandler;

    /** push 리스트 수신 데이터 발생시 Listener */
    private ExcutePushDataListener mListener;

    /** tpc network handler */
    private TpcNetworkHandler mTpcNetworkHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // The dedicated thread keeps ServiceHandler's work off the main thread, and its single
        // looper handles the queued start intents one at a time, in arrival order.
        mHandlerThread = new HandlerThread(TAG, Thread.MAX_PRIORITY);
        mHandlerThread.start();
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
        // Created without a Looper, so it binds to the thread running onCreate, the main thread.
        // Every TpcNetworkHandler case, and the reconnect and alarm work it triggers, runs there
        // and not on mHandlerThread.
        mTpcNetworkHandler = new TpcNetworkHandler();
        mCorePreferences = CorePreferences.getInstance(mContext);
        mListener = ExcutePushDataListener.getInstance();
        // Registers this instance so onPushData is called when push data arrives; onDestroy
        // removes the registration again.
        mListener.addListener(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /** application context */
        mContext = getApplicationContext();

        LogUtil.d(mContext, TAG, "===================== CALL onStartCommand() ==============================");

        // While isUnconditionalDisconnect is set, the intent is not queued at all, and
        // START_NOT_STICKY keeps the system from re-creating the service for it.
        if (mCorePreferences.isUnconditionalDisconnect()) {
            return START_NOT_STICKY;
        }

        // A non-null intent is handed to the worker thread. The null case skips the queue and
        // authenticates directly on the thread that called onStartCommand.
        if (intent != null) {
            /** 서비스 processing message 분석부분 */
            LogUtil.d(mContext, TAG, "onStartCommand action : " + intent.getAction());
            LogUtil.d(mContext, TAG, "onStartCommand action type : " + intent.getStringExtra(BroadcastConst.ExtraName.TYPE));

            /** 들어오는 Intent를 ServiceHandler로 전달하여 순서대로 처리 */
            Message msg = mServiceHandler.obtainMessage();
            // startId travels in arg1 so the UNREGIST branch can pass it to stopSelfResult.
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);

        } else {
            /**
             * Intent 없이 서비스가 재시작된 경우 재접속 요청
             */
            LogUtil.d(mContext, TAG, "onStartCommand() Broadcast Intent is NULL");

            /** 서버 연결(인증) 요청 */
            requestConnectAction();
        }

        // START_STICKY asks the system to re-create the service after it is killed, delivering a
        // null intent, which leads to the direct authentication above.
        return Service.START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        LogUtil.d(mContext, TAG, "===================== CALL onDestroy() ==============================");

        if (mListener != null) {
            mListener.removeListener(this);
            mListener = null;
        }

        if (mHandlerThread != null) {
            if (mHandlerThread.getLooper() != null) {
                // Looper.quit discards any start intents still queued, so they are not processed.
                mHandlerThread.getLooper().quit(); // handler thread 종료
            }
            mHandlerThread = null;
            mServiceHandler = null;
        }

        // Unless disconnected, a restart alarm is armed with the current static mReconnectTime.
        // Before any retry has happened that value is 0, so the alarm is set for the current time.
        if (!mCorePreferences.isUnconditionalDisconnect()) {
            registerRestartAlarm(mReconnectTime);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; returning null means clients can only start this service.
        return null;
    }

    /**
     * alarmTime 후 재인증(REQUEST_AUTH) 요청을 위한 알람 등록
     * 
     * @param alarmTime
     */
    private void registerRestartAlarm(long alarmTime) {

        /** alarmTime 후에 다시 깨어나게 함 */
        Intent intent = new Intent();
        // The restart alarm is a REGISTRATION broadcast of type REQUEST_AUTH, which ServiceHandler
        // maps to requestConnectAction. PendingIntent matching ignores extras, so the action, the
        // package category and request code 0 are what tie this alarm to unregisterRestartAlarm.
        intent.setAction(BroadcastConst.Action.REGISTRATION);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
        intent.addCategory(mContext.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        // We want the alarm to go off alarmTime milliseconds from now.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze. Older
        // releases use set, which from KitKat on may be delivered late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime, sender);
        }

        LogUtil.d(mContext, TAG, "registerRestartAlarm() Call");

    }

    /**
     * 재인증(REQUEST_AUTH) 요청 알람 해제
     */
    public void unregisterRestartAlarm() {

        // Cancel only matches if the intent and request code are rebuilt exactly as in
        // registerRestartAlarm.
        Intent intent = new Intent();
        intent.setAction(BroadcastConst.Action.REGISTRATION);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
        intent.addCategory(mContext.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        LogUtil.d(mContext, TAG, "unregisterRestartAlarm() Call");
    }

    /**
     * mKeepAliveTime 후 keep alive 요청을 위한 알람 등록
     */
    private void registerKeepAliveAlarm() {
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] registerKeepAliveAlarm() : Action.RECEIVE, ExtraValue.KEEP_ALIVE");

        /** mKeepAliveTime 후에 다시 깨어나게 함 */
        Intent intent = new Intent();
        // Action RECEIVE with type KEEP_ALIVE is what ServiceHandler dispatches to
        // requestKeepAliveAction. It shares request code 0 with the restart alarm but differs by
        // action, so both alarms can be armed at once.
        intent.setAction(BroadcastConst.Action.RECEIVE);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.KEEP_ALIVE);
        intent.addCategory(mContext.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        /** We want the alarm to go off mKeepAliveTime milliseconds from now. */
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // mKeepAliveTime is in milliseconds here. The auth result converts the server's
            // seconds value, so 300 becomes 300000, five minutes ahead.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mKeepAliveTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mKeepAliveTime, sender);
        }

        LogUtil.d(mContext, TAG, "registerKeepAliveAlarm() Call");
    }

    /**
     * keep alive 요청 알람 해제
     */
    public void unregisterKeepAliveAlarm() {
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] unregisterKeepAliveAlarm() : Action.RECEIVE, ExtraValue.KEEP_ALIVE");

        Intent intent = new Intent();
        intent.setAction(BroadcastConst.Action.RECEIVE);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.KEEP_ALIVE);
        intent.addCategory(mContext.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        LogUtil.d(mContext, TAG, "unregisterKeepAliveAlarm() Call");
    }

    /**
     * 네트워크 연결 후 0.5초 뒤 연결 요청을 위한 알람 등록
     */
    private void registerConnectivityActionAlarm() {

        Intent intent = new Intent();
        intent.setAction(BroadcastConst.Action.RECEIVE);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.CONNECTIVITY_ACTION_CONNECT);
        intent.addCategory(mContext.getPackageName());
        // Request code 1 matters here. This intent shares action RECEIVE with the keep-alive alarm
        // and differs only in its type extra, which PendingIntent matching ignores, so with code 0
        // both would resolve to the same PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 1, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + CONNECTIVITY_ACTION_TERM_TIME, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CONNECTIVITY_ACTION_TERM_TIME, sender);
        }

        LogUtil.d(mContext, TAG, "registerConnectivityActionAlarm() Call");
    }

    /**
     * 네트워크 연결 후 연결 요청 알람 해제
     */
    public void unregisterConnectivityActionAlarm() {

        Intent intent = new Intent();
        intent.setAction(BroadcastConst.Action.RECEIVE);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.CONNECTIVITY_ACTION_CONNECT);
        intent.addCategory(mContext.getPackageName());
        // Must use request code 1 as in registerConnectivityActionAlarm; with 0 this cancel would
        // hit the keep-alive alarm instead.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 1, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        LogUtil.d(mContext, TAG, "unregisterConnectivityActionAlarm() Call");
    }

    /**
     * 재시도 시작하기(재접속)<br/>
     * 기 생성된 connector 에 소켓 연결을 종료하고 재접속 알람 등록
     */
    private void reconnect() {
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] reconnect() : mCorePreferences.isUnconditionalDisconnect() = "
                        + mCorePreferences.isUnconditionalDisconnect());

        LogUtil.d(mContext, TAG, "reconnect() Call");

        // The shared socket is always closed, even if it is connected; only the alarm step depends
        // on the disconnect flag. Runs from the TPS_RECONNECTION case after mReconnectTime is set,
        // so the restart alarm uses the fresh delay.
        TpcTasClient tcpConnector = TpcTasClient.getInstance(mContext);
        tcpConnector.requestClose();

        // 해제 상태가 아닐 때만 재시작 알람 등록
        if (!mCorePreferences.isUnconditionalDisconnect()) {
            // Both timers are cleared first, so a keep-alive cannot fire against the closed socket
            // before the restart alarm re-authenticates.
            unregisterRestartAlarm();
            unregisterKeepAliveAlarm();

            LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                    "[TpcListenerService] reconnect() : mReconnectTime = " + mReconnectTime);

            registerRestartAlarm(mReconnectTime);
        }
    }

    /**
     * 재시도 요청하기(재접속)<br/>
     * 연결 또는 세션이 유효하지 않으면 소켓 연결을 종료하고 재접속 요청
     */
    private void requestReconnect() {

        // Called from TpcNetworkHandler's failure cases, so the posted message lands back on that
        // same handler and runs after the current case returns.
        TpcTasClient tcpConnector = TpcTasClient.getInstance(mContext);

        // A socket that is connected with a valid session is left open here. reconnect(), reached
        // through TPS_RECONNECTION, still closes it before arming the restart alarm.
        if (!tcpConnector.IsTasConnect() || !tcpConnector.isTasClientSessionAvaiable()) {
            tcpConnector.requestClose();
        }

        if (mTpcNetworkHandler != null) {
            // Posts TPS_RECONNECTION so the retry counter and wait time are updated on the
            // TpcNetworkHandler thread before reconnect() runs.
            mTpcNetworkHandler.sendEmptyMessage(HandlerConst.TPS_RECONNECTION);
        }
    }

    /**
     * ack 처리<br/>
     * response 로 수신된 ackKey(deviceMessageUuid) 값이 존재 여부에 따라 ack 요청 처리
     */
    protected void sendAck(String deviceMessageUuid) {
        // Same steps as the ACK branch of ServiceHandler, but runs on whatever thread the subclass
        // calls it from. A blank uuid sends nothing; otherwise the alarm for that uuid is
        // cancelled before the SUCCESS ack goes out.
        if (!StringUtil.isBlank(deviceMessageUuid)) {
            PushManager.getInstance(mContext).cancelAlarm(deviceMessageUuid);
            requestAckAction(deviceMessageUuid, Const.PushProtocol.SUCCESS);

        }
    }

    /***
     * 인증 수행 처리 요청<br/>
     * mas auth 인증 요청(request M00000001)
     */
    private void requestConnectAction() {
        /**
         * Use shared preference data to connect to server.
         */
        unregisterKeepAliveAlarm();

        // Reached from ServiceHandler, from the null-intent path of onStartCommand and from
        // TpcNetworkHandler, so it runs on whichever of those threads made the call.
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] requestConnectAction() : M00000001Requester");

        // Cancels the keep-alive timer before authenticating. The PPSE_M00000001_ID result re-arms
        // it with the interval the server sends back.
        M00000001Requester reqRequest = new M00000001Requester(mContext, mTpcNetworkHandler);
        // requestToServer sends nothing while offline. The keep-alive alarm is already cancelled
        // at that point, so a dropped request leaves no timer from this path until another intent
        // arrives, such as a CONNECTED network change.
        reqRequest.makeTasRequest();
        requestToServer(reqRequest);
    }

    /**
     * push 키 생성 처리 수행 요청<br/>
     * push key 생성 요청 수행(request M00000005)
     */
    private void requestPushKeyAction() {
        // Cancels the keep-alive timer like the auth request does; on success, the
        // PPSE_M00000005_ID case authenticates again, and that result re-arms it.
        unregisterKeepAliveAlarm();

        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] requestPushKeyAction() : M00000005Requester");

        M00000005Requester reqRequester = new M00000005Requester(mContext, mTpcNetworkHandler);
        reqRequester.makeTasRequest();
        requestToServer(reqRequester);
    }

    /**
     * ack 요청 생성 및 처리<br/>
     * 서버에서 push 리스트가 수신되면 client 처리 결과값을 ack 요청으로 서버에 전달
     * 
     * @param deviceMessageUuid
     *            ack 요청 키
     * @param errorCode
     *            수신결과값
     */
    private void requestAckAction(String deviceMessageUuid, int errorCode) {

        unregisterKeepAliveAlarm();

        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] requestAckAction() : M00000002Requester");

        // Passes null as the last argument, where the other requesters receive mTpcNetworkHandler.
        // The keep-alive alarm is re-armed right after sending, using the current mKeepAliveTime.
        // errorCode is SUCCESS for ACK and TIMEOUT for ACK_TIMEOUT.
        M00000002Requester reqRequester = new M00000002Requester(mContext, deviceMessageUuid, errorCode, null);
        reqRequester.makeTasRequest();
        requestToServer(reqRequester);

        registerKeepAliveAlarm();
    }

    /**
     * 연결 유지 여부를 확인하는 요청 생성 및 수행 처리<br/>
     * 서버에 keep alive 요청(request M00000000)
     */
    private void requestKeepAliveAction() {
        // The timer is not repeating. The PFAP_M00000000_ID result re-arms it only when the
        // keep-alive header succeeds; otherwise requestReconnect takes over.
        unregisterKeepAliveAlarm();

        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] requestKeepAliveAction() : M00000000Requester");

        M00000000Requester reqRequester = new M00000000Requester(mContext, mTpcNetworkHandler);
        reqRequester.makeTasRequest();
        requestToServer(reqRequester);
    }

    /**
     * GCM token 등록 요청<br/>
     * 수신된 GCM token 을 서버에 등록(request M00000004)
     * 
     * @param gcmPushKey
     */
    private void requestGCMRegistAction(String gcmPushKey) {
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TpcListenerService] requestGCMRegistAction() : M00000004Requester");

        // Unlike the other requests, this one leaves the keep-alive alarm alone. The GCM_TOKEN
        // branch has already passed the token to onGcmToken before this runs.
        M00000004Requester requester = new M00000004Requester(mContext, gcmPushKey, mTpcNetworkHandler);
        requester.makeTasRequest();
        requestToServer(requester);
    }

    /**
     * 재접속 시도시 대기 시간 조정<br/>
     * 재접속 요청시 대기 시간 timer 설정
     * 
     * @param retryCount
     *            재시도 횟수
     * @return timer time
     */
    public static long getWaitTime(int retryCount) {
        // Linear backoff of two seconds per retry, computed in long. Retry 1 gives 2000 ms, 3
        // gives 6000 ms, the cap of 5 gives 10000 ms, and 0 gives 0.
        long waitTime = (retryCount * 2L) * 1000L;

        return waitTime;
    }

    /**
     * 서버에 service 요청 수행
     * 
     * @param requester
     *            요청정보
     */
    private void requestToServer(BaseTasRequester requester) {
        // When offline, the request is dropped here and nothing is posted to TpcNetworkHandler, so
        // no failure case or retry follows from this call.
        if (!NetworkStateUtil.isOnline(mContext)) {
            return;
        }

        TpcTasClient tpcTcpConnecter = TpcTasClient.getInstance(mContext);
        tpcTcpConnecter.sendRequest(requester);
    }

    /**
     * push key(대표 & gcm) 설정
     */
    private void setPushKey() {

        // Called only from a successful auth result, on TpcNetworkHandler's thread. The stored
        // push key reaches onTcpPushKey before any GCM work.
        String pushKey = mCorePreferences.loadPushKey();
        /** TPC 연결 시 push key 값을 application 에 전달 */
        onTcpPushKey(pushKey);

        // With GCM enabled, an existing registration id is unregistered and then registered again
        // with the stored sender id, so each successful auth re-registers. A blank id is simply
        // registered.
        if (mCorePreferences.isGCM()) {
            GCMRegistrar.checkDevice(mContext);
            GCMRegistrar.checkManifest(mContext);

            String gcmRegisterPushKey = GCMRegistrar.getRegistrationId(mContext);
            if (StringUtil.isBlank(gcmRegisterPushKey)) {
                GCMRegistrar.register(mContext, mCorePreferences.loadSenderId());
            } else {
                GCMRegistrar.unregister(mContext);
                GCMRegistrar.register(mContext, mCorePreferences.loadSenderId());
            }
        }
    }

    /**
     * push list 수신 발생 처리 수행
     * 
     * @param intent
     *            수신 결과에 대한 send message
     */
    @Override
    public void onPushData(Intent intent) {
        // Forwards straight to the subclass's onMessage, on the thread ExcutePushDataListener
        // calls from, without going through ServiceHandler.
        onMessage(intent);
    }

    /**
     * GCM 인 경우 대표 token 설정<br/>
     * 
     * @param token
     *            대표 token
     */
    protected abstract void onGcmToken(String token);

    /**
     * push 대표 token 설정<br/>
     * 
     * @param pushKey
     *            push 대표 token
     */
    protected abstract void onTcpPushKey(String pushKey);

    /**
     * push 수신 정상발생 처리방법에 대해서 정의<br/>
     * 
     * @param intent
     *            발생된 push 데이터
     */
    protected abstract void onMessage(Intent intent);

    /**
     * push 수신 비정상발생 처리방법에 대해서 정의<br/>
     * 
     * @param statusCode
     *            발생된 오류 코드
     * @param detailMessage
     *            발생된 오류 메세지
     * @param intent
     *            오류가 발생한 intent (없으면 null)
     */
    protected abstract void onError(int statusCode, String detailMessage, Intent intent);

    /**
     * 서비스로 들어온 Intent 를 처리하는 Handler<br/>
     * deque 정책으로 FIFO 형태로 데이터 처리
     */
    private final class ServiceHandler extends Handler {

        /**
         * HandlerThread looper 에 연결된 Handler
         */
        public ServiceHandler(Looper looper) {
            // Bound in onCreate to mHandlerThread's looper, so this handler's messages run
            // sequentially on that thread.
            super(looper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {

            // msg.obj is the Intent placed there by onStartCommand, the only sender to this
            // handler; arg1 is its startId.
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();

            // The finally block runs completeWakefulIntent on every path, including the early
            // return after a missing-field error and any exception.
            try {
                LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                        "[TpcListenerService] ServiceHandler() : action = " + action);

                // On device unlock, the four connection settings must all be present, with a port
                // above zero. A connect then follows only if the socket is not already connected.
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    if (StringUtil.isBlank(mCorePreferences.loadIp()) || mCorePreferences.loadPort() <= 0
                            || StringUtil.isBlank(mCorePreferences.loadServiceId())
                            || StringUtil.isBlank(mCorePreferences.loadAuthKey())) {
                        // authKey 값은 노출하지 않고 존재 여부만 표시
                        String errorMsg =
                                "Missing Required Field: ip: " + StringUtil.nullToBlank(mCorePreferences.loadIp())
                                        + ", port: " + mCorePreferences.loadPort() + ", serviceId: "
                                        + StringUtil.nullToBlank(mCorePreferences.loadServiceId()) + ", authKey: "
                                        + (StringUtil.isBlank(mCorePreferences.loadAuthKey()) ? "" : "****");
                        LogUtil.d(
                                mContext,
                                Const.PARTIAL_SAVE_LOG_TAG,
                                "[TpcListenerService] ServiceHandler() : Action.REGISTRATION, errorMsg = " + errorMsg);

                        // No alarm or retry is scheduled on this path, so nothing connects until
                        // the settings are filled in and another intent arrives.
                        onError(BroadcastConst.ErrorExtra.Value.INIT_MISSING_REQUIRED_FIELD, errorMsg, intent);

                        return;
                    }

                    // 해제 상태가 아닐때만 진행
                    if (!mCorePreferences.isUnconditionalDisconnect()) {
                        // mas 연결 처리
                        TpcTasClient tcpConnector = TpcTasClient.getInstance(mContext);
                        if (!tcpConnector.IsTasConnect()) {
                            requestConnectAction();
                        }
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                    // If the NetworkInfo extra is missing, the change is ignored.
                    @SuppressWarnings("deprecation")
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (info != null) {
                        /**
                         * CONNECTED CONNECTING DISCONNECTED DISCONNECTING
                         * SUSPENDED UNKNOWN
                         */
                        NetworkInfo.State state = info.getState();

                        /**
                         * 연결 상태 변경 이유
                         */
                        String reason = info.getReason();

                        /**
                         * 연결되고 있는 네트워크의 subtype 이름
                         */
                        String apnName = info.getSubtypeName();

                        /**
                         * 연결되고 있는 네트워크의 종류
                         */
                        String apnTypeList = info.getTypeName();

                        LogUtil.d(mContext, TAG, "connectionStateChanged() Action: " + action + ", state: " + state
                                + ", reason: " + reason + ", apnName: " + apnName + ", apnTypeList: " + apnTypeList);

                        // Only CONNECTED acts. DISCONNECTED and every other state leave the socket
                        // and alarms untouched here.
                        switch (state) {
                            case CONNECTED: {
                                // 해제 상태가 아닐때만 진행
                                if (!mCorePreferences.isUnconditionalDisconnect()) {
                                    // Cancelling and re-arming pushes the connect 500 ms out on
                                    // each CONNECTED event, so a burst of events inside that
                                    // window ends in a single CONNECTIVITY_ACTION_CONNECT.
                                    unregisterConnectivityActionAlarm();
                                    registerConnectivityActionAlarm();
                                }

                                break;
                            }

                            case DISCONNECTED:
                            default: {
                                break;
                            }
                        }
                    }

                } else if (BroadcastConst.Action.REGISTRATION.equals(action)) {

                    String type = intent.getStringExtra(BroadcastConst.ExtraName.TYPE);
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] ServiceHandler() : Action.REGISTRATION, type = " + type);

                    // REQUEST_AUTH is also the type carried by the restart alarm that reconnect
                    // and onDestroy arm.
                    if (BroadcastConst.ExtraValue.REQUEST_AUTH.equals(type)) {
                        requestConnectAction();
                    } else if (BroadcastConst.ExtraValue.REQUEST_PUSHKEY.equals(type)) {
                        requestPushKeyAction();
                    } else if (BroadcastConst.ExtraValue.UNREGIST.equals(type)) {
                        // Clears both server timers before stopping. stopSelfResult stops the
                        // service only if msg.arg1 is the newest startId, and onDestroy then
                        // re-arms the restart alarm unless isUnconditionalDisconnect is set.
                        unregisterRestartAlarm();
                        unregisterKeepAliveAlarm();
                        stopSelfResult(msg.arg1);

                    } else if (BroadcastConst.ExtraValue.GCM_TOKEN.equals(type)) {
                        // A blank or missing token is ignored; otherwise the subclass gets it
                        // first, then it is sent to the server.
                        String token = intent.getStringExtra(BroadcastConst.ExtraName.GCM_TOKEN_KEY);
                        if (!StringUtil.isBlank(token)) {
                            onGcmToken(token);
                            requestGCMRegistAction(token);
                        }

                    } else if (BroadcastConst.ExtraValue.TYPE_ERROR.equals(type)) {
                        // A missing status code reads as 0; onError here receives the intent,
                        // unlike the calls from TpcNetworkHandler, which pass null.
                        int statusCode = intent.getIntExtra(BroadcastConst.ErrorExtra.Name.STATUS_CODE, 0);
                        String errorMsg = intent.getStringExtra(BroadcastConst.ErrorExtra.Name.MESSAGE);
                        onError(statusCode, errorMsg, intent);

                    } else if (BroadcastConst.ExtraValue.REQUEST_CONNECT_GCM.equals(type)) {

                        // Only an already-connected socket is re-authenticated; otherwise it is
                        // disconnected and this branch starts no connect.
                        TpcTasClient tcpConnector = TpcTasClient.getInstance(mContext);
                        if (tcpConnector.IsTasConnect()) {
                            requestConnectAction();
                        } else {
                            tcpConnector.disconnect();
                        }

                    }

                } else if (BroadcastConst.Action.RECEIVE.equals(action)) {
                    String type = intent.getStringExtra(BroadcastConst.ExtraName.TYPE);
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] ServiceHandler() : Action.RECEIVE, type = " + type);

                    if (BroadcastConst.ExtraValue.KEEP_ALIVE.equals(type)) {
                        requestKeepAliveAction();

                    } else if (BroadcastConst.ExtraValue.ACK.equals(type)) {
                        // ACK and ACK_TIMEOUT run the same steps and differ only in the result
                        // code sent; a blank uuid sends nothing.
                        String deviceMessageUuid = intent.getStringExtra(Const.PushProtocol.DEVICE_MESSAGE_UUID);

                        if (!StringUtil.isBlank(deviceMessageUuid)) {
                            PushManager.getInstance(mContext).cancelAlarm(deviceMessageUuid);
                            requestAckAction(deviceMessageUuid, Const.PushProtocol.SUCCESS);
                        }

                    } else if (BroadcastConst.ExtraValue.ACK_TIMEOUT.equals(type)) {
                        String deviceMessageUuid = intent.getStringExtra(Const.PushProtocol.DEVICE_MESSAGE_UUID);

                        if (!StringUtil.isBlank(deviceMessageUuid)) {
                            PushManager.getInstance(mContext).cancelAlarm(deviceMessageUuid);
                            requestAckAction(deviceMessageUuid, Const.PushProtocol.TIMEOUT);
                        }

                    } else if (BroadcastConst.ExtraValue.CONNECTIVITY_ACTION_CONNECT.equals(type)) {
                        // Type armed by registerConnectivityActionAlarm; its alarm is cleared
                        // before authenticating.
                        unregisterConnectivityActionAlarm();
                        requestConnectAction();

                    }
                }
            } finally {
                PushReceiver.completeWakefulIntent(intent);
            }
        }
    }

    /**
     * Handler receiving the results of TPC server requests and deciding the next action
     */
    public class TpcNetworkHandler extends Handler {
        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            // Every failure path goes through requestReconnect, which posts TPS_RECONNECTION back
            // to this handler. RESULT_SUCCESS and each requester result reset
            // mDirectReconnectTimes to 0, even a failed result.
            switch (msg.what) {
                case PMASResultCode.NETWORK_NOT_AVAILABLE:
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : NETWORK_NOT_AVAILABLE");
                    requestReconnect();
                    break;

                case PMASResultCode.RESULT_CONNECTION_FAIL:
                case HandlerConst.CLEAR_SOCKET:
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : RESULT_CONNECTION_FAIL., CLEAR_SOCKET");
                    requestReconnect();
                    break;

                case HandlerConst.TPS_RECONNECTION:
                    // Trace: consecutive failures give counts 1, 2, 3, 4 and delays of 2000, 4000,
                    // 6000 and 8000 ms. The fifth and later are held at 5, giving 10000 ms. Any
                    // result case in between resets the count to 0.
                    mDirectReconnectTimes++;
                    LogUtil.e(mContext, TAG, "mDirectReconnectTimes => " + mDirectReconnectTimes);

                    if (mDirectReconnectTimes < MAX_CONNECTIONTIME) {
                        mReconnectTime = getWaitTime(mDirectReconnectTimes);
                    } else {
                        // Pinning the counter at the cap keeps it from growing without bound
                        // during a long outage.
                        mDirectReconnectTimes = MAX_CONNECTIONTIME;
                        mReconnectTime = getWaitTime(mDirectReconnectTimes);
                    }
                    
                    LogUtil.d(mContext, TAG, "RetryCount : " + mDirectReconnectTimes);
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : TPS_RECONNECTION" + ", mDirectReconnectTimes = "
                                    + mDirectReconnectTimes + ", ReconnectionTime : " + mReconnectTime);
                    /**
                     * 연결 종료 후 재접속 알람 등록
                     */
                    reconnect();
                    LogUtil.d(mContext, TAG, "ReconnectionTime : " + mReconnectTime);
                    break;

                case PMASResultCode.RESULT_SUCCESS:
                    // Restarts the keep-alive timer with the current interval, falling back to
                    // Const.Settings.KEEP_ALIVE_TIME while it has not been set yet.
                    mDirectReconnectTimes = 0;
                    unregisterKeepAliveAlarm();

                    if (mKeepAliveTime < MIN_KEEPALIVE_TIME) {
                        mKeepAliveTime = Const.Settings.KEEP_ALIVE_TIME;
                    }
                    registerKeepAliveAlarm();

                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : PMASResultCode.RESULT_SUCCESS, keepAliveTime = "
                                    + mKeepAliveTime);

                    LogUtil.d(mContext, TAG, "keepAliveTime = " + mKeepAliveTime);

                    break;

                case ProtocolHandlerConst.PPSE_M00000001_ID: {
                    // A message with this id but another obj type is only logged, and no retry is
                    // scheduled; the two requester cases below behave the same way.
                    if (!(msg.obj instanceof M00000001Requester)) {
                        LogUtil.e(mContext, TAG, "....Auth check requester is error!!!");
                        break;
                    }

                    // The count is reset on any auth reply, so a failure that follows starts again
                    // from the 2000 ms delay.
                    mDirectReconnectTimes = 0;
                    M00000001Requester req = (M00000001Requester) msg.obj;

                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : M00000001Requester, req.getStatus() = "
                                    + req.getStatus());

                    if (req.isSuccess()) {
                        try {
                            // The restart alarm is cleared first. If anything later in this block
                            // throws, the catch calls requestReconnect, which arms the alarm
                            // again.
                            unregisterRestartAlarm();

                            setPushKey();
                            TasResponse response = req.getResponse();
                            // The server sends the interval in seconds. Under 60 the default is
                            // used; otherwise it is scaled to ms, so 300 becomes 300000. If
                            // getValue returns null, unboxing into the long field throws and the
                            // catch reconnects.
                            mKeepAliveTime = response.getBody().getValue(Const.PushProtocol.KEEP_ALIVE_INTERVAL, Integer.class);
                            LogUtil.d(mContext, TAG, "Authentication OK! : keepAliveTime = " + mKeepAliveTime);

                            if (mKeepAliveTime < MIN_KEEPALIVE_TIME) {
                                mKeepAliveTime = Const.Settings.KEEP_ALIVE_TIME;
                            } else {
                                mKeepAliveTime *= 1000;
                            }

                            registerKeepAliveAlarm();
                            LogUtil.d(mContext, TAG, "keepAliveTime = " + mKeepAliveTime);

                            // Push data in the auth response reaches PushManager only after the
                            // keep-alive alarm is armed.
                            PushManager.getInstance(mContext).pushList(response);

                        } catch (Exception e) {
                            LogUtil.e(mContext, TAG, e.getMessage(), e);
                            requestReconnect();
                        }
                    } else {
                        // TPS_PUSHKEY_INVALID clears both timers and asks for a push key.
                        // PPSE_M00000005_ID then authenticates again.
                        if (req.getStatus() == HandlerConst.TPS_PUSHKEY_INVALID) {
                            unregisterRestartAlarm();
                            unregisterKeepAliveAlarm();
                            requestPushKeyAction();

                        } else if (req.getStatus() == HandlerConst.TPS_SERVER_RESTART) {
                            // SERVER_RESTART reconnects without calling onError. Every other
                            // failed status is reported first and then reconnects.
                            requestReconnect();
                        } else {
                            onError(req.getStatus(), "Auth check requester is error", null);
                            requestReconnect();
                        }
                    }

                    break;
                }

                case ProtocolHandlerConst.PFAP_M00000000_ID:
                    if (!(msg.obj instanceof M00000000Requester)) {
                        LogUtil.e(mContext, TAG, "....KeepAlive requester is error!!!");
                        break;
                    }

                    // The count resets before the header check, so a failed keep-alive reaches
                    // requestReconnect with count 1 and a 2000 ms delay.
                    mDirectReconnectTimes = 0;
                    M00000000Requester req = (M00000000Requester) msg.obj;
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : M00000000Requester, req.isHeaderSuccess() = "
                                    + req.isHeaderSuccess());

                    if (!req.isHeaderSuccess()) {
                        onError(req.getStatus(), "KeepAlive requester is error", null);
                        requestReconnect();
                    } else {
                        // Same fallback as RESULT_SUCCESS. mKeepAliveTime is already in ms, so only unset
                        // or tiny values are replaced.
                        if (mKeepAliveTime < MIN_KEEPALIVE_TIME) {
                            mKeepAliveTime = Const.Settings.KEEP_ALIVE_TIME;
                        }
                        registerKeepAliveAlarm();

                        LogUtil.d(mContext, TAG, "keepAliveTime = " + mKeepAliveTime);
                        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                                "[TpcListenerService] TpcNetworkHandler : M00000000Requester, mKeepAliveTime = "
                                        + mKeepAliveTime);
                    }

                    break;

                case ProtocolHandlerConst.PPSE_M00000005_ID:
                    if (!(msg.obj instanceof M00000005Requester)) {
                        LogUtil.e(mContext, TAG, "....push key requester is error!!!");
                        break;
                    }

                    mDirectReconnectTimes = 0;
                    M00000005Requester req2 = (M00000005Requester) msg.obj;
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : M00000005Requester, req.getStatus() = "
                                    + req2.getStatus());

                    if (req2.isSuccess()) {
                        // A new push key is followed by a fresh auth, whose result re-arms the
                        // keep-alive alarm.
                        requestConnectAction();
                    } else {
                        // On TPS_PUSHKEY_INVALID, this case clears both timers and goes straight
                        // to authentication instead of asking for another key.
                        if (req2.getStatus() == HandlerConst.TPS_PUSHKEY_INVALID) {
                            unregisterRestartAlarm();
                            unregisterKeepAliveAlarm();
                            requestConnectAction();

                        } else if (req2.getStatus() == HandlerConst.TPS_SERVER_RESTART) {
                            requestReconnect();
                        } else {
                            onError(req2.getStatus(), "push key requester is error", null);
                            requestReconnect();
                        }
                    }

                    break;

                // Transport, session and auth failures are only logged and retried with backoff;
                // none of them is passed to onError.
                case PMASResultCode.REQUEST_FAIL_UNKOWN_HOST:
                case PMASResultCode.REQUEST_FAIL_NETWORK_ERROR:
                case PMASResultCode.REQUEST_FAIL_SSL_SOCKET_ERROR:
                case PMASResultCode.REQUEST_FAIL_ON_SESSION_CLOSED:
                case PMASResultCode.RESULT_SERVER_CONNECTION_TEST_FAIL:
                case HandlerConst.SESSION_CLOSED:
                case HandlerConst.EXCEPTION_SOCKET:
                case PMASResultCode.RESULT_FAIL_NO_AUTH:
                case PMASResultCode.RESULT_FAIL_DIFERRENT_AUTH:
                    LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                            "[TpcListenerService] TpcNetworkHandler : ETC. what = " + msg.what);
                    LogUtil.e(mContext, TAG, "Request, Result failure => " + msg.what);

                    requestReconnect();

                    break;

                // Unknown codes are ignored, leaving any armed alarms in place.
                default:
                    break;
            }
        }
    }
}
