// Stand-in for the outside ASN.1/PKCS library: a PKCS#9 attribute set, handed on to BouncyCastle.
package codec.pkcs9;

import codec.asn1.ASN1SetOf;
import codec.x501.Attribute;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

/**
 * A <code>SET OF Attribute</code>, as in a certification request.
 */
public class Attributes extends ASN1SetOf {

	/**
	 * Creates an empty attribute set.
	 */
	public Attributes() {
	}

	/**
	 * Creates the attribute set from a decoded SET OF Attribute.
	 * @param set the decoded set
	 */
	public Attributes(ASN1Set set) {
		for (ASN1Encodable attribute : set) {
			add(new Attribute(org.bouncycastle.asn1.pkcs.Attribute.getInstance(attribute)));
		}
	}

	/**
	 * Returns the set as a BouncyCastle DER set.
	 * @return the set of attributes
	 */
	public ASN1Set toBC() {
		ASN1Encodable[] attributes = new ASN1Encodable[size()];
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = ((Attribute) get(i)).toBC();
		}
		return new DERSet(attributes);
	}
}
