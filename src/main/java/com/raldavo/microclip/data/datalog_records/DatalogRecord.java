/*
 * Base of the datalog records. In the log each record is a type byte followed by its values,
 * numbers little-endian; DatalogParser reads the type byte and the record reads the rest.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class DatalogRecord {
	private static final String[] GAS_NAMES = { "H2S", "CO", "O2", "LEL" };

	/** The record as one CSV row: its type, then its values. */
	public abstract String toCSVString();

	/** Reads an unsigned little-endian number of the given byte count. */
	public static long readNumber(InputStream is, int byteCount) throws IOException {
		long value = 0;
		for (int i = 0; i < byteCount; i++) {
			int b = is.read();
			if (b < 0)
				throw new EOFException("Log record cut short");
			value |= (long) b << (8 * i);
		}
		return value;
	}

	/** The names of the gases in a gas mask (1 H2S, 2 CO, 4 O2, 8 LEL), joined by slashes. */
	public static String gasNames(int gasMask) {
		StringBuilder names = new StringBuilder();
		for (int gas = 0; gas < GAS_NAMES.length; gas++)
			if ((gasMask & (1 << gas)) != 0)
				names.append(names.length() > 0 ? "/" : "").append(GAS_NAMES[gas]);
		return names.toString();
	}
}
