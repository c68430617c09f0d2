/*
 * Base of every command sent to the detector over the IR link. A command is one request packet:
 * its command code, then its parameter bytes (numbers of more than one byte little-endian).
 * USBCommandSender appends the CRC-16 before the packet goes out.
 */
package com.raldavo.microclip.communications.commands;

public abstract class ACommand {

	/** Thrown when a command is built with a parameter that its packet cannot carry. */
	public static class CommandParameterException extends Exception {
		private static final long serialVersionUID = 1L;

		public CommandParameterException(String message) {
			super(message);
		}
	}

	private final byte[] packet;

	protected ACommand(int code, int... parameterBytes) {
		packet = new byte[parameterBytes.length + 1];
		packet[0] = (byte) code;
		for (int i = 0; i < parameterBytes.length; i++)
			packet[i + 1] = (byte) parameterBytes[i];
	}

	/** Returns a parameter unchanged, or throws when it lies outside min..max. */
	protected static int inRange(String name, int value, int min, int max) throws CommandParameterException {
		if (value < min || value > max)
			throw new CommandParameterException(name + " " + value + " is outside " + min + ".." + max);
		return value;
	}

	/** The request packet: command code, then parameter bytes. */
	public byte[] getPacket() {
		return packet.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
