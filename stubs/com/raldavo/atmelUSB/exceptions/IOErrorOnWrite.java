/*
 * Part of the USB dongle stand-in (no real dongle or detector is attached here): thrown when
 * writing to the IR link dongle failed.
 */
package com.raldavo.atmelUSB.exceptions;

import java.io.IOException;

public class IOErrorOnWrite extends IOException {
	private static final long serialVersionUID = 1L;

	public IOErrorOnWrite(String message) {
		super(message);
	}
}
