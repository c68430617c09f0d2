/*
 * One 16-byte event log entry: the time in seconds since the detector's clock started (four
 * bytes), the event, the gas (a one-gas mask), the peak reading in tenths, the duration in seconds
 * (two bytes each, little-endian) and six reserved bytes.
 */
package com.raldavo.microclip.data.eventlog_records;

import com.raldavo.microclip.data.datalog_records.ATimeBasedRecord;
import com.raldavo.microclip.data.datalog_records.DatalogRecord;
import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

public class EventlogRecord {
	private static final String[] EVENTS = { "Unknown", "Low Alarm", "High Alarm", "TWA Alarm", "STEL Alarm",
			"Over Range", "Bump Test", "Calibration" };
	private final long seconds;
	private final int event, gasMask;
	private final UnsignedShort peak;
	private final long durationSeconds;

	public EventlogRecord(InputStream is) throws IOException {
		seconds = DatalogRecord.readNumber(is, 4);
		event = (int) DatalogRecord.readNumber(is, 1);
		gasMask = (int) DatalogRecord.readNumber(is, 1);
		peak = new UnsignedShort(DatalogRecord.readNumber(is, 2));
		durationSeconds = DatalogRecord.readNumber(is, 2);
		DatalogRecord.readNumber(is, 6);
	}

	public static int getRecordSize() {
		return 16;
	}

	public static String getCSVHeaders() {
		return "Time,Event,Gas,Peak,Duration (s)";
	}

	public String toCSVString(long birthSeconds) {
		return ATimeBasedRecord.formatDate(birthSeconds + seconds) + "," + (event < EVENTS.length ? EVENTS[event] : EVENTS[0]) + ","
				+ DatalogRecord.gasNames(gasMask) + "," + peak.toOneTenthString() + "," + durationSeconds;
	}
}
