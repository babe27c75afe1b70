/*
 * Reports the status of one device message to the server as message M00000002. The body holds a
 * list with a single item carrying the device message UUID, a fixed type and the status. On reply
 * it runs the base parsing, then notifies the handler.
 */
package com.telvetia.pc.core.protocol.pfap;

import android.content.Context;
import android.os.Handler;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.constants.ProtocolHandlerConst;
import com.telvetia.pc.core.protocol.PFAPTasRequester;

import java.util.ArrayList;
import java.util.Collection;

public class M00000002Requester extends PFAPTasRequester {
	@SuppressWarnings("unused")
	private static final String TAG = M00000002Requester.class.getSimpleName();

	public static final String MESSAGE_ID = "M00000002";
	
	private String mDeviceMessageUuid = "";
	private int mStatus = 0;

	public M00000002Requester(Context context, String deviceMessageUuid, int status, 
			Handler resultHandler) {
		super(context, resultHandler);
		mMessageId = M00000002Requester.MESSAGE_ID;
		mDeviceMessageUuid = deviceMessageUuid;
		mStatus = status;
	}

	/**
	 * Wraps even the single result in a collection, because the body field holds a list of items.
	 */
	@Override
	protected TasBean makeBody() {
		Collection<TasBean> pushResultList = new ArrayList<TasBean>();
		TasBean pushResultItem = new TasBean();

		pushResultItem.setValue(Const.PushProtocol.DEVICE_MESSAGE_UUID, mDeviceMessageUuid);
		pushResultItem.setValue(Const.PushProtocol.TYPE, Const.PushProtocol.TYPE_VALUE);
		pushResultItem.setValue(Const.PushProtocol.STATUS, mStatus);
		pushResultList.add(pushResultItem);

		TasBean body = new TasBean();
		body.setValue(Const.PushProtocol.PUSH_ITEM_RESULT_LIST, pushResultList);

		return body;
	}

	/**
	 * The handler gets PFAP_M00000002_ID with this requester as obj even when parsing failed.
	 */
	@Override
	public void onReceive(TasResponse response) {
		super.onReceive(response);

		if (mResultHandler != null) {
			mResultHandler.sendMessage(mResultHandler.obtainMessage(
					ProtocolHandlerConst.PFAP_M00000002_ID,
					this));
		}
	}
}
