// Stand-in for the outside ASN.1/PKCS library: PKCS#7 Data content, handed on to BouncyCastle.
package codec.pkcs7;

import codec.asn1.ASN1OctetString;

/**
 * PKCS#7 Data content: an OCTET STRING (type id-data).
 */
public class Data extends ASN1OctetString {

	/**
	 * Creates a Data content holding the given octets.
	 * @param content the content octets
	 */
	public Data(byte[] content) {
		super(content);
	}
}
