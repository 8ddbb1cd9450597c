// Stand-in for the outside ASN.1/PKCS library: the PKCS#12 authenticated safe, handed on to BouncyCastle.
package codec.pkcs12;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import codec.x509.Keys;

/**
 * The authenticated safe of a PFX: a sequence of content items, each holding safe contents.
 */
public class AuthenticatedSafe {

	/** A content item in plain data. */
	public static final int NO_PROTECTION = 0;

	/** A content item encrypted with a password. */
	public static final int PASSWORD_PROTECTION = 1;

	/** A content item enveloped for a public key. */
	public static final int PUBLIC_KEY_PROTECTION = 2;

	/** The provider for password-based encryption, independent of the installed ones. */
	static final Provider PROVIDER = Keys.bouncyCastle();

	private final ContentInfo[] items;

	AuthenticatedSafe(ContentInfo[] items) {
		this.items = items;
	}

	/**
	 * Returns the protection of each content item.
	 * @return one of the protection constants per item
	 */
	public int[] getProtectionMode() {
		int[] modes = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
				modes[i] = PASSWORD_PROTECTION;
			} else if (items[i].getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
				modes[i] = PUBLIC_KEY_PROTECTION;
			}
		}
		return modes;
	}

	/**
	 * Returns the bags of an unprotected content item.
	 * @param i the index of the item
	 * @return the safe contents
	 * @throws PKCSException if the item cannot be read
	 */
	public SafeContents getSafeContents(int i) throws PKCSException {
		return new SafeContents(new PKCS12SafeBagFactory(items[i]).getSafeBags());
	}

	/**
	 * Decrypts a password-protected content item and returns its bags.
	 * @param i the index of the item
	 * @param password the password, possibly empty
	 * @return the safe contents
	 * @throws PKCSException if the item cannot be decrypted
	 */
	public SafeContents getSafeContents(int i, char[] password) throws PKCSException {
		return new SafeContents(new PKCS12SafeBagFactory(items[i], decryptor(password)).getSafeBags());
	}

	/**
	 * Enveloped content items are not supported.
	 * @param i the index of the item
	 * @param key the private key of the recipient
	 * @param cert the certificate of the recipient
	 * @return never
	 */
	public SafeContents getSafeContents(int i, PrivateKey key, X509Certificate cert) {
		throw new UnsupportedOperationException("Public-key protected PKCS#12 contents are not supported.");
	}

	static InputDecryptorProvider decryptor(char[] password) {
		return new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(PROVIDER).setTryWrongPKCS12Zero(true)
				.build(password);
	}
}
