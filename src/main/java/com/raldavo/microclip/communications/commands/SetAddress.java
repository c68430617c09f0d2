/*
 * Moves the detector's memory pointer to a page and a byte offset within that 264-byte page.
 */
package com.raldavo.microclip.communications.commands;

public class SetAddress extends ACommand {
	public static final int CODE = 0x06;

	public SetAddress(int page, int offset) throws CommandParameterException {
		super(CODE, inRange("page", page, 0, 0xFFFF), page >> 8, inRange("offset", offset, 0, 263), offset >> 8);
	}
}
