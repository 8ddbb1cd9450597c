package core.util;

/**
 * Small helpers for the text the views show.
 */
public class StringTools {

	private StringTools() {
	}

	/**
	 * Upper-cases the first letter of each blank-separated word and leaves the rest as it is, e.g.
	 * "test ca" gives "Test Ca".
	 *
	 * @param s the text, may be null
	 * @return the capitalised text, or null for null
	 */
	public static String firstLetterUpperCaseOfEachWord(String s) {
		if (s == null)
			return null;
		char[] chars = s.toCharArray();
		boolean wordStart = true;
		for (int i = 0; i < chars.length; i++) {
			if (wordStart)
				chars[i] = Character.toUpperCase(chars[i]);
			wordStart = chars[i] == ' ';
		}
		return new String(chars);
	}

	/**
	 * Formats bytes as upper-case hex. "box" gives pairs separated by blanks with a line break
	 * after every 8 bytes, "dotted" gives one line of pairs joined by dots, anything else plain
	 * hex.
	 *
	 * @param b the bytes, may be null
	 * @param format "box", "dotted" or anything else
	 * @return the formatted text, "" for null
	 */
	public static String getFormatedStringOfBytes(byte[] b, String format) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				if ("box".equals(format))
					sb.append(i % 8 == 0 ? '\n' : ' ');
				else if ("dotted".equals(format))
					sb.append('.');
			}
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Inserts a line break after every n characters. Line breaks already in the text are dropped
	 * first.
	 *
	 * @param s the text
	 * @param n the line length
	 * @return the wrapped text, without a trailing line break
	 */
	public static String lineBreakAfterNchars(String s, int n) {
		String plain = s.replace("\r", "").replace("\n", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < plain.length(); i += n) {
			if (i > 0)
				sb.append('\n');
			sb.append(plain, i, Math.min(i + n, plain.length()));
		}
		return sb.toString();
	}
}
