// Stand-in for the outside ASN.1/X.509 library: the exception for ASN.1 coding errors.
package codec.asn1;

/**
 * Signals an ASN.1 coding error.
 */
public class ASN1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public ASN1Exception() {
	}

	/**
	 * Creates the exception with a message.
	 */
	public ASN1Exception(String message) {
		super(message);
	}
}
