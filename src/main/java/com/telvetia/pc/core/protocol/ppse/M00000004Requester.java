/*
 * Sends message M00000004 with the stored service ID, auth key and push key plus a GCM push key
 * passed in by the caller. The reply is parsed by the base class and then posted to the handler.
 */
package com.telvetia.pc.core.protocol.ppse;

import android.content.Context;
import android.os.Handler;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.protocol.PPSETasRequester;

public class M00000004Requester extends PPSETasRequester {
	@SuppressWarnings("unused")
	private static final String TAG = M00000004Requester.class.getSimpleName();

	private String mGcmPushKey;

	public M00000004Requester(Context context, String gcmPushKey, Handler resultHandler) {
		super(context, resultHandler);
		mMessageId = "M00000004";
		mGcmPushKey = gcmPushKey;
	}

	@Override
	protected TasBean makeBody() {
		TasBean body = new TasBean();

		body.setValue("serviceId", mPreferences.loadServiceId());
		body.setValue("auth", mPreferences.loadAuthKey());
		body.setValue("pushKey", mPreferences.loadPushKey());
		body.setValue("gcmPushKey", mGcmPushKey);
		// The APNS key is always sent as an empty string from this requester.
		body.setValue("apnsPushKey", "");

		return body;
	}

	@Override
	public void onReceive(TasResponse response) {
		// Posts PPSE_M00000004_ID with this requester as obj, whatever the parse result.
		super.onReceive(response);

		if (mResultHandler != null) {
			mResultHandler.sendMessage(mResultHandler.obtainMessage(
					ProtocolHandlerConst.PPSE_M00000004_ID,
					this));
		}
	}
}
