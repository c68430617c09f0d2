/*
 * Makes the detector boot the checked firmware.
 */
package com.raldavo.microclip.communications.commands;

public class ForceBootLoading extends ACommand {
	public static final int CODE = 0x13;

	public ForceBootLoading() {
		super(CODE);
	}
}
