/*
 * A datalog record of the detector's status: a status code and the battery voltage in mV.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class StatusRecord extends ATimeBasedRecord {
	public static final int TYPE = 0x05;
	private final long status, batteryMillivolts;

	public StatusRecord(InputStream is) throws IOException {
		super("Status", is);
		status = readNumber(is, 1);
		batteryMillivolts = readNumber(is, 2);
	}

	public static String getCSVHeaders() {
		return "Status,Time,Status Code,Battery (mV)";
	}

	@Override
	protected String valuesCSV() {
		return "," + status + "," + batteryMillivolts;
	}
}
