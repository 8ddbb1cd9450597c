// Stand-in for the outside ASN.1/X.509 library: an OCTET STRING, handed on to BouncyCastle.
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class ASN1OctetString implements ASN1Encodable {

	private final byte[] content;

	/**
	 * Creates the octet string from its content octets.
	 */
	public ASN1OctetString(byte[] content) {
		this.content = content.clone();
	}

	/**
	 * Returns the content octets.
	 */
	public byte[] getByteArray() {
		return content.clone();
	}

	/**
	 * Returns the DER OCTET STRING.
	 */
	public ASN1Primitive toASN1Primitive() {
		return new DEROctetString(content);
	}
}
