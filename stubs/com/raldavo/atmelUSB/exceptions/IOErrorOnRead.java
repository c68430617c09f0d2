/*
 * Part of the USB dongle stand-in (no real dongle or detector is attached here): thrown when
 * reading from the IR link dongle failed.
 */
package com.raldavo.atmelUSB.exceptions;

import java.io.IOException;

public class IOErrorOnRead extends IOException {
	private static final long serialVersionUID = 1L;

	public IOErrorOnRead(String message) {
		super(message);
	}
}
