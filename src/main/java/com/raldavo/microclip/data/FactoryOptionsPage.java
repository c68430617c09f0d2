/*
 * The factory options page: the serial number (16 characters, space padded), the firmware
 * version, and the factory and R&D settings. Its fields are named by the full keys of the
 * configuration window's "factoryOptions …" and "RnD …" controls.
 */
package com.raldavo.microclip.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Fields are laid out in order from byte 0, so the serial number takes bytes 0 to 15, the firmware
 * version bytes 16 to 19 and the hardware revision bytes 20 to 27; the word settings start at byte
 * 28, and the five one-byte flags come last.
 */
public class FactoryOptionsPage extends ADataPage {
	public static final String SERIAL_NUMBER = "factoryOptions serialNumber";
	/**
	 * Its size of 4 makes it a raw-bytes field, so getNumber on it would read only its first byte.
	 */
	private static final String FIRMWARE_VERSION = "firmwareVersion";
	private static final Map<String, int[]> LAYOUT = layout(
			SERIAL_NUMBER, -16, FIRMWARE_VERSION, 4, "factoryOptions hardwareRevision", -8,
			"factoryOptions IRTimeout", 2, "factoryOptions lastDFlashPage", 2, "factoryOptions dockFlags", 2,
			"factoryOptions dockUpdate", 2, "factoryOptions dataLogInterval", 2, "factoryOptions eventLogSize", 2,
			"factoryOptions validLELZero", 2, "factoryOptions lelGain", 2,
			"factoryOptions batteryFullNormal", 2, "factoryOptions batteryHalfNormal", 2, "factoryOptions batteryLowNormal", 2,
			"factoryOptions batteryEmptyNormal", 2, "factoryOptions batteryStartupNormal", 2,
			"factoryOptions batteryFullCold", 2, "factoryOptions batteryHalfCold", 2, "factoryOptions batteryLowCold", 2,
			"factoryOptions batteryEmptyCold", 2, "factoryOptions batteryStartupCold", 2,
			"factoryOptions batteryFullFrozen", 2, "factoryOptions batteryHalfFrozen", 2, "factoryOptions batteryLowFrozen", 2,
			"factoryOptions batteryEmptyFrozen", 2, "factoryOptions batteryStartupFrozen", 2,
			"RnD adcRange", 2, "RnD adcO2", 2, "RnD adcLELMax", 2, "RnD adcLELMin", 2, "RnD kickTimeH2S", 2, "RnD kickTimeCO", 2,
			"RnD h2sWeakCountsPerPPM", 2, "RnD coWeakCountsPerPPM", 2, "RnD lelWeakCountsPerPPM", 2,
			"RnD h2sResistor", 2, "RnD coResistor", 2, "RnD o2Gain", 2,
			"RnD minH2SSensitivity", 2, "RnD minCOSensitivity", 2, "RnD minLELSensitivity", 2,
			"RnD validZeroRange", 2, "RnD adcSlack", 2,
			"factoryOptions IRStealth2LED", 1, "factoryOptions beepErrors", 1, "factoryOptions showWDTErrors", 1,
			"factoryOptions dataLogDisable", 1, "factoryOptions eventLogDisable", 1);

	/**
	 * Reads the page's 264 bytes from the stream's current position.
	 */
	public FactoryOptionsPage(InputStream is) throws IOException {
		super(is, LAYOUT);
	}

	/**
	 * Returns a copy of all 16 bytes, trailing space padding included.
	 */
	public byte[] getSerialNumber() {
		return getBytes(SERIAL_NUMBER);
	}

	/**
	 * Returns a copy of the four raw bytes at offsets 16 to 19.
	 */
	public byte[] getFirmwareVersion() {
		return getBytes(FIRMWARE_VERSION);
	}
}
