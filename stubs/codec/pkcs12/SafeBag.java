// Stand-in for the outside ASN.1/PKCS library: a PKCS#12 safe bag, handed on to BouncyCastle.
package codec.pkcs12;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * A safe bag of a PKCS#12 store.
 */
public class SafeBag {

	private final Object value;

	SafeBag(PKCS12SafeBag bag) {
		Object v = bag.getBagValue();
		if (v instanceof PrivateKeyInfo) {
			value = new KeyBag((PrivateKeyInfo) v);
		} else if (v instanceof PKCS8EncryptedPrivateKeyInfo) {
			value = new PKCS8ShroudedKeyBag((PKCS8EncryptedPrivateKeyInfo) v);
		} else if (v instanceof X509CertificateHolder) {
			value = new CertBag((X509CertificateHolder) v);
		} else {
			value = v;
		}
	}

	/**
	 * Returns the bag value: a KeyBag, PKCS8ShroudedKeyBag or CertBag, other bag types as decoded.
	 * @return the bag value
	 */
	public Object getBagValue() {
		return value;
	}
}
