/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.message;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;

/**
 * One message: the platform header, the message header and the body.
 */
public class TasRequest {
	private final PlatformHeader platformHeader;
	private final TasBean header;
	private final TasBean body;

	public TasRequest(PlatformHeader platformHeader, TasBean header, TasBean body) {
		this.platformHeader = platformHeader;
		this.header = header;
		this.body = body;
	}

	public PlatformHeader getPlatformHeader() {
		return platformHeader;
	}

	public <T> T getPlatformHeader(String name, Class<T> type) {
		return platformHeader.getValue(name, type);
	}

	public TasBean getHeader() {
		return header;
	}

	public <T> T getHeader(String name, Class<T> type) {
		return header.getValue(name, type);
	}

	public TasBean getBody() {
		return body;
	}
}
