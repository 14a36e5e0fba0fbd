package com.calralia.tools.encoding;

/**
 * Hex text of bytes.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * The bytes as lowercase hex, two digits each.
	 */
	public static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(DIGITS[(b[i] >> 4) & 0xf]);
			sb.append(DIGITS[b[i] & 0xf]);
		}
		return sb.toString();
	}
}
