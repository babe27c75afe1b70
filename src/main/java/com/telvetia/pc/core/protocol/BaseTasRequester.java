/*
 * Builds one request for a TAS message client on Android and reads its reply. A caller constructs
 * a concrete subclass and calls makeTasRequest, which puts a platform header filled with device
 * identity, a status header and the subclass's body into one TasRequest. The caller then passes
 * the TasResponse to onReceive. onReceive parses the status codes into fields that isSuccess,
 * isHeaderSuccess and the getters expose, and subclasses then post themselves to the result
 * Handler.
 */
package com.telvetia.pc.core.protocol;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.bean.platform.PlatformHeaderFactory;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.PMASResultCode;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.PhoneStateUtil;
import com.telvetia.pc.core.utils.StringUtil;

public abstract class BaseTasRequester 
{

	private static final String TAG = BaseTasRequester.class.getSimpleName();

	/**
	 * Chooses which PlatformHeader layout PlatformHeaderFactory returns; the constructor copies it
	 * into mPlatformHeaderVersion.
	 */
	private static final String PLATFORM_HEADER_VERSION = "PHV102";

	public static final String APPLICATION_ID_PFAP = "PFAP";
	public static final String APPLICATION_ID_PPSE = "PPSE";
	public static final String PUSH_MESSAGE_ID = "M00000001";

	protected Context mContext;
	protected CorePreferences mPreferences;

	protected TasRequest mRequest;
	protected TasResponse mResponse;
	
	// RESULT FLAG
	protected boolean mIsSuccess = true;
	/**
	 * Holds STATUS_CODE from the response's platform header, or RESULT_FAIL_MESSAGE_TO_SERVER when
	 * parsing fails while this is still 0.
	 */
	protected int mResultHeaderStatus;
	protected int mResultStatus;

	// 기본 정보
	protected String mPlatformHeaderVersion;
	protected String mApplicationId;
	protected String mMessageId;
	/**
	 * These two are private and nothing in this class writes them, so every platform header
	 * carries 0 for SESSION_ID and SERVICE_ID.
	 */
	private Long mSessionId = 0L;
	private int mServiceId = 0;
	private String mIMEI;
	private String mMSISDN;
	private String mModelNo;
	private String mIspName;
	private String mOSType = "A";
	private String mOSVersion;
	private String mUUID;

	// connector
	protected Handler mResultHandler;
	/**
	 * Starts at 1, but resetRetryCount sets it to 0, not back to 1.
	 */
	protected int mRetryCount = 1;
	
	public BaseTasRequester(Context context, Handler resultHandler) {
		mContext = context;
		mResultHandler = resultHandler;
		mPlatformHeaderVersion = PLATFORM_HEADER_VERSION;
		mPreferences = CorePreferences.getInstance(context);
	}

	/**
	 * Reads mApplicationId and mMessageId, so call it only after the subclass constructor has set
	 * them. Each call reads device identity afresh and stamps TRANSACTION_ID with the current time
	 * in milliseconds.
	 */
	public PlatformHeader makePlatformHeader() {
		PlatformHeader platformHeader = PlatformHeaderFactory
				.getPlatformHeader(mPlatformHeaderVersion);

		platformHeader.setValue("APPLICATION_ID", mApplicationId);
		platformHeader.setValue("MESSAGE_ID", mMessageId);
		platformHeader.setValue("SESSION_ID", mSessionId);
		platformHeader.setValue("TRANSACTION_ID", System.currentTimeMillis());
		platformHeader.setValue("SERVICE_ID", mServiceId);

		mIMEI = StringUtil.setPostfixLen(PhoneStateUtil.getIMEI(mContext), 20, " ");
		platformHeader.setValue("IMEI", mIMEI);
		// WIFI_MAC, and UUID below, carry the same IMEI-derived value.
		platformHeader.setValue("WIFI_MAC", mIMEI);

		mMSISDN = StringUtil.setPostfixLen(
				PhoneStateUtil.getMyDigitPhoneNumber(mContext), 20, " ");
		platformHeader.setValue("MSISDN", mMSISDN);

		mModelNo = StringUtil.setPostfixLen(Build.MODEL, 30, " ");
		platformHeader.setValue("MODEL_NO", mModelNo);

		mIspName = StringUtil.setPostfixLen(
				PhoneStateUtil.getSimOperatorName(mContext), 10, " ");
		platformHeader.setValue("ISP_NAME", mIspName);

		platformHeader.setValue("OS_TYPE", mOSType);

		mOSVersion = StringUtil.setPostfixLen(System.getProperty("os.version"), 20, " ");
		platformHeader.setValue("OS_VERSION", mOSVersion);

		mUUID = mIMEI;
		platformHeader.setValue("UUID", mUUID);

		platformHeader.setValue("BODY_TYPE", (short) 1);

		// PLATFORM STATUS_CODE
		platformHeader.setValue("STATUS_CODE", (short) 0);

		return platformHeader;
	}

