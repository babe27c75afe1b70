/*
 * Sends message M00000000 with an empty body. On reply it runs the base parsing and then queues
 * PFAP_M00000000_ID with itself as obj, whether or not parsing succeeded, so the handler must
 * check isSuccess.
 */
package com.telvetia.pc.core.protocol.pfap;

import android.content.Context;
import android.os.Handler;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.protocol.PFAPTasRequester;

public class M00000000Requester extends PFAPTasRequester {
	@SuppressWarnings("unused")
	private static final String TAG = M00000000Requester.class.getSimpleName();

	public M00000000Requester(Context context, Handler resultHandler) {
		super(context, resultHandler);
		mMessageId = "M00000000";
	}

	@Override
	protected TasBean makeBody() {
		TasBean body = new TasBean();
		return body;
	}

	@Override
	public void onReceive(TasResponse response) {
		super.onReceive(response);

		if (mResultHandler != null) {
			mResultHandler.sendMessage(mResultHandler.obtainMessage(
					ProtocolHandlerConst.PFAP_M00000000_ID,
					this));
		}
	}
}
