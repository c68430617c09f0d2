/*
 * A 16-bit unsigned value as the detector stores it, such as a gas reading in tenths.
 */
package com.raldavo.microclip.data.primitives;

public class UnsignedShort {
	private final int value;

	public UnsignedShort(long value) {
		this.value = (int) (value & 0xFFFF);
	}

	public int intValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	/** The value read as tenths: 209 gives "20.9". */
	public String toOneTenthString() {
		return value / 10 + "." + value % 10;
	}
}
