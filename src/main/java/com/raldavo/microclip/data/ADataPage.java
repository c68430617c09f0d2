/*
 * Base of the detector's 264-byte settings pages. A page is a list of named fields laid out one
 * after another from byte 0: a field of one or two bytes holds an unsigned number (two bytes
 * little-endian), a field given a negative size holds that many bytes of space-padded text, and
 * any other size holds raw bytes. Bytes past the fields are kept as read.
 */
package com.raldavo.microclip.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class ADataPage {
	public static final int PAGE_SIZE = 264;

	/** Field name to {offset, size}, sizes as in the class comment. */
	private final Map<String, int[]> layout;
	private final byte[] bytes = new byte[PAGE_SIZE];

	protected ADataPage(InputStream is, Map<String, int[]> layout) throws IOException {
		this.layout = layout;
		is.readNBytes(bytes, 0, PAGE_SIZE);
	}

	/** Builds a layout from name and size pairs, each field placed after the one before. */
	protected static Map<String, int[]> layout(Object... namesAndSizes) {
		Map<String, int[]> layout = new LinkedHashMap<String, int[]>();
		int offset = 0;
		for (int i = 0; i < namesAndSizes.length; i += 2) {
			int size = (Integer) namesAndSizes[i + 1];
			layout.put((String) namesAndSizes[i], new int[] { offset, size });
			offset += Math.abs(size);
		}
		return layout;
	}

	public Set<String> getFieldNames() {
		return layout.keySet();
	}

	public int getNumber(String name) {
		int[] field = layout.get(name);
		int value = bytes[field[0]] & 0xFF;
		return field[1] == 2 ? value | (bytes[field[0] + 1] & 0xFF) << 8 : value;
	}

	public void setNumber(String name, int value) {
		int[] field = layout.get(name);
		bytes[field[0]] = (byte) value;
		if (field[1] == 2)
			bytes[field[0] + 1] = (byte) (value >> 8);
	}

	public byte[] getBytes(String name) {
		int[] field = layout.get(name);
		return Arrays.copyOfRange(bytes, field[0], field[0] + Math.abs(field[1]));
	}

	public String getText(String name) {
		return new String(getBytes(name), StandardCharsets.ISO_8859_1);
	}

	/** Stores the text cut or padded with spaces to the field's length. */
	public void setText(String name, String text) {
		int[] field = layout.get(name);
		byte[] padded = String.format("%-" + -field[1] + "s", text).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(padded, 0, bytes, field[0], -field[1]);
	}

	/** Copies the page, with any values set since it was read, into a page buffer. */
	public void writeTo(byte[] buffer) {
		System.arraycopy(bytes, 0, buffer, 0, Math.min(buffer.length, PAGE_SIZE));
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" [");
		for (String name : layout.keySet()) {
			int size = layout.get(name)[1];
			String value = size < 0 ? '"' + getText(name) + '"' : size > 2 ? Arrays.toString(getBytes(name)) : String.valueOf(getNumber(name));
			text.append(name).append('=').append(value).append("; ");
		}
		return text.append(']').toString();
	}
}
