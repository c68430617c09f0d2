/*
 * Asks the detector for the four bytes of its firmware revision.
 */
package com.raldavo.microclip.communications.commands;

public class FirmwareRev extends ACommand {
	public static final int CODE = 0x09;

	public FirmwareRev() {
		super(CODE);
	}
}
