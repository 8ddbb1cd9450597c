// Stand-in for the outside ASN.1/X.509 library: the exception for malformed encodings.
package codec;

/**
 * Signals a malformed encoding.
 */
public class CorruptedCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public CorruptedCodeException() {
	}

	/**
	 * Creates the exception with a message.
	 */
	public CorruptedCodeException(String message) {
		super(message);
	}
}
