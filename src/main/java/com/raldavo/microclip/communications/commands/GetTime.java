/*
 * Asks for the detector's clock: the seconds since it started, four bytes little-endian.
 */
package com.raldavo.microclip.communications.commands;

public class GetTime extends ACommand {
	public static final int CODE = 0x0F;

	public GetTime() {
		super(CODE);
	}

	/** The seconds in the reply: its first four bytes, little-endian. */
	public static long extractTimeResponse(byte[] readBuffer) {
		long seconds = 0;
		for (int i = 3; i >= 0; i--)
			seconds = (seconds << 8) | (readBuffer[i] & 0xFF);
		return seconds;
	}
}
