// Stand-in for the outside ASN.1/X.509 library: an IA5String, handed on to BouncyCastle.
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

/**
 * An ASN.1 IA5String.
 */
public class ASN1IA5String implements ASN1Encodable {

	private final String value;

	/**
	 * Creates the string.
	 */
	public ASN1IA5String(String value) {
		this.value = value;
	}

	/**
	 * Returns the text.
	 */
	public String getString() {
		return value;
	}

	/**
	 * Returns the DER IA5String.
	 */
	public ASN1Primitive toASN1Primitive() {
		return new DERIA5String(value);
	}
}
