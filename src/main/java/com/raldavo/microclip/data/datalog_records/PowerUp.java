/*
 * A datalog record of the detector being switched on.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class PowerUp extends ATimeBasedRecord {
	public static final int TYPE = 0x06;

	public PowerUp(InputStream is) throws IOException {
		super("Power Up", is);
	}

	public static String getCSVHeaders() {
		return "Power Up,Time";
	}

	@Override
	protected String valuesCSV() {
		return "";
	}
}
