/*
 * Tells the detector that the next packet is data to write at its pointer; resend marks a retry.
 */
package com.raldavo.microclip.communications.commands;

public class ReceiveData extends ACommand {
	public static final int CODE = 0x08;

	public ReceiveData(boolean dataflash, boolean resend) {
		super(CODE, dataflash ? 1 : 0, resend ? 1 : 0);
	}
}
