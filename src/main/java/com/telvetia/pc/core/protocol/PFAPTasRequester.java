/*
 * Base for requesters whose platform header carries application ID "PFAP"; each subclass adds a
 * message ID and a body.
 */
package com.telvetia.pc.core.protocol;

import android.content.Context;
import android.os.Handler;

public abstract class PFAPTasRequester extends BaseTasRequester {

	@SuppressWarnings("unused")
	private static final String TAG = PFAPTasRequester.class.getSimpleName();
	
	public PFAPTasRequester(Context context, Handler resultHandler) {
		super(context, resultHandler);
		mApplicationId = BaseTasRequester.APPLICATION_ID_PFAP;
	}
}
