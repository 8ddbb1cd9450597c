// Stand-in for the outside ASN.1/X.509 library: the ExtendedKeyUsage extension, handed on to
// BouncyCastle.
package codec.x509.extensions;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

/**
 * The ExtendedKeyUsage extension (2.5.29.37): SEQUENCE OF KeyPurposeId.
 */
public class ExtendedKeyUsageExtension extends X509Extension {

	private final List<KeyPurposeId> purposes = new ArrayList<KeyPurposeId>();

	/**
	 * Creates the extension, not critical, without purposes.
	 */
	public ExtendedKeyUsageExtension() {
		super(Extension.extendedKeyUsage, false);
		update();
	}

	/**
	 * Adds a key purpose.
	 */
	public void addPurpose(ASN1ObjectIdentifier purpose) {
		purposes.add(KeyPurposeId.getInstance(purpose.toBC()));
		update();
	}

	private void update() {
		setValue(new ExtendedKeyUsage(purposes.toArray(new KeyPurposeId[purposes.size()])));
	}
}
