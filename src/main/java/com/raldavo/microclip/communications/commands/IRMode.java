/*
 * Wakes the detector into IR communication mode; until then it answers no other command.
 */
package com.raldavo.microclip.communications.commands;

public class IRMode extends ACommand {
	public static final int CODE = 0x03;

	public IRMode() {
		super(CODE);
	}
}
