// Stand-in for the outside ASN.1/PKCS library: a PKCS#12 certificate bag, handed on to BouncyCastle.
package codec.pkcs12;

import codec.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * A certificate bag holding an X.509 certificate.
 */
public class CertBag {

	private final X509CertificateHolder holder;

	CertBag(X509CertificateHolder holder) {
		this.holder = holder;
	}

	/**
	 * Returns the certificate.
	 * @return the certificate
	 * @throws IOException if the certificate cannot be encoded
	 * @throws CertificateEncodingException if the certificate cannot be parsed
	 */
	public X509Certificate getCertificate() throws IOException, CertificateEncodingException {
		return new X509Certificate(holder.getEncoded());
	}
}
