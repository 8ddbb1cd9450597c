// Stand-in for the outside ASN.1/X.509 library: an ASN.1 BOOLEAN value.
package codec.asn1;

/**
 * An ASN.1 BOOLEAN.
 */
public class ASN1Boolean {

	private final boolean value;

	/**
	 * Creates the value.
	 */
	public ASN1Boolean(boolean value) {
		this.value = value;
	}

	/**
	 * Returns the value.
	 */
	public boolean isTrue() {
		return value;
	}
}
