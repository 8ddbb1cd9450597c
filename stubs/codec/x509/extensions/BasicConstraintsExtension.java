// Stand-in for the outside ASN.1/X.509 library: the BasicConstraints extension, handed on to
// BouncyCastle.
package codec.x509.extensions;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;

import codec.x509.X509Extension;

/**
 * The BasicConstraints extension (2.5.29.19): SEQUENCE { cA BOOLEAN DEFAULT FALSE }.
 */
public class BasicConstraintsExtension extends X509Extension {

	/**
	 * Creates the extension with the given cA flag and criticality.
	 */
	public BasicConstraintsExtension(boolean cA, boolean critical) {
		super(Extension.basicConstraints, critical);
		setValue(new BasicConstraints(cA));
	}
}
