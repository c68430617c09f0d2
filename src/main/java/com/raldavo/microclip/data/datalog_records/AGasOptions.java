/*
 * A datalog record of one gas's settings when they took effect: the gas (as a one-gas mask), its
 * low and high alarms and its calibration gas, in tenths.
 */
package com.raldavo.microclip.data.datalog_records;

import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

public class AGasOptions extends ATimeBasedRecord {
	public static final int TYPE = 0x04;
	private final int gasMask;
	private final UnsignedShort lowAlarm, highAlarm, calGas;

	public AGasOptions(InputStream is) throws IOException {
		super("Gas Options", is);
		gasMask = (int) readNumber(is, 1);
		lowAlarm = new UnsignedShort(readNumber(is, 2));
		highAlarm = new UnsignedShort(readNumber(is, 2));
		calGas = new UnsignedShort(readNumber(is, 2));
	}

	public static String getCSVHeaders() {
		return "Gas Options,Time,Gas,Low Alarm,High Alarm,Cal Gas";
	}

	@Override
	protected String valuesCSV() {
		return "," + gasNames(gasMask) + "," + lowAlarm.toOneTenthString() + "," + highAlarm.toOneTenthString() + "," + calGas.toOneTenthString();
	}
}
