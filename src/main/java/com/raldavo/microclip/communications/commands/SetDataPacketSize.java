/*
 * Sets how many bytes one SendData answers and one ReceiveData takes: 1 to a 264-byte page.
 */
package com.raldavo.microclip.communications.commands;

public class SetDataPacketSize extends ACommand {
	public static final int CODE = 0x05;

	public SetDataPacketSize(int size) throws CommandParameterException {
		super(CODE, inRange("packet size", size, 1, 264), size >> 8);
	}
}
