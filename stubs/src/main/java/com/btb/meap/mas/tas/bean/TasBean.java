/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 * Only the members that the push client calls are here.
 */
package com.btb.meap.mas.tas.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of one part of a message. A list value is a collection of TasBean items.
 */
public class TasBean {
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public void setValue(String name, Object value) {
		params.put(name, value);
	}

	/** The value under name as type, null when absent. */
	public <T> T getValue(String name, Class<T> type) {
		return type.cast(params.get(name));
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
