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

	/**
	 * The value under name as type, null when absent. Numbers are converted between the integral
	 * types, so a status set as an int reads back as a Short.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String name, Class<T> type) {
		Object value = params.get(name);
		if (value instanceof Number && !type.isInstance(value)) {
			Number n = (Number) value;
			if (type == Short.class) return (T) Short.valueOf(n.shortValue());
			if (type == Integer.class) return (T) Integer.valueOf(n.intValue());
			if (type == Long.class) return (T) Long.valueOf(n.longValue());
		}
		return type.cast(value);
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
