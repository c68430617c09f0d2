/*
 * Reads datalog records one at a time from the log pages. Each record starts with its type byte;
 * a byte of no record type (0x00 filler, 0xFF erased memory) is passed over.
 */
package com.raldavo.microclip.data;

import com.raldavo.microclip.data.datalog_records.AGasOptions;
import com.raldavo.microclip.data.datalog_records.DatalogRecord;
import com.raldavo.microclip.data.datalog_records.GasRecord;
import com.raldavo.microclip.data.datalog_records.PowerUp;
import com.raldavo.microclip.data.datalog_records.Shutdown;
import com.raldavo.microclip.data.datalog_records.StatusRecord;
import com.raldavo.microclip.data.datalog_records.UnitOptions;
import com.raldavo.microclip.data.datalog_records.ZeroGasRecord;
import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

public class DatalogParser {
	private final InputStream is;
	private UnsignedShort o2SpanGas = new UnsignedShort(0);

	public DatalogParser(InputStream is) {
		this.is = is;
	}

	/** O2 readings are logged as offsets from this span gas. */
	public void setO2SpanGas(UnsignedShort o2SpanGas) {
		this.o2SpanGas = o2SpanGas;
	}

	/** The next record, or null for a filler or erased byte and at the end of the log. */
	public DatalogRecord getRecord() throws IOException {
		switch (is.read()) {
		case GasRecord.TYPE:
			return new GasRecord(is, o2SpanGas);
		case ZeroGasRecord.TYPE:
			return new ZeroGasRecord(is);
		case UnitOptions.TYPE:
			return new UnitOptions(is);
		case AGasOptions.TYPE:
			return new AGasOptions(is);
		case StatusRecord.TYPE:
			return new StatusRecord(is);
		case PowerUp.TYPE:
			return new PowerUp(is);
		case Shutdown.TYPE:
			return new Shutdown(is);
		default:
			return null;
		}
	}
}
