// Stand-in for the outside ASN.1/X.509 library: an object identifier, handed on to BouncyCastle.
package codec.asn1;

/**
 * An ASN.1 OBJECT IDENTIFIER.
 */
public class ASN1ObjectIdentifier {

	private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;

	/**
	 * Parses a dotted identifier such as "2.5.29.15".
	 */
	public ASN1ObjectIdentifier(String dotted) {
		this(new org.bouncycastle.asn1.ASN1ObjectIdentifier(dotted));
	}

	/**
	 * Wraps a BouncyCastle identifier.
	 */
	public ASN1ObjectIdentifier(org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	/**
	 * Returns the BouncyCastle identifier.
	 */
	public org.bouncycastle.asn1.ASN1ObjectIdentifier toBC() {
		return oid;
	}

	/**
	 * Returns the plain dotted form.
	 */
	@Override
	public String toString() {
		return oid.getId();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ASN1ObjectIdentifier && oid.equals(((ASN1ObjectIdentifier) o).oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}
}
