/*
 * Base for requesters whose platform header carries application ID "PPSE"; each subclass adds a
 * message ID and a body.
 */
package com.telvetia.pc.core.protocol;

import android.content.Context;
import android.os.Handler;

public abstract class PPSETasRequester extends BaseTasRequester {

	@SuppressWarnings("unused")
	private static final String TAG = PPSETasRequester.class.getSimpleName();

	public PPSETasRequester(Context context, Handler resultHandler) {
		super(context, resultHandler);
		mApplicationId = BaseTasRequester.APPLICATION_ID_PPSE;
	}
}
