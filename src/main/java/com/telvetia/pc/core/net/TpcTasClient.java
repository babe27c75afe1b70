package com.telvetia.pc.core.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.client.message.TasMessage;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.BroadcastConst;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.constants.HandlerConst;
import com.telvetia.pc.core.constants.PMASResultCode;
import com.telvetia.pc.core.manager.PushManager;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.protocol.BaseTasRequester;
import com.telvetia.pc.core.protocol.pfap.M00000002Requester;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.configuration.ConfigurationException;

/**
 *  TPC TAS CLIENT class
 */
public class TpcTasClient {

	/**
	 * Tag for ordinary log lines; the per-step trace lines use Const.PARTIAL_SAVE_LOG_TAG
	 * instead.
	 */
	private final static String TAG = TpcTasClient.class.getSimpleName();

	private static TimerTaskForTasDisconnect timerTaskForTasDisconnect;

	private TasManager mTasManager;

	/**
	 * One Timer thread shared by every instance runs the response-timeout tasks.
	 */
	private static Timer timer = new Timer(); 

	/**
	 * Delay in milliseconds: 10 * 1000 = 10000 ms between sending a request and forcing a
	 * disconnect if replies are still pending.
	 */
	private static final int TAS_TIMEOUT_FOR_CONNECTION = 10 * 1000; // 10초

	private static Context mContext = null;

	private NetworkHandler mNetworkHandler;

	private HandlerThread mNetworkThread;

	private InputStream mProtocolConfig = null;

	private InputStream mCertFile = null;

	private CorePreferences mPreferences;

	private boolean mIsTasConnect = false;

	private ArrayList<BaseTasRequester> mSendMessageList = new ArrayList<BaseTasRequester>();

	/**
	 * Reads mContext, so getInstance must set it before the holder class is first touched.
	 */
	private TpcTasClient() {
		mPreferences = CorePreferences.getInstance(mContext);
		startup();
	}

	/**
	 * TpcTasClient 의 생성을 위해 해당 함수를 호출한다.
	 * @return TpcTasClient 의  instance
	 */
	public static TpcTasClient getInstance(Context context) {
		// Assigned before the holder is touched so the constructor sees it on the first call;
		// later calls only replace the static context, not the preferences instance.
		mContext = context;
		return SingletonHolder.INSTANCE;
	}

	/**
	 *  TpcTasClient 라이브러리 초기설정에 사용되는 설정 저장 함수
	 * @param ip			TAS_IP(ex : "203.0.113.11")
	 * @param port			TAS_PORT(ex : 5501)
	 * @param serviceId		SERVICE_ID(ex : "TPC")
	 * @param authKey		AUTH_KEY(ex : "YOUR_AUTH_KEY")
	 */
	public void init(String ip, int port, String serviceId, String authKey) {
		
		// Leaves any previously stored protocol file name, TLS and handshake settings unchanged.
		mPreferences.saveIp(ip);
		mPreferences.savePort(port);
		mPreferences.saveServiceId(serviceId);
		mPreferences.saveAuthKey(authKey);
	}
	
	/**
	 *  TpcTasClient 라이브러리 초기설정에 사용되는 설정 저장 함수
	 * @param ip				TAS_IP(ex : "203.0.113.11")
	 * @param port				TAS_PORT(ex : 5501)
	 * @param protocolFileName	device-protocol.xml asset 에 저장된 파일명
	 * @param serviceId			SERVICE_ID(ex : "TPC")
	 * @param authKey			AUTH_KEY(ex : "YOUR_AUTH_KEY")
	 */
	public void init(String ip, int port, String protocolFileName,
			String serviceId, String authKey) {
		mPreferences.saveIp(ip);
		mPreferences.savePort(port);
		mPreferences.saveProtocolFileName(protocolFileName);
		mPreferences.saveServiceId(serviceId);
		mPreferences.saveAuthKey(authKey);
	}

