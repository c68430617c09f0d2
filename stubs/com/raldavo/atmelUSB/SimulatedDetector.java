/*
 * Device stand-in: a simulated gas detector, not the real one, answering the IR link protocol
 * over a memory image of 264-byte pages. Page 0 is the address page, whose little-endian words
 * name the gas master and temporary pages (H2S, CO, O2, LEL, in the order of the gas mask bits),
 * the factory and unit pages and the log pages; bytes 30 to 37 hold the second at which the
 * detector's clock started. Until IRMode, and after NormalMode, every command but the baud rates
 * and the packet size times out. Packets and replies carry the link's CRC-16; a reply is its data,
 * the command code and a status (0 acknowledged, 1 not acknowledged, 3 timed out).
 */
package com.raldavo.atmelUSB;

import com.raldavo.microclip.communications.USBCommandSender;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

class SimulatedDetector {
	static final int PAGE_SIZE = 264;
	static final int PAGES = 512;
	private static final int ACK = 0, NAK = 1, TIMED_OUT = 3;
	private static final byte DATA_ACK = (byte) 0xF6, DATA_NAK = 0x15, DATA_TIMED_OUT = (byte) 0xD7;
	/** Firmware check states answered by Status(0): working, passed, bad file type, bad CRC. */
	private static final int WORKING = 1, CHECK_PASSED = 2, INVALID_FILETYPE = 3, INVALID_CRC = 6;
	/** Offsets of the factory and unit page numbers in the address page; gas i sits at 4 * i. */
	private static final int FACTORY_ENTRY = 16, UNIT_ENTRY = 20, CLOCK_START = 30;
	private static final int SERIAL_LENGTH = 16, FIRMWARE_OFFSET = 16;

	private final FileChannel image;
	private boolean irMode, factoryMode, awaitingData, checkPending;
	private long pointer, uploadStart = -1;
	private int packetSize = PAGE_SIZE;
	private int checkResult = INVALID_FILETYPE;
	/** Memory reads and writes still answered before the timeouts start, and the timeouts left. */
	private int answeredBeforeTimeouts, timeouts;

	SimulatedDetector(FileChannel image, int answeredBeforeTimeouts, int timeouts) {
		this.image = image;
		this.answeredBeforeTimeouts = answeredBeforeTimeouts;
		this.timeouts = timeouts;
	}

