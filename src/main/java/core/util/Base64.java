package core.util;

/**
 * Base64 text for the XML formats (hybrid XML-zip and XML signatures).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes bytes as one line of standard Base64 with padding.
	 *
	 * @param b the bytes
	 * @return the Base64 text
	 */
	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Decodes Base64 text; blanks and line breaks are ignored.
	 *
	 * @param s the Base64 text
	 * @return the bytes
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