	/**
	 *  TpcTasClient 라이브러리 초기설정에 사용되는 설정 저장 함수
	 * @param ip				TAS_IP(ex : "203.0.113.11")
	 * @param port				TAS_PORT(ex : 5501)
	 * @param protocolFileName	device-protocol.xml asset 에 저장된 파일명
	 * @param isUseTLS			TLS 사용여부
	 * @param isUseHandShake	Handshake 여부 : true 설정시 접속 후 handshaking 스펙을 사용한다.  
	 * @param bksFileName		bks file name in asset folder
	 * @param serviceId			SERVICE_ID(ex : "TPC")
	 * @param authKey			AUTH_KEY(ex : "YOUR_AUTH_KEY")
	 */
	public void init(String ip, int port, String protocolFileName,
			boolean isUseTLS, boolean isUseHandShake, String bksFileName, String serviceId, String authKey) {
		mPreferences.saveIp(ip);
		mPreferences.savePort(port);
		mPreferences.saveProtocolFileName(protocolFileName);
		mPreferences.saveServiceId(serviceId);
		mPreferences.saveAuthKey(authKey);
		mPreferences.saveIsTLS(isUseTLS);
		mPreferences.saveIsHandshake(isUseHandShake);
		mPreferences.saveTLSFileName(bksFileName);
	}
	
	/**
	 * 라이브러리의  log 출력 제어 설정함수
	 * @param isLog			log 출력 여부
	 * @param isFileLog		파일로 log 저장 여부(sdcard 사용시 권한을 설정해야 함)
	 */
	public void setDebugMode(boolean isLog, boolean isFileLog) {
		mPreferences.saveIsPrintLog(isLog);
		mPreferences.saveIsSaveFileLog(isFileLog);
	}

	/**
	 * 부분적으로 File로 Log를 남길때 :  파일 로그 남기기 on/off 설정
	 * 
	 * @param isPartialFileLog
	 * 		TRUE  : 파일로그 on (the general file log is turned on too)
	 * 		FALSE : partial mode off; the general file log stays as setDebugMode set it
	 */
	public void setDebugModePartialSave(boolean isPartialFileLog) {
		if (isPartialFileLog)
			mPreferences.saveIsSaveFileLog(true);
		mPreferences.saveIsPartialSaveFileLog(isPartialFileLog);
	}
	
	
	/**
	 * 고유 ID 등록 함수
	 * @param uuid		사용자 인증에 사용된 고유 ID 설정(기기 고유 ID)
	 */
	public void setUuid(String uuid) {
		mPreferences.saveUuid(uuid);
	}			

	/**
	 * GCM 사용에 대한 설정 함수
	 * @param isUseGCM		GCM 사용 여부
	 * @param senderId		GCM 사용시 구글에서 발급 받은 sender ID
	 */
	public void setGCM(boolean isUseGCM, String senderId) {
		// A blank sender ID disables GCM even when isUseGCM is true, and the stored sender ID is
		// reset to "".
		if (isUseGCM && !StringUtil.isBlank(senderId)) {
			mPreferences.saveIsGCM(true);
			mPreferences.saveSenderId(senderId);
		} else {
			mPreferences.saveIsGCM(false);
			mPreferences.saveSenderId("");
		}
	}

