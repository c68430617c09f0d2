/*
 * The settings page of one gas sensor. Each field is named as the "<gas> <field>" controls of the
 * configuration window name it; a gas without such a control keeps the field unused. Values are in
 * the units the window shows, tenths where it shows one decimal; the flags are 0 or 1.
 */
package com.raldavo.microclip.data;

import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SensorDataPage extends ADataPage {
	private static final Map<String, int[]> LAYOUT = layout(
			"calGas", 2, "calInterval", 2, "bumpInterval", 2, "lowAlarm", 2, "highAlarm", 2,
			"twaAlarm", 2, "stelAlarm", 2, "stelInterval", 2, "sensorMax", 2, "sensorMin", 2,
			"deadZoneMax", 2, "deadZoneMin", 2, "zeroLevel", 2, "crossSensitivity", 2, "correctionFactor", 2,
			"lelByVolConversion", 2, "calTime", 2, "spanVariable", 2, "lastCalDate", 2, "lastBumpDate", 2,
			"adcSampleModulus", 2, "lelEnrichmentCutoff", 2, "o2LimitForLel", 2, "o2AutoRecovery", 2, "lelSlope", 2,
			"disabled", 1, "autoCalibration", 1, "byVolCH4", 1, "displayDecimal", 1, "deadZoneDisable", 1);

	public SensorDataPage(InputStream is) throws IOException {
		super(is, LAYOUT);
	}

	/** The gas the sensor is spanned with, its calibration gas. */
	public UnsignedShort getSpanGas() {
		return new UnsignedShort(getNumber("calGas"));
	}

	/** True when the sensor was saved as disabled. */
	public boolean isSavedDisableSet() {
		return getNumber("disabled") != 0;
	}
}
