/*
 * The detector checks every packet with CRC-16/CCITT-FALSE; the stand-in uses the same function,
 * so only its published check value shows that the link would agree with a real detector.
 */
package com.raldavo.microclip.communications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class USBCommandSenderTest {
	@Test
	void crcIsCcittFalse() {
		assertEquals(0x29B1, USBCommandSender.crc16("123456789".getBytes(), 0, 9));
	}
}
