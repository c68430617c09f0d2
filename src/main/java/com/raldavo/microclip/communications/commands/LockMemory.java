/*
 * Starts a firmware upload at the detector's memory pointer.
 */
package com.raldavo.microclip.communications.commands;

public class LockMemory extends ACommand {
	public static final int CODE = 0x10;

	public LockMemory() {
		super(CODE);
	}
}
