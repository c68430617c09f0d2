/*
 * A datalog record of an auto-zero: the mask of the gases zeroed.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class ZeroGasRecord extends ATimeBasedRecord {
	public static final int TYPE = 0x02;
	private final int gasMask;

	public ZeroGasRecord(InputStream is) throws IOException {
		super("Zero", is);
		gasMask = (int) readNumber(is, 1);
	}

	public static String getCSVHeaders() {
		return "Zero,Time,Gases";
	}

	@Override
	protected String valuesCSV() {
		return "," + gasNames(gasMask);
	}
}
