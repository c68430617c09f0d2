/*
 * Runs the detector's audible and visual alarm test; each flag selects one part, sent as one bit of a byte.
 */
package com.raldavo.microclip.communications.commands;

public class AVTest extends ACommand {
	public static final int CODE = 0x12;

	public AVTest(boolean buzzer, boolean leds, boolean vibrator, boolean display, boolean backlight) {
		super(CODE, (buzzer ? 1 : 0) | (leds ? 2 : 0) | (vibrator ? 4 : 0) | (display ? 8 : 0) | (backlight ? 16 : 0));
	}
}
