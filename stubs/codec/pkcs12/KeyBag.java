// Stand-in for the outside ASN.1/PKCS library: a PKCS#12 key bag, handed on to BouncyCastle.
package codec.pkcs12;

import codec.x509.Keys;

import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * A key bag: an unencrypted private key.
 */
public class KeyBag {

	private final PrivateKeyInfo info;

	KeyBag(PrivateKeyInfo info) {
		this.info = info;
	}

	/**
	 * Returns the private key.
	 * @return the private key
	 */
	public PrivateKey getPrivateKey() {
		return Keys.toPrivateKey(info);
	}
}
