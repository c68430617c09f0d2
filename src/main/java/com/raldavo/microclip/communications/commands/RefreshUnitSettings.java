/*
 * Makes the detector take the unit and factory settings written to their temporary pages.
 */
package com.raldavo.microclip.communications.commands;

public class RefreshUnitSettings extends ACommand {
	public static final int CODE = 0x0B;

	public RefreshUnitSettings() {
		super(CODE);
	}
}
