/*
 * A datalog record that starts with its time: four bytes of seconds since the detector's clock
 * started. Given the wall-clock second at which the clock started, the time becomes a date.
 */
package com.raldavo.microclip.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ATimeBasedRecord extends DatalogRecord {
	private final String type;
	private final long seconds;

	protected ATimeBasedRecord(String type, InputStream is) throws IOException {
		this.type = type;
		this.seconds = readNumber(is, 4);
	}

	/** The values after the time, each led by a comma. */
	protected abstract String valuesCSV();

	@Override
	public String toCSVString() {
		return type + "," + seconds + valuesCSV();
	}

	public String toCSVString(long birthSeconds) {
		return type + "," + formatDate(birthSeconds + seconds) + valuesCSV();
	}

	/** A wall-clock second as local date and time. */
	public static String formatDate(long epochSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
	}
}
