/*
 * Makes the detector take the gas settings written to the temporary pages of the gases in the mask (1 H2S, 2 CO, 4 O2, 8 LEL).
 */
package com.raldavo.microclip.communications.commands;

public class RefreshGasSettings extends ACommand {
	public static final int CODE = 0x0C;

	public RefreshGasSettings(int gasMask) {
		super(CODE, gasMask);
	}
}
