/*
 * A datalog record of the gas readings: H2S, CO and LEL in tenths, and O2 as a signed offset in
 * tenths from the O2 span gas, so the O2 reading is the span gas plus the offset.
 */
package com.raldavo.microclip.data.datalog_records;

import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

public class GasRecord extends ATimeBasedRecord {
	public static final int TYPE = 0x01;
	private final UnsignedShort h2s, co, o2, lel;

	public GasRecord(InputStream is, UnsignedShort o2SpanGas) throws IOException {
		super("Gas", is);
		h2s = new UnsignedShort(readNumber(is, 2));
		co = new UnsignedShort(readNumber(is, 2));
		o2 = new UnsignedShort(o2SpanGas.intValue() + (short) readNumber(is, 2));
		lel = new UnsignedShort(readNumber(is, 2));
	}

	public static String getCSVHeaders() {
		return "Gas,Time,H2S (ppm),CO (ppm),O2 (%),LEL (%LEL)";
	}

	@Override
	protected String valuesCSV() {
		return "," + h2s.toOneTenthString() + "," + co.toOneTenthString() + "," + o2.toOneTenthString() + "," + lel.toOneTenthString();
	}
}