	protected abstract TasBean makeBody();

	private TasBean makeHeader() {
		TasBean header = new TasBean();
		header.setValue("status", (short) 0);

		return header;
	}

	/**
	 * makeBody runs here, after construction, so fields the subclass constructor set are already
	 * in place; getRequest returns null until this runs.
	 */
	public void makeTasRequest() {
		PlatformHeader platformHeader = makePlatformHeader();
		TasBean header = makeHeader();
		TasBean body = makeBody();

		mRequest = new TasRequest(platformHeader, header, body);
	}
	
	/**
	 * Posts at the front of the queue, so the failure is handled before messages already waiting,
	 * such as progress; obj is this requester.
	 */
	public void sendFailResult(int what) {
		if (mResultHandler != null) {
			Message msg = mResultHandler.obtainMessage(what, this);
			mResultHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	public void sendProgressResult(int what, int arg1) {
		if (mResultHandler != null) {
			Message msg = mResultHandler.obtainMessage(what, this);
			msg.arg1 = arg1;
			mResultHandler.sendMessage(msg);
		}
	}
	
	public void resetRetryCount() {
		mRetryCount = 0;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public void increaseRetryCount() {
		mRetryCount++;
	}
	
	public TasRequest getRequest() {
		return mRequest;
	}
	
	public TasResponse getResponse() {
		return mResponse;
	}

	/**
	 * Once mResultStatus has been nonzero, mIsSuccess stays false even if the status returns to 0.
	 * The header status is not checked here.
	 */
	public boolean isSuccess() {
		if (mResultStatus != 0) {
			mIsSuccess = false;
		}
		return mIsSuccess;
	}
	
	public boolean isHeaderSuccess() {
		if(mResultHeaderStatus == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public int getHeaderStatus() {
		return mResultHeaderStatus;
	}

	public int getStatus() {
		return mResultStatus;
	}
	
	/**
	 * Returns true only when HEADER_LENGTH is positive. Any exception, such as a missing value
	 * unboxed from null, is logged and gives false, and status fields assigned before it keep
	 * their values.
	 */
	private boolean parseResponse(TasResponse tasResponse) {
		try {
			int headerSize = -1;
			
			mResponse = tasResponse;
			
			mResultHeaderStatus = tasResponse
					.getPlatformHeader().getValue("STATUS_CODE", Short.class);

			mResultStatus = tasResponse.getHeader()
					.getValue("status", Short.class);
			
			headerSize = tasResponse.getPlatformHeader().getValue("HEADER_LENGTH", Integer.class);
			
			if(headerSize <= 0) {
				LogUtil.e(mContext, TAG, "onMessageReceived, header size is zero, return");
				return false;
			} else {
				return true;
			}
			
		} catch (Exception e) {
			LogUtil.e(mContext, TAG, e.getMessage(), e);
		}

		return false;
	}
	
	/**
	 * A parse failure is logged and fails the result: isSuccess and isHeaderSuccess are false
	 * after it. Subclasses still notify their handler afterwards.
	 */
	public void onReceive(TasResponse response) {
		boolean success = parseResponse(response);
		if(!success) {
			LogUtil.e(mContext, TAG, "Failure ==> parseResponse() is false");
			mIsSuccess = false;
			// A nonzero code reported by the server is kept; only 0 is replaced with the generic
			// failure code.
			if (mResultHeaderStatus == 0)
				mResultHeaderStatus = PMASResultCode.RESULT_FAIL_MESSAGE_TO_SERVER;
		}
	}
}
