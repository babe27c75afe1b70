/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.message;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;

/**
 * A message read from the peer; it has the same parts as a request.
 */
public class TasResponse extends TasRequest {
	public TasResponse(PlatformHeader platformHeader, TasBean header, TasBean body) {
		super(platformHeader, header, body);
	}
}
