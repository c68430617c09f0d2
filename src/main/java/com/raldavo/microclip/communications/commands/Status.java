/*
 * Asks the detector for a status byte. Status(0) after VerifyBootloader answers the state of the
 * firmware check, which the static checks below decode from the reply's first byte.
 */
package com.raldavo.microclip.communications.commands;

public class Status extends ACommand {
	public static final int CODE = 0x0E;

	/** Firmware check states; a state's status byte is its ordinal plus one. */
	public enum BootloaderStatus {
		Working, CheckPassed, FailedInvalidFiletype, FailedInvalidHW, FailedLowBattery, FailedInvalidCRC
	}

	public Status(int statusType) {
		super(CODE, statusType);
	}

	/** The firmware check state in a Status(0) reply, or null for a status byte of no state. */
	public static BootloaderStatus CheckStatus_Bootloader(byte[] readBuffer) {
		int code = readBuffer[0] & 0xFF;
		return code >= 1 && code <= BootloaderStatus.values().length ? BootloaderStatus.values()[code - 1] : null;
	}

	public static boolean CheckStatus_BootloaderWorking(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.Working;
	}

	public static boolean CheckStatus_BootloaderCheckPassed(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.CheckPassed;
	}

	public static boolean CheckStatus_BootloaderFailedInvalidFiletype(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.FailedInvalidFiletype;
	}

	public static boolean CheckStatus_BootloaderFailedInvalidHW(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.FailedInvalidHW;
	}

	public static boolean CheckStatus_BootloaderFailedLowBattery(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.FailedLowBattery;
	}

	public static boolean CheckStatus_BootloaderFailedInvalidCRC(byte[] readBuffer) {
		return CheckStatus_Bootloader(readBuffer) == BootloaderStatus.FailedInvalidCRC;
	}
}
