// Stand-in for the outside ASN.1/X.509 library: an X.509 GeneralName, handed on to BouncyCastle.
package codec.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

import codec.asn1.ASN1IA5String;
import codec.asn1.DERDecoder;

/**
 * An X.509 GeneralName CHOICE.
 */
public class GeneralName implements ASN1Encodable {

	private org.bouncycastle.asn1.x509.GeneralName name;

	/**
	 * Creates an empty name.
	 */
	public GeneralName() {
	}

	/**
	 * Chooses rfc822Name with the given e-mail address.
	 */
	public void setRfc822Name(ASN1IA5String email) {
		name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.rfc822Name,
				email.getString());
	}

	/**
	 * Reads one GeneralName; of a SEQUENCE OF GeneralName the first is taken.
	 */
	public void decode(DERDecoder dec) throws IOException {
		ASN1Primitive obj = dec.readObject();
		if (obj instanceof ASN1Sequence) {
			obj = ((ASN1Sequence) obj).getObjectAt(0).toASN1Primitive();
		}
		name = org.bouncycastle.asn1.x509.GeneralName.getInstance(obj);
	}

	/**
	 * Returns the chosen value: an ASN1IA5String for rfc822Name, dNSName and URI, else the
	 * BouncyCastle value.
	 */
	public Object getGeneralName() {
		ASN1Encodable v = name.getName();
		return v instanceof ASN1String ? new ASN1IA5String(((ASN1String) v).getString()) : v;
	}

	/**
	 * Returns the DER GeneralName.
	 */
	public ASN1Primitive toASN1Primitive() {
		return name.toASN1Primitive();
	}
}
