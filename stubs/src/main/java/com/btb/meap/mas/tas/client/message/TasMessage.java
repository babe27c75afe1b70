/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.message;

/**
 * What the event listener is handed for a message that was received or sent.
 */
public class TasMessage {
	private final TasRequest message;

	public TasMessage(TasRequest message) {
		this.message = message;
	}

	/** The message read from the peer, or null when this one was sent. */
	public TasResponse getTasResponse() {
		return message instanceof TasResponse ? (TasResponse) message : null;
	}
}
