// Stand-in for the outside ASN.1/X.509 library: builds key objects from their encodings through
// the installed providers, then BouncyCastle.
package codec.x509;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import codec.asn1.DEREncoder;

/**
 * Internal helper: turns SubjectPublicKeyInfo and PrivateKeyInfo structures into keys. The key
 * factory is looked up by the algorithm OID through the installed providers first, so the key
 * classes match those of the program's key pair generators, then by a common name, then in
 * BouncyCastle.
 */
public final class Keys {

	private static Provider bc;

	private Keys() {
	}

	/**
	 * Builds the public key; an unknown algorithm gives a plain key holding the encoding.
	 */
	public static PublicKey toPublicKey(SubjectPublicKeyInfo info) {
		final String oid = info.getAlgorithm().getAlgorithm().getId();
		final byte[] encoded = DEREncoder.encode(info);
		KeyFactory kf = factory(oid);
		if (kf != null) {
			try {
				return kf.generatePublic(new X509EncodedKeySpec(encoded));
			} catch (Exception e) {
				// fall through to the plain key
			}
		}
		return new PublicKey() {
			private static final long serialVersionUID = 1L;

			public String getAlgorithm() {
				return oid;
			}

			public String getFormat() {
				return "X.509";
			}

			public byte[] getEncoded() {
				return encoded.clone();
			}
		};
	}

	/**
	 * Builds the private key.
	 *
	 * @throws IllegalArgumentException if no key factory can build it
	 */
	public static PrivateKey toPrivateKey(PrivateKeyInfo info) {
		String oid = info.getPrivateKeyAlgorithm().getAlgorithm().getId();
		KeySpec spec = new PKCS8EncodedKeySpec(DEREncoder.encode(info));
		KeyFactory kf = factory(oid);
		try {
			return kf.generatePrivate(spec);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot build a private key for " + oid, e);
		}
	}

	private static KeyFactory factory(String oid) {
		try {
			return KeyFactory.getInstance(oid);
		} catch (Exception e) {
			// try a name, then BouncyCastle
		}
		String name = oid.equals("1.2.840.113549.1.1.1") ? "RSA"
				: oid.equals("1.2.840.10040.4.1") ? "DSA"
				: oid.equals("1.2.840.10045.2.1") ? "EC" : null;
		try {
			if (name != null) {
				return KeyFactory.getInstance(name);
			}
		} catch (Exception e) {
			// try BouncyCastle
		}
		try {
			return KeyFactory.getInstance(oid, bouncyCastle());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the one BouncyCastle provider of this library, never installed.
	 */
	public static synchronized Provider bouncyCastle() {
		if (bc == null) {
			bc = new BouncyCastleProvider();
		}
		return bc;
	}
}
