/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.bean.platform;

import com.btb.meap.mas.tas.bean.platform.PlatformHeader.Field;

public class PlatformHeaderFactory {
	/** The length of the VERSION field that starts every header. */
	public static final int VERSION_LENGTH = 6;

	private PlatformHeaderFactory() {
	}

	/**
	 * A new, empty header of the given layout version; only "PHV102" is known.
	 */
	public static PlatformHeader getPlatformHeader(String version) {
		if (!"PHV102".equals(version)) {
			throw new IllegalArgumentException("Unknown platform header version: " + version);
		}
		return new PlatformHeader(version, new Field[] {
				new Field("VERSION", "string", VERSION_LENGTH),
				new Field("APPLICATION_ID", "string", 4),
				new Field("MESSAGE_ID", "string", 9),
				new Field("SESSION_ID", "long", 8),
				new Field("TRANSACTION_ID", "long", 8),
				new Field("SERVICE_ID", "int", 4),
				new Field("IMEI", "string", 20),
				new Field("WIFI_MAC", "string", 20),
				new Field("MSISDN", "string", 20),
				new Field("MODEL_NO", "string", 30),
				new Field("ISP_NAME", "string", 10),
				new Field("OS_TYPE", "string", 1),
				new Field("OS_VERSION", "string", 20),
				new Field("UUID", "string", 20),
				new Field("BODY_TYPE", "short", 2),
				new Field("STATUS_CODE", "short", 2),
				new Field("HEADER_LENGTH", "int", 4),
				new Field("BODY_LENGTH", "int", 4) });
	}
}
