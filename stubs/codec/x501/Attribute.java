// Stand-in for the outside ASN.1/PKCS library: an X.501 attribute, handed on to BouncyCastle.
package codec.x501;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1OctetString;
import codec.asn1.ASN1SetOf;
import codec.pkcs7.Data;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * An attribute <code>SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }</code>.
 */
public class Attribute {

	private final ASN1ObjectIdentifier type;

	private final ASN1SetOf values = new ASN1SetOf();

	/**
	 * Creates an attribute of type id-data with the given single value.
	 * @param value the value
	 */
	public Attribute(Data value) {
		type = new ASN1ObjectIdentifier(PKCSObjectIdentifiers.data);
		values.add(value);
	}

	/**
	 * Creates an attribute from a decoded one; OCTET STRING values become ASN1OctetString, other
	 * values are kept as they are.
	 * @param attribute the decoded attribute
	 */
	public Attribute(org.bouncycastle.asn1.pkcs.Attribute attribute) {
		type = new ASN1ObjectIdentifier(attribute.getAttrType());
		for (ASN1Encodable value : attribute.getAttributeValues()) {
			if (value instanceof org.bouncycastle.asn1.ASN1OctetString) {
				values.add(new ASN1OctetString(((org.bouncycastle.asn1.ASN1OctetString) value).getOctets()));
			} else {
				values.add(value);
			}
		}
	}

	/**
	 * Returns a component of the attribute sequence.
	 * @param index 0 for the type, 1 for the set of values
	 * @return the type (ASN1ObjectIdentifier) or the values (ASN1SetOf)
	 */
	public Object get(int index) {
		return index == 0 ? type : values;
	}

	/**
	 * Returns the attribute as a BouncyCastle attribute.
	 * @return the attribute
	 */
	public org.bouncycastle.asn1.pkcs.Attribute toBC() {
		ASN1Encodable[] encodables = new ASN1Encodable[values.size()];
		for (int i = 0; i < encodables.length; i++) {
			Object value = values.get(i);
			encodables[i] = value instanceof ASN1OctetString
					? new DEROctetString(((ASN1OctetString) value).getByteArray()) : (ASN1Encodable) value;
		}
		return new org.bouncycastle.asn1.pkcs.Attribute(type.toBC(), new DERSet(encodables));
	}
}
