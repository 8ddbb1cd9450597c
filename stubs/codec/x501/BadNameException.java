// Stand-in for the outside ASN.1/X.509 library: the exception for unparsable distinguished names.
package codec.x501;

/**
 * Signals a distinguished name that cannot be parsed.
 */
public class BadNameException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public BadNameException() {
	}

	/**
	 * Creates the exception with a message.
	 */
	public BadNameException(String message) {
		super(message);
	}
}
