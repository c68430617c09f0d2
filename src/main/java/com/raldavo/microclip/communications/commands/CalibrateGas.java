/*
 * Sets the calibration gas value of the gases in the mask (1 H2S, 2 CO, 4 O2, 8 LEL); the value goes out as two bytes.
 */
package com.raldavo.microclip.communications.commands;

public class CalibrateGas extends ACommand {
	public static final int CODE = 0x0D;

	public CalibrateGas(int gasMask, int calGasValue) {
		super(CODE, gasMask, calGasValue, calGasValue >> 8);
	}
}
