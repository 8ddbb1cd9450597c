// Stand-in for the outside ASN.1/PKCS library: a PKCS#10 certification request, handed on to BouncyCastle.
package codec.pkcs10;

import codec.asn1.DERDecoder;
import codec.pkcs9.Attributes;
import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;
import codec.x509.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A PKCS#10 certification request: the request info (subject, public key, attributes), the
 * signature algorithm and the signature.
 */
public class CertificationRequest {

	private final Name subject;

	private final SubjectPublicKeyInfo keyInfo;

	private PublicKey publicKey;

	private Attributes attributes = new Attributes();

	/** The DER of the request info as parsed; null once built here or changed. */
	private byte[] tbs;

	private AlgorithmIdentifier algorithm;

	private byte[] signature;

	/**
	 * Creates an unsigned request without attributes.
	 * @param publicKey the key to certify
	 * @param subject the subject
	 */
	public CertificationRequest(PublicKey publicKey, Name subject) {
		this.publicKey = publicKey;
		this.subject = subject;
		keyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
	}

	/**
	 * Reads one DER request from the stream.
	 * @param in the stream
	 * @throws IOException if the stream cannot be read or holds no request
	 */
	public CertificationRequest(InputStream in) throws IOException {
		org.bouncycastle.asn1.pkcs.CertificationRequest request = org.bouncycastle.asn1.pkcs.CertificationRequest
				.getInstance(new DERDecoder(in).readObject());
		CertificationRequestInfo info = request.getCertificationRequestInfo();
		subject = new Name(info.getSubject());
		keyInfo = info.getSubjectPublicKeyInfo();
		if (info.getAttributes() != null) {
			attributes = new Attributes(info.getAttributes());
		}
		tbs = info.getEncoded();
		algorithm = new AlgorithmIdentifier(request.getSignatureAlgorithm());
		signature = request.getSignature().getOctets();
	}

	/**
	 * Replaces the attributes.
	 * @param attributes the new attributes
	 */
	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
		tbs = null;
	}

	/**
	 * Returns the attributes.
	 * @return the attributes, possibly empty
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Returns the subject.
	 * @return the subject name
	 */
	public Name getSubjectDN() {
		return subject;
	}

	/**
	 * Returns the public key of the request.
	 * @return the public key
	 */
	public PublicKey getPublicKey() {
		if (publicKey == null) {
			publicKey = Keys.toPublicKey(keyInfo);
		}
		return publicKey;
	}

	/**
	 * Returns the DER of the request info, the part that is signed.
	 * @return the request info bytes
	 */
	public byte[] getTBS() {
		try {
			return tbs != null ? tbs
					: new CertificationRequestInfo(subject.toX500Name(), keyInfo, attributes.toBC()).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sets the signature and the algorithm that made it.
	 * @param signature the signature value
	 * @param algorithm the signature algorithm
	 */
	public void setSignature(byte[] signature, AlgorithmIdentifier algorithm) {
		this.signature = signature;
		this.algorithm = algorithm;
	}

	/**
	 * Returns the DER of the whole request.
	 * @return the encoded request
	 */
	public byte[] getEncoded() {
		try {
			return new DLSequence(new ASN1Encodable[] { ASN1Primitive.fromByteArray(getTBS()), algorithm.toBC(),
					new DERBitString(signature) }).getEncoded();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Checks the signature over the request info with the request's own public key.
	 * @return true
	 * @throws GeneralSecurityException if the signature does not verify or cannot be checked
	 */
	public boolean verify() throws GeneralSecurityException {
		Signature verifier = Signature.getInstance(algorithm.getAlgorithmName());
		verifier.initVerify(getPublicKey());
		verifier.update(getTBS());
		if (!verifier.verify(signature)) {
			throw new SignatureException("The signature of the certification request does not verify.");
		}
		return true;
	}
}
