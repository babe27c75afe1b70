/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.bean.platform;

import com.btb.meap.mas.tas.bean.TasBean;

/**
 * The fixed-length header in front of every message. Each field has a type and a byte length on
 * the wire; the first field, VERSION, names the layout.
 */
public class PlatformHeader extends TasBean {
	/** One field: its name, its type (string, short, int, long) and its length in bytes. */
	public static final class Field {
		public final String name;
		public final String type;
		public final int length;

		Field(String name, String type, int length) {
			this.name = name;
			this.type = type;
			this.length = length;
		}
	}

	private final Field[] fields;

	PlatformHeader(String version, Field[] fields) {
		this.fields = fields;
		setValue("VERSION", version);
	}

	public Field[] getFields() {
		return fields;
	}

	/** The header's length on the wire. */
	public int getLength() {
		int length = 0;
		for (Field field : fields) length += field.length;
		return length;
	}
}