	byte[] command(byte[] packet) throws IOException {
		int code = packet.length > 2 ? packet[0] & 0xFF : 0;
		ByteBuffer parameters = ByteBuffer.wrap(packet, 1, Math.max(0, packet.length - 3)).slice().order(ByteOrder.LITTLE_ENDIAN);
		if (!crcMatches(packet))
			return reply(code, NAK);
		if (!irMode && code != 0x01 && code != 0x02 && code != 0x03 && code != 0x05)
			return reply(code, TIMED_OUT);
		switch (code) {
		case 0x01: // SetDongleBaudRate
		case 0x02: // SetBaudRate: the stand-in link has no speed to set
		case 0x12: // AVTest
		case 0x13: // ForceBootLoading
			return reply(code, ACK);
		case 0x03: // IRMode
			irMode = true;
			return reply(code, ACK);
		case 0x04: // NormalMode
			irMode = false;
			factoryMode = false;
			return reply(code, ACK);
		case 0x05: // SetDataPacketSize
			packetSize = parameters.getShort() & 0xFFFF;
			return reply(code, ACK);
		case 0x06: // SetAddress
			pointer = (long) (parameters.getShort() & 0xFFFF) * PAGE_SIZE + (parameters.getShort() & 0xFFFF);
			return reply(code, ACK);
		case 0x07: // SendData
			if (timesOut())
				return reply(code, TIMED_OUT);
			if (pointer + packetSize > image.size())
				return reply(code, NAK);
			byte[] data = read(pointer, packetSize);
			pointer += packetSize;
			return reply(code, ACK, data);
		case 0x08: // ReceiveData
			awaitingData = true;
			return reply(code, ACK);
		case 0x09: // FirmwareRev
			return reply(code, ACK, read((long) page(FACTORY_ENTRY) * PAGE_SIZE + FIRMWARE_OFFSET, 4));
		case 0x0A: // FactoryMode
			factoryMode = true;
			return reply(code, ACK);
		case 0x0B: // RefreshUnitSettings: the serial number changes only in factory mode
			copyTempToMaster(UNIT_ENTRY);
			byte[] factory = read((long) page(FACTORY_ENTRY + 2) * PAGE_SIZE, PAGE_SIZE);
			if (!factoryMode)
				System.arraycopy(read((long) page(FACTORY_ENTRY) * PAGE_SIZE, SERIAL_LENGTH), 0, factory, 0, SERIAL_LENGTH);
			write((long) page(FACTORY_ENTRY) * PAGE_SIZE, factory);
			return reply(code, ACK);
		case 0x0C: // RefreshGasSettings
			int refreshMask = parameters.get();
			for (int gas = 0; gas < 4; gas++)
				if ((refreshMask & (1 << gas)) != 0)
					copyTempToMaster(4 * gas);
			return reply(code, ACK);
		case 0x0D: // CalibrateGas: the value becomes the calibration gas, the first word of the page
			int calibrateMask = parameters.get();
			byte[] value = Arrays.copyOfRange(packet, 2, 4);
			for (int gas = 0; gas < 4; gas++)
				if ((calibrateMask & (1 << gas)) != 0)
					write((long) page(4 * gas) * PAGE_SIZE, value);
			return reply(code, ACK);
		case 0x0E: // Status: Status(0) reports the firmware check, working once, then its result
			int state = 0;
			if (parameters.get() == 0) {
				state = checkPending ? WORKING : checkResult;
				checkPending = false;
			}
			return reply(code, ACK, (byte) state);
		case 0x0F: // GetTime
			long clockStart = ByteBuffer.wrap(read(CLOCK_START, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
			int seconds = (int) (System.currentTimeMillis() / 1000 - clockStart);
			return reply(code, ACK, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array());
		case 0x10: // LockMemory: an upload starts at the pointer
			uploadStart = pointer;
			return reply(code, ACK);
		case 0x11: // VerifyBootloader: the upload must end with the CRC-16 of what comes before
			int length = uploadStart < 0 ? 0 : (int) (pointer - uploadStart);
			checkResult = length < 3 ? INVALID_FILETYPE : crcMatches(read(uploadStart, length)) ? CHECK_PASSED : INVALID_CRC;
			checkPending = true;
			return reply(code, ACK);
		default:
			return reply(code, NAK);
		}
	}

	/** A data packet after ReceiveData is written at the pointer, which moves past it. */
	byte[] data(byte[] packet) throws IOException {
		if (!awaitingData || timesOut())
			return new byte[] { DATA_TIMED_OUT };
		awaitingData = false;
		int length = packet.length - 2;
		if (!crcMatches(packet) || pointer + length > image.size())
			return new byte[] { DATA_NAK };
		write(pointer, Arrays.copyOf(packet, length));
		pointer += length;
		return new byte[] { DATA_ACK };
	}

	private boolean timesOut() {
		return answeredBeforeTimeouts-- <= 0 && timeouts-- > 0;
	}

	private void copyTempToMaster(int entry) throws IOException {
		write((long) page(entry) * PAGE_SIZE, read((long) page(entry + 2) * PAGE_SIZE, PAGE_SIZE));
	}

	private int page(int entry) throws IOException {
		byte[] word = read(entry, 2);
		return (word[0] & 0xFF) | (word[1] & 0xFF) << 8;
	}

	private static boolean crcMatches(byte[] packet) {
		int n = packet.length - 2;
		return n >= 0 && USBCommandSender.crc16(packet, 0, n) == (((packet[n] & 0xFF) << 8) | (packet[n + 1] & 0xFF));
	}

	private static byte[] reply(int code, int status, byte... data) {
		byte[] reply = Arrays.copyOf(data, data.length + 4);
		reply[data.length] = (byte) code;
		reply[data.length + 1] = (byte) status;
		int crc = USBCommandSender.crc16(reply, 0, data.length + 2);
		reply[data.length + 2] = (byte) (crc >> 8);
		reply[data.length + 3] = (byte) crc;
		return reply;
	}

	private byte[] read(long position, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining() && image.read(buffer, position + buffer.position()) > 0) {
		}
		return buffer.array();
	}

	private void write(long position, byte[] bytes) throws IOException {
		image.write(ByteBuffer.wrap(bytes), position);
	}

	/**
	 * Writes the memory of a detector as it might come from the factory: default gas settings, a
	 * blank serial number, firmware 1.0.15.0, a few event log entries and a short datalog; all other
	 * memory is erased (0xFF). Its clock started thirty days before now.
	 */
	static void writeFreshImage(FileChannel image, long nowSeconds) throws IOException {
		ByteBuffer memory = ByteBuffer.allocate(PAGES * PAGE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		Arrays.fill(memory.array(), 13 * PAGE_SIZE, PAGES * PAGE_SIZE, (byte) 0xFF);
		// address page: gas master/temp pairs, factory, unit, event log, datalog start and end
		for (int word : new int[] { 1, 5, 2, 6, 3, 7, 4, 8, 9, 10, 11, 12, 13, 16, PAGES - 1 })
			memory.putShort((short) word);
		memory.putLong(CLOCK_START, nowSeconds - 30L * 24 * 3600);
		// calGas, calInterval, bumpInterval, lowAlarm, highAlarm, twaAlarm, stelAlarm, stelInterval, sensorMax
		int[][] gasDefaults = {
				{ 250, 180, 30, 100, 150, 100, 150, 15, 1000 },
				{ 1000, 180, 30, 350, 2000, 350, 2000, 15, 5000 },
				{ 209, 180, 30, 195, 235, 0, 0, 0, 300 },
				{ 500, 180, 30, 100, 200, 0, 0, 0, 1000 } };
		for (int gas = 0; gas < 4; gas++)
			for (int page : new int[] { 1 + gas, 5 + gas })
				for (int i = 0; i < gasDefaults[gas].length; i++)
					memory.putShort(page * PAGE_SIZE + 2 * i, (short) gasDefaults[gas][i]);
		for (int page : new int[] { 9, 10 }) {
			memory.position(page * PAGE_SIZE);
			memory.put("                ".getBytes()).put(new byte[] { 1, 0, 15, 0 }).put("REV C   ".getBytes());
		}
		for (int page : new int[] { 11, 12 }) {
			memory.put(page * PAGE_SIZE + 1, (byte) 1); // confidence beep on, language English
			memory.position(page * PAGE_SIZE + 14);
			memory.put(String.format("%-25s%-25s", "WORK SAFE", "").getBytes());
		}
		// event log: seconds, event, gas, peak, duration, six reserved bytes
		memory.position(13 * PAGE_SIZE);
		int[][] events = { { 3600, 1, 1, 120, 45 }, { 7200, 2, 2, 2500, 30 }, { 86400, 6, 4, 209, 0 } };
		for (int[] event : events)
			memory.putInt(event[0]).put((byte) event[1]).put((byte) event[2]).putShort((short) event[3])
					.putShort((short) event[4]).put(new byte[6]);
		// datalog: power up, unit options, gas options, gas readings, a zero, a status, a shutdown
		memory.position(16 * PAGE_SIZE);
		memory.put((byte) 0x06).putInt(0);
		memory.put((byte) 0x03).put((byte) 1).putShort((short) 60);
		for (int gas = 0; gas < 4; gas++)
			memory.put((byte) 0x04).putInt(1).put((byte) (1 << gas)).putShort((short) gasDefaults[gas][3])
					.putShort((short) gasDefaults[gas][4]).putShort((short) gasDefaults[gas][0]);
		for (int minute = 1; minute <= 5; minute++)
			memory.put((byte) 0x01).putInt(60 * minute).putShort((short) (10 * minute)).putShort((short) (5 * minute))
					.putShort((short) (minute - 3)).putShort((short) 0);
		memory.put((byte) 0x02).putInt(330).put((byte) 0x0B);
		memory.put((byte) 0x05).putInt(340).put((byte) 0).putShort((short) 3900);
		memory.put((byte) 0x07).putInt(400);
		image.write(ByteBuffer.wrap(memory.array()), 0);
	}
}
