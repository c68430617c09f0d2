/*
 * Returns the detector from IR communication mode to normal operation.
 */
package com.raldavo.microclip.communications.commands;

public class NormalMode extends ACommand {
	public static final int CODE = 0x04;

	public NormalMode() {
		super(CODE);
	}
}
