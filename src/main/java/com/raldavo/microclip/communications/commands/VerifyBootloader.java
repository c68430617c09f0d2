/*
 * Asks the detector to check the uploaded firmware; Status(0) then reports the result.
 */
package com.raldavo.microclip.communications.commands;

public class VerifyBootloader extends ACommand {
	public static final int CODE = 0x11;

	public VerifyBootloader() {
		super(CODE);
	}
}
