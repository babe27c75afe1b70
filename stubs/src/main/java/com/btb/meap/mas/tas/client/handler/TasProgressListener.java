/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.handler;

import com.btb.meap.mas.tas.bean.platform.PlatformHeader;

/**
 * Progress of a message going out or coming in, in bytes. An event listener that also implements
 * this is told of both.
 */
public interface TasProgressListener {
	void onMessageReceived(PlatformHeader header, int totalMessageLengthToReceive, int receivedMessageCount);

	void onMessageSent(PlatformHeader header, int totalMessageLengthToSend, int sentMessageCount);
}