	public void requestClose() {
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] requestClose()");
		if (mNetworkHandler != null) {
			// Drops any close request still queued so repeated calls leave a single CLEAR_SOCKET
			// pending.
			mNetworkHandler.removeMessages(HandlerConst.CLEAR_SOCKET);
			Message msg = mNetworkHandler.obtainMessage(HandlerConst.CLEAR_SOCKET);
			mNetworkHandler.sendMessage(msg);
		}

	}

	public boolean IsTasConnect(){
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] IsTasConnect() : mIsTasConnect = " + mIsTasConnect);
		
		return mIsTasConnect;
	}

	/**
	 * 접속 종료 함수. 외부 사용 금지.
	 */
	public void disconnect() {
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] disconnect()");
		
		// Clearing mTasManager makes the next SEND_REQUEST load the streams and build a new
		// manager from them.
		if (mTasManager != null) {
			LogUtil.d(mContext, TAG, "disconnect Tassocket!");	
			try {
				if (mTasManager != null)
					mTasManager.disconnect();
			} catch (Exception e) {
				LogUtil.e(mContext, TAG, e.getMessage(), e);
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] disconnect() mTasManager : "+e.getMessage());
			}
			mTasManager = null;
		}

		if (mProtocolConfig != null) {
			try {
				mProtocolConfig.close();
			} catch (Exception e) {
				LogUtil.e(mContext, TAG, e.getMessage(), e);
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] disconnect() mProtocolConfig : "+e.getMessage());
			}
			mProtocolConfig = null;	
		}
		
		if (mCertFile != null) {
			try {
				mCertFile.close();
			} catch (Exception e) {
				LogUtil.e(mContext, TAG, e.getMessage(), e);
			}
			mCertFile = null;	
		}
		
		// Pending requesters are not touched here; callers that need them failed do it before
		// calling this.
		mIsTasConnect = false;
	}


	/**
	 * 내부 사용 접속 함수.
	 * @return TAS 서버로의 접속 성공 여부
	 */
	private boolean connect() throws Exception{
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] connect()");
		LogUtil.d(mContext, TAG, "connect TpcTasClient");	
		return mTasManager.connect();
	}

	/**
	 * 라이브러리 사용 시작(초기화) : 동일한 라이브러리 내에서 메시지 및 이벤트 처리를 위한
	 * 핸들러 관리 스레드 생성
	 * 외부에서 사용 금지.
	 */
	private void startup() {
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] startup()");
		
		mNetworkThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_DEFAULT);
		mNetworkThread.start();
		// The handler runs on its own thread, so send, receive and disconnect work is serialized
		// there.
		mNetworkHandler = new NetworkHandler(mNetworkThread.getLooper());
	}

	private void quit() {
		if (null != mNetworkThread) {
			if (mNetworkHandler.getLooper() != null) {
				mNetworkHandler.getLooper().quit();
			}

			if (null != timerTaskForTasDisconnect) {
				timerTaskForTasDisconnect.cancel();
				timerTaskForTasDisconnect = null;
			}

			mNetworkHandler = null;
			mNetworkThread = null;
		}
	}


	/**
	 * assets 폴더에 저장된 xml load하기
	 * 
	 * @return InputStarem : xml inputStrem
	 */
	private InputStream loadProtocolXML() {
		AssetManager asset = mContext.getResources().getAssets();
		InputStream in = null;
		try {				
			in = asset.open(mPreferences.loadProtocolFileName());
		} catch (IOException e) {
			LogUtil.e(mContext, TAG, e.getMessage(), e);
			LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] loadProtocolXML() : "+e.getMessage());
		}
		// Null when the asset cannot be opened; the error is only logged.
		return in;
	}

	private InputStream loadBKS() {
		AssetManager asset = mContext.getResources().getAssets();
		InputStream in = null;
		// Without TLS no keystore is opened and null is returned.
		if(mPreferences.isTLS()) {
			try {
				in = asset.open(mPreferences.loadTLSFileName());
			} catch (IOException e) {
				LogUtil.e(mContext, TAG, e.getMessage(), e);
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] loadBKS() : " + e.getMessage());
			}
		}
		return in;
	}
	
	private TasManager getTasManager() throws IOException,
	ConfigurationException {
		TasManager tasManager = null;
		// If TLS is set but the keystore could not be opened, the non-TLS constructor is used.
		if(mPreferences.isTLS() && mCertFile != null)
			tasManager = new TasManager(mContext, mProtocolConfig, mCertFile, mNetworkHandler);
		else
			tasManager = new TasManager(mContext, mProtocolConfig, mNetworkHandler);
		
		LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] getTasManager() : tasManager = "+tasManager);
		
		return tasManager;
	}

	/**
	 * TAS Client가 연결되었는지 상태를 알려주는 함수
	 * @return boolean		연결 여부
	 */
	public boolean isTasClientSessionAvaiable() {
		if (mTasManager != null) {
			LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] isTasClientSessionAvaiable() : tasManager = "+ mTasManager.isTasClientSessionAvaiable());
			return mTasManager.isTasClientSessionAvaiable();
		} else {
			LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] isTasClientSessionAvaiable() : tasManager = "+ mTasManager);
			return false;
		}

	}

	/**
	 * 외부 사용 함수 :  Request packet 송신 함수
	 * @param request	SDK Request Packet
	 */
	public void sendRequest(BaseTasRequester request) {
		// Restarts the handler thread if it was never started or has died.
		if (mNetworkThread == null || mNetworkThread.isAlive() == false) {
			startup();
		}

		if (mNetworkHandler == null) {
			mNetworkHandler = new NetworkHandler(mNetworkThread.getLooper());
		}
		Message msg = mNetworkHandler.obtainMessage(HandlerConst.SEND_REQUEST, request);
		mNetworkHandler.sendMessage(msg);
	}
	
	

	private final class NetworkHandler extends Handler {
		public NetworkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			
			switch (what) {
			// Request 송신
			case HandlerConst.SEND_REQUEST: {
				LogUtil.i(mContext, TAG, "start sequence request to server...");
				BaseTasRequester requester = (BaseTasRequester) msg.obj;

				if (requester == null) {
					LogUtil.e(mContext, TAG, "SEND_REQUEST failure: requester is NULL");
					break;
				}

				try {
					// Streams are loaded here, on this thread, only when a new TasManager consumes
					// them, so a close queued before this request can't close them first.
					if (mTasManager == null) {
						mProtocolConfig = loadProtocolXML();
						mCertFile = loadBKS();
						mTasManager = getTasManager();
					}

					// An existing connection is reused only while its session is still available;
					// otherwise the request fails rather than reconnecting.
					if (mTasManager.isConnected()) {
						if (!mTasManager.isTasClientSessionAvaiable())
							throw new Exception("SEND_REQUEST failure: isTasClientSessionAvaiable - false");
					} else {
						boolean isNewSocket = connect();
						if (!isNewSocket)
							throw new Exception("SEND_REQUEST failure: isNewSocket - false");
					}

					// Set only once a connection or session has been confirmed.
					mIsTasConnect = true;

					mTasManager.send(requester.getRequest());

					TasRequest tasReq = requester.getRequest();
					String sendAppId = tasReq.getPlatformHeader().getValue("APPLICATION_ID", String.class);
					String sendMsgId = tasReq.getPlatformHeader().getValue("MESSAGE_ID", String.class);
					// This request is sent without a timeout and is not tracked, so any reply to
					// it is not matched to a requester.
					if(BaseTasRequester.APPLICATION_ID_PFAP.equals(sendAppId) && M00000002Requester.MESSAGE_ID.equals(sendMsgId)) {
						break;
					}

					// 10초 후 실행되는 타이머 태스크 생성
					if(timerTaskForTasDisconnect != null) {
						// Only one timeout is pending at a time; each tracked request restarts the
						// 10000 ms window.
						timerTaskForTasDisconnect.cancel();
						timerTaskForTasDisconnect = null;
					}

					timerTaskForTasDisconnect = new TimerTaskForTasDisconnect();
					timer.schedule(timerTaskForTasDisconnect, TAS_TIMEOUT_FOR_CONNECTION);

					LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] SEND_REQUEST : "
							+ "APPLICATION_ID = "+sendAppId
							+ ", MESSAGE_ID = " +sendMsgId);
					// Tracked only after a successful send; on any exception above the requester
					// gets -9999 and is never added.
					mSendMessageList.add(requester);
				} catch (Exception e) {
					LogUtil.e(mContext, TAG, e.getMessage(), e);
					LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] HandlerConst.SEND_REQUEST : "+e.getMessage());

					requester.sendFailResult(PMASResultCode.NETWORK_NOT_AVAILABLE);
				}					
				break;
			}
			case HandlerConst.SENT_REQUEST : {
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] SENT_REQUEST");
				LogUtil.i(mContext, TAG, "sent request to server...");
				break;
			} // SENT_REQUEST
			case HandlerConst.SEND_REQUEST_SIZE : {
				PlatformHeader platformHeader = (PlatformHeader) msg.obj;
				int arg1 = msg.arg1;
				if(platformHeader == null) {
					LogUtil.e(mContext, TAG, "SEND_REQUEST_SIZE failure: platformHeader is NULL");
					break;
				}

				String sentApplicationId = platformHeader.getValue("APPLICATION_ID", String.class);
				String sentMessageId = platformHeader.getValue("MESSAGE_ID", String.class);

				// Requests are matched by APPLICATION_ID plus MESSAGE_ID; with duplicates the
				// earliest sent one receives the progress.
				for(BaseTasRequester req : mSendMessageList) {
					TasRequest tasReq = req.getRequest();
					String listApplicationId = tasReq.getPlatformHeader().getValue("APPLICATION_ID", String.class);
					String listMessageId = tasReq.getPlatformHeader().getValue("MESSAGE_ID", String.class);

					if(TextUtils.equals(listApplicationId, sentApplicationId) && TextUtils.equals(listMessageId, sentMessageId)) {
						req.sendProgressResult(what, arg1);
						break;
					}
				}
				break;
			}

			// Response 수신
			case HandlerConst.RECEIVED_RESPONSE:
				TasMessage message = (TasMessage) msg.obj;
				TasResponse response = message.getTasResponse();

				String recvAppId = response.getPlatformHeader().getValue("APPLICATION_ID", String.class);
				String recvMsgId = response.getPlatformHeader().getValue("MESSAGE_ID", String.class);

				BaseTasRequester sentReq = null;
				String sendAppId =  "";
				String sendMsgId =  "";
				for (BaseTasRequester req : mSendMessageList) {
					TasRequest tasReq = req.getRequest();
					sendAppId = tasReq.getPlatformHeader().getValue("APPLICATION_ID", String.class);
					sendMsgId = tasReq.getPlatformHeader().getValue("MESSAGE_ID", String.class);
					// First match in send order wins, so two pending requests with the same IDs
					// are answered in the order they were sent.
					if (TextUtils.equals(sendMsgId, recvMsgId)
							&& TextUtils.equals(sendAppId, recvAppId)) {
						// 요청했던 request 존재
						sentReq = req;
						break;
					}
				}

				// 요청했던 request인 경우만 응답 처리, 아닌 경우는 Push 전송
				if (sentReq != null) {
					Short statusCode = response.getPlatformHeader().getValue("STATUS_CODE", Short.class);
					LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] RECEIVED_RESPONSE : "+
								"APPLICATION_ID = "+sendAppId+", MESSAGE_ID = " +sendMsgId +", statusCode = "+statusCode );
					// Status codes 14600 and 14610 are reported as failures with that code; every
					// other code is delivered as a normal response.
					if(statusCode.shortValue() != PMASResultCode.RESULT_FAIL_NO_AUTH && statusCode.shortValue() != PMASResultCode.RESULT_FAIL_DIFERRENT_AUTH) //ok
						sentReq.onReceive(response);
					else
						sentReq.sendFailResult(statusCode.shortValue()); // fail

					// Removed after handling so a later reply with the same IDs goes to the next
					// pending requester.
					mSendMessageList.remove(sentReq);

					LogUtil.d(mContext, TAG, "end sequence request to server.");
				} else { // Push 수신
					// Unmatched replies are handed to PushManager only for this application and
					// message ID pair; others are dropped.
					if(BaseTasRequester.APPLICATION_ID_PFAP.equals(recvAppId) && BaseTasRequester.PUSH_MESSAGE_ID.equals(recvMsgId)) {
						LogUtil.d(mContext, TAG, "This is PUSH Message");
						PushManager pushManager = PushManager.getInstance(mContext);
						pushManager.pushList(response);
					}
				}

				break;

			case HandlerConst.RECEIVE_RESPONSE_SIZE : {
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] RECEIVE_RESPONSE_SIZE");
				PlatformHeader platformHeader = (PlatformHeader) msg.obj;
				int arg1 = msg.arg1;
				if(platformHeader == null) {
					LogUtil.e(mContext, TAG, "RECEIVE_RESPONSE_SIZE failure: platformHeader is NULL");
					break;
				}

				String sentApplicationId = platformHeader.getValue("APPLICATION_ID", String.class);
				String sentMessageId = platformHeader.getValue("MESSAGE_ID", String.class);

				for(BaseTasRequester req: mSendMessageList) {
					TasRequest tasReq = req.getRequest();
					String listApplicationId = tasReq.getPlatformHeader().getValue("APPLICATION_ID", String.class);
					String listMessageId = tasReq.getPlatformHeader().getValue("MESSAGE_ID", String.class);

					if(TextUtils.equals(listApplicationId, sentApplicationId) && TextUtils.equals(listMessageId, sentMessageId)) {
						req.sendProgressResult(what, arg1);
						break;
					}
				}
				break;
			}

			case HandlerConst.CLEAR_SOCKET: // 소켓 정리 및 접속 종료
				LogUtil.d(mContext, TAG, "---------Disconnect_TAS-----------");
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] CLEAR_SOCKET");

				// Only the oldest pending requester is told of the failure, with code 9998; the
				// rest are removed without a callback.
				if (mSendMessageList.size() > 0) {
					BaseTasRequester remainReq = mSendMessageList.get(0);
					remainReq.sendFailResult(what);

					mSendMessageList.clear();
				}
				mIsTasConnect = false;
				disconnect();
				break;	

			case HandlerConst.SESSION_CLOSED: // tas와 session이 끊길때 발생
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] SESSION_CLOSED");
				LogUtil.e(mContext, TAG, "TASClient onSessionClosed!!!");
				// With requests pending, the oldest gets 9997 and the rest are dropped; with none
				// pending, a re-authentication broadcast is sent instead. The manager is kept, so
				// the next send fails its session check or reconnects.
				if (mSendMessageList.size() > 0) {
					BaseTasRequester remainReq = mSendMessageList.get(0);
					remainReq.sendFailResult(what);

					mSendMessageList.clear();	
				} else {
					// 로그인 요청 로직
					Intent intent = new Intent(); 
					intent.setAction(BroadcastConst.Action.REGISTRATION); 
					intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.REQUEST_AUTH);
					// The category limits the broadcast to receivers that declare this package
					// name.
					intent.addCategory(mContext.getPackageName());
					mContext.sendBroadcast(intent);

				}
				mIsTasConnect = false;
				break;			

			case HandlerConst.EXCEPTION_SOCKET :  // tas socket 예외 발생시
				LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TpcTasClient] EXCEPTION_SOCKET");
				Throwable exception = (Throwable) msg.obj;
				LogUtil.e(mContext, TAG, "TASClient Socket Exception: " + exception.getMessage(), exception);

				// As with CLEAR_SOCKET, only the oldest requester receives the failure code, 9999
				// here.
				if (mSendMessageList.size() > 0) {
					BaseTasRequester remainReq = mSendMessageList.get(0);
					remainReq.sendFailResult(what);

					mSendMessageList.clear();
				}

				mIsTasConnect = false;
				disconnect();
				break;		
			}
		}
	}
	
	/**
	 * 10초 룰 TASK생성
	 * REQUEST 보내고나서 10초 이내에 RESPONSE가 안온 경우 TAS와 접속 종료 처리
	 */
	private class TimerTaskForTasDisconnect extends TimerTask {

		public TimerTaskForTasDisconnect() {
			LogUtil.d(mContext, TAG, "--------- TimerTaskForTasDisconnect() Contructor Call !! -----------");			
		}

		@Override
		public void run() {
			// Fires only when requests are still awaiting replies, so an answered request leaves
			// the connection open.
			if(mSendMessageList != null && mSendMessageList.size() > 0) {
				LogUtil.d(mContext, TAG, "--------- Disconnect TasClient -----------");	

				// Posts CLEAR_SOCKET instead of disconnecting directly so the teardown runs on the
				// handler thread.
				if (mNetworkHandler != null) {
					mNetworkHandler.removeMessages(HandlerConst.CLEAR_SOCKET);
					Message msg = mNetworkHandler.obtainMessage(HandlerConst.CLEAR_SOCKET);
					mNetworkHandler.sendMessage(msg);
				}
			}

		}

	}	

	/**
	 * The holder class defers creating the instance until getInstance first reads INSTANCE.
	 */
	private static final class SingletonHolder {
		static final TpcTasClient INSTANCE = new TpcTasClient();
	}


}
