/*
 * Sends commands and data packets to the detector through the USB IR link dongle. Every packet
 * goes out with a CRC-16 (CCITT, start value 0xFFFF, high byte first) appended, and every command
 * reply comes back with one, which is checked before the reply is handed on. A data packet is
 * answered by a single byte: 0xF6 acknowledged, 0xD7 timed out, anything else not acknowledged.
 */
package com.raldavo.microclip.communications;

import com.raldavo.atmelUSB.IRLinkDongle;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.microclip.communications.commands.ACommand;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class USBCommandSender {

	/** Thrown when a reply arrives with a CRC-16 that does not match its bytes. */
	public static class CRCException extends Exception {
		private static final long serialVersionUID = 1L;

		public CRCException(String message) {
			super(message);
		}
	}

	public static final byte DATA_ACKNOWLEDGED = (byte) 0xF6;
	public static final byte DATA_TIMED_OUT = (byte) 0xD7;

	private final IRLinkDongle dongle;

	public USBCommandSender() throws DeviceNotEnumerable, DeviceBusy {
		dongle = new IRLinkDongle();
	}

	public CommandResponse sendCommand(ACommand command) throws CRCException, IOErrorOnRead, IOErrorOnWrite {
		byte[] reply = dongle.sendPacket(appendCRC(command.getPacket()));
		int length = reply.length - 2;
		if (length < 2 || crc16(reply, 0, length) != (((reply[length] & 0xFF) << 8) | (reply[length + 1] & 0xFF)))
			throw new CRCException("Reply to " + command + " failed its CRC check");
		byte[] readBuffer = Arrays.copyOf(reply, length);
		return new CommandResponse(readBuffer[length - 1] & 0xFF, readBuffer);
	}

	/** Sends a data packet, such as a page after ReceiveData, and turns its answer into a status. */
	public CommandResponse sendDataBufferAppendCRC(String description, byte[] page) throws IOErrorOnRead, IOErrorOnWrite {
		byte[] reply = sendBytesAddCRC(description, page);
		int status = reply[0] == DATA_ACKNOWLEDGED ? CommandResponse.ACKNOWLEDGED
				: reply[0] == DATA_TIMED_OUT ? CommandResponse.TIMED_OUT : CommandResponse.NOT_ACKNOWLEDGED;
		return new CommandResponse(status, reply);
	}

	/** Sends a data packet and returns the detector's one-byte answer. */
	public byte[] sendBytesAddCRC(String description, byte[] data) throws IOErrorOnRead, IOErrorOnWrite {
		Logger.getRootLogger().debug(description + ": " + data.length + " bytes");
		return dongle.sendData(appendCRC(data));
	}

	private static byte[] appendCRC(byte[] packet) {
		byte[] frame = Arrays.copyOf(packet, packet.length + 2);
		int crc = crc16(packet, 0, packet.length);
		frame[packet.length] = (byte) (crc >> 8);
		frame[packet.length + 1] = (byte) crc;
		return frame;
	}

	/** CRC-16/CCITT of length bytes from offset, start value 0xFFFF. */
	public static int crc16(byte[] bytes, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}
}
