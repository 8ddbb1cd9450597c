// Stand-in for the outside ASN.1/X.509 library: Base64 coding, handed on to BouncyCastle.
package codec;

/**
 * Standard Base64 without line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the bytes as one line of standard Base64.
	 */
	public static String encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.toBase64String(data);
	}

	/**
	 * Decodes standard Base64; whitespace is skipped.
	 */
	public static byte[] decode(String s) {
		return org.bouncycastle.util.encoders.Base64.decode(s);
	}
}
