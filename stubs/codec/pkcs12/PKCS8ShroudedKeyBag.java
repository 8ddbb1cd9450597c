// Stand-in for the outside ASN.1/PKCS library: a PKCS#12 shrouded key bag, handed on to BouncyCastle.
package codec.pkcs12;

import codec.x509.Keys;

import java.security.PrivateKey;

import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * A PKCS#8 shrouded key bag: a password-encrypted private key.
 */
public class PKCS8ShroudedKeyBag {

	private final PKCS8EncryptedPrivateKeyInfo info;

	PKCS8ShroudedKeyBag(PKCS8EncryptedPrivateKeyInfo info) {
		this.info = info;
	}

	/**
	 * Decrypts the private key.
	 * @param password the password, possibly empty
	 * @return the private key
	 * @throws PKCSException if the key cannot be decrypted
	 */
	public PrivateKey getPrivateKey(char[] password) throws PKCSException {
		return Keys.toPrivateKey(info.decryptPrivateKeyInfo(AuthenticatedSafe.decryptor(password)));
	}
}
