// Stand-in for the outside ASN.1/X.509 library: the SubjectKeyIdentifier extension, handed on to
// BouncyCastle.
package codec.x509.extensions;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

import codec.x509.X509Extension;

/**
 * The SubjectKeyIdentifier extension (2.5.29.14), not critical.
 */
public class SubjectKeyIdentifierExtension extends X509Extension {

	/**
	 * Creates the extension with an empty key identifier.
	 */
	public SubjectKeyIdentifierExtension() {
		super(Extension.subjectKeyIdentifier, false);
		setKeyIdentifier(new byte[0]);
	}

	/**
	 * Sets the key identifier.
	 */
	public void setKeyIdentifier(byte[] keyId) {
		setValue(new SubjectKeyIdentifier(keyId));
	}
}
