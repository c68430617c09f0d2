/*
 * A datalog record of the unit options in force: the option flags and the datalog interval in
 * seconds. It carries no time.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class UnitOptions extends DatalogRecord {
	public static final int TYPE = 0x03;
	private final long flags, intervalSeconds;

	public UnitOptions(InputStream is) throws IOException {
		flags = readNumber(is, 1);
		intervalSeconds = readNumber(is, 2);
	}

	public static String getCSVHeaders() {
		return "Unit Options,Option Flags,Datalog Interval (s)";
	}

	@Override
	public String toCSVString() {
		return "Unit Options," + flags + "," + intervalSeconds;
	}
}
