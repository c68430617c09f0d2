/*
 * What the detector answered to one command or data packet: a status (0 acknowledged, 1 not
 * acknowledged, 3 timed out) and the bytes read back. A command's read buffer is its reply data
 * followed by two status bytes, the command code and the status.
 */
package com.raldavo.microclip.communications;

public class CommandResponse {
	public static final int ACKNOWLEDGED = 0;
	public static final int NOT_ACKNOWLEDGED = 1;
	public static final int TIMED_OUT = 3;

	private final int status;
	private final byte[] readBuffer;

	public CommandResponse(int status, byte[] readBuffer) {
		this.status = status;
		this.readBuffer = readBuffer;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getReadBuffer() {
		return readBuffer;
	}
}
