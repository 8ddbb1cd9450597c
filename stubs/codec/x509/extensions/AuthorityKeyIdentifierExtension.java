// Stand-in for the outside ASN.1/X.509 library: the AuthorityKeyIdentifier extension, handed on
// to BouncyCastle.
package codec.x509.extensions;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

import codec.x509.X509Extension;

/**
 * The AuthorityKeyIdentifier extension (2.5.29.35), not critical:
 * SEQUENCE { [0] keyIdentifier, [2] authorityCertSerialNumber }, both optional.
 */
public class AuthorityKeyIdentifierExtension extends X509Extension {

	private byte[] keyId;

	private BigInteger serial;

	/**
	 * Creates the extension with neither field.
	 */
	public AuthorityKeyIdentifierExtension() {
		super(Extension.authorityKeyIdentifier, false);
		update();
	}

	/**
	 * Sets the key identifier.
	 */
	public void setKeyIdentifier(byte[] keyId) {
		this.keyId = keyId;
		update();
	}

	/**
	 * Sets the serial number of the issuer's certificate.
	 */
	public void setCertSerialNumber(BigInteger serial) {
		this.serial = serial;
		update();
	}

	private void update() {
		setValue(new AuthorityKeyIdentifier(keyId, null, serial));
	}
}
