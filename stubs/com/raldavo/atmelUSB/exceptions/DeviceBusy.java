/*
 * Part of the USB dongle stand-in (no real dongle or detector is attached here): thrown when
 * the IR link dongle is held by another program.
 */
package com.raldavo.atmelUSB.exceptions;

import java.io.IOException;

public class DeviceBusy extends IOException {
	private static final long serialVersionUID = 1L;

	public DeviceBusy(String message) {
		super(message);
	}
}
