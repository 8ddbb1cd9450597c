// Stand-in for the outside JCA provider library: byte array helpers.
package de.flexiprovider.common.util;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Comparison and hex coding of byte arrays.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	/**
	 * Tells whether both arrays hold the same bytes (or both are null).
	 */
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Two lower-case hex digits per byte, without separators.
	 */
	public static String toHexString(byte[] a) {
		return HexFormat.of().formatHex(a);
	}

	/**
	 * The inverse of {@link #toHexString(byte[])}; whitespace is skipped, either case is read.
	 */
	public static byte[] fromHexString(String s) {
		return HexFormat.of().parseHex(s.replaceAll("\\s", ""));
	}
}
