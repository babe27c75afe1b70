/*
 * Sends message M00000005 with the stored service ID, auth key and device UUID. On a successful
 * reply it saves the returned push key to CorePreferences.
 */
package com.telvetia.pc.core.protocol.ppse;

import android.content.Context;
import android.os.Handler;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.protocol.PPSETasRequester;
import com.telvetia.pc.core.utils.LogUtil;

public class M00000005Requester extends PPSETasRequester {
	private static final String TAG = M00000005Requester.class.getSimpleName();

	public M00000005Requester(Context context, Handler resultHandler) {
		super(context, resultHandler);
		mMessageId = "M00000005";
	}

	@Override
	protected TasBean makeBody() {
		TasBean body = new TasBean();

		body.setValue("serviceId", mPreferences.loadServiceId());
		body.setValue("auth", mPreferences.loadAuthKey());
		body.setValue("deviceUuid", mPreferences.loadUuid());
		body.setValue("locale", 1);

		return body;
	}

	@Override
	public void onReceive(TasResponse response) {
		super.onReceive(response);

		// isSuccess looks only at the body status and earlier failures, not at the platform header
		// status.
		if(isSuccess() == true) {
			// Saving happens before the handler is notified, so a receiver of PPSE_M00000005_ID
			// can already load the new push key.
			mPreferences.savePushKey(response.getBody().getValue("pushKey", String.class));
		} else {
			LogUtil.e(mContext, TAG, "M00000005 Response Fail: " + getStatus());
		}

		// Notifies on success and failure alike.
		if (mResultHandler != null) {
			mResultHandler.sendMessage(mResultHandler.obtainMessage(
					ProtocolHandlerConst.PPSE_M00000005_ID,
					this));
		}
	}
}
