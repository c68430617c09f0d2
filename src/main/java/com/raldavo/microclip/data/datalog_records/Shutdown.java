/*
 * A datalog record of the detector being switched off.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class Shutdown extends ATimeBasedRecord {
	public static final int TYPE = 0x07;

	public Shutdown(InputStream is) throws IOException {
		super("Shutdown", is);
	}

	public static String getCSVHeaders() {
		return "Shutdown,Time";
	}

	@Override
	protected String valuesCSV() {
		return "";
	}
}
