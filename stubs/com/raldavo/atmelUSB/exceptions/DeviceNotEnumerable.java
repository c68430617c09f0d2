/*
 * Part of the USB dongle stand-in (no real dongle or detector is attached here): thrown when
 * no IR link dongle could be opened.
 */
package com.raldavo.atmelUSB.exceptions;

import java.io.IOException;

public class DeviceNotEnumerable extends IOException {
	private static final long serialVersionUID = 1L;

	public DeviceNotEnumerable(String message) {
		super(message);
	}
}
