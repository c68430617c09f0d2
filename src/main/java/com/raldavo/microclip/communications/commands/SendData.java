/*
 * Asks the detector for one packet of memory at its pointer; the pointer then moves past it.
 */
package com.raldavo.microclip.communications.commands;

public class SendData extends ACommand {
	public static final int CODE = 0x07;

	public SendData(boolean dataflash, boolean resend) {
		super(CODE, dataflash ? 1 : 0, resend ? 1 : 0);
	}
}
