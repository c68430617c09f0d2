/*
 * Puts the detector in factory mode, in which a settings refresh may change its serial number.
 */
package com.raldavo.microclip.communications.commands;

public class FactoryMode extends ACommand {
	public static final int CODE = 0x0A;

	public FactoryMode() {
		super(CODE);
	}
}
