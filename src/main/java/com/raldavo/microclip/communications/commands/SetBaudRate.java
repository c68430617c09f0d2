/*
 * Sets the speed of the IR link to the detector; the baud rate goes out as four bytes.
 */
package com.raldavo.microclip.communications.commands;

public class SetBaudRate extends ACommand {
	public static final int CODE = 0x02;

	public SetBaudRate(int baudRate) {
		super(CODE, baudRate, baudRate >> 8, baudRate >> 16, baudRate >> 24);
	}
}
