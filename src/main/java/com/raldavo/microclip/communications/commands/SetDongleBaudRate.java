/*
 * Sets the speed of the serial link between the PC and the IR link dongle; the baud rate goes out as four bytes.
 */
package com.raldavo.microclip.communications.commands;

public class SetDongleBaudRate extends ACommand {
	public static final int CODE = 0x01;

	public SetDongleBaudRate(int baudRate) {
		super(CODE, baudRate, baudRate >> 8, baudRate >> 16, baudRate >> 24);
	}
}
