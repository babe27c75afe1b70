/*
 * Sends the push message ID M00000001, with service ID, auth key and push key loaded from
 * CorePreferences and locale 1. The reply is parsed by the base class and then posted to the
 * handler.
 */
package com.telvetia.pc.core.protocol.ppse;

import android.content.Context;
import android.os.Handler;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.protocol.BaseTasRequester;
import com.telvetia.pc.core.protocol.PPSETasRequester;

public class M00000001Requester extends PPSETasRequester {
	@SuppressWarnings("unused")
	private static final String TAG = M00000001Requester.class.getSimpleName();

	public M00000001Requester(Context context, Handler resultHandler) {
		super(context, resultHandler);
		mMessageId = BaseTasRequester.PUSH_MESSAGE_ID;
	}

	@Override
	protected TasBean makeBody() {
		TasBean body = new TasBean();

		// Read from preferences when makeTasRequest runs, not at construction, so keys saved
		// between the two are included.
		body.setValue("serviceId", mPreferences.loadServiceId());
		body.setValue("auth", mPreferences.loadAuthKey());
		body.setValue("pushKey", mPreferences.loadPushKey());
		body.setValue("locale", 1);

		return body;
	}

	@Override
	public void onReceive(TasResponse response) {
		// The handler gets PPSE_M00000001_ID even on failure and must check the result itself.
		super.onReceive(response);

		if (mResultHandler != null) {
			mResultHandler.sendMessage(mResultHandler.obtainMessage(
					ProtocolHandlerConst.PPSE_M00000001_ID,
					this));
		}
	}
}
