// Stand-in for the outside ASN.1/X.509 library: a mutable X.509 v3 certificate, handed on to
// BouncyCastle.
package codec.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;
import codec.x501.Name;

/**
 * A mutable X.509 certificate. A parsed certificate keeps its original TBSCertificate, and so
 * encodes byte for byte as read, until a setter changes it; then the TBSCertificate is built
 * again (version 3) from the fields.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	private static final List<String> SUPPORTED = Arrays.asList("2.5.29.14", "2.5.29.15", "2.5.29.17",
			"2.5.29.19", "2.5.29.35", "2.5.29.37");

	private int version = 3;

	private BigInteger serial;

	private AlgorithmIdentifier sigAlg;

	private Name issuer;

	private Name subject;

	private Date notBefore = new Date();

	private Date notAfter = notBefore;

	private SubjectPublicKeyInfo keyInfo;

	private PublicKey publicKey;

	private ASN1BitString issuerUID;

	private ASN1BitString subjectUID;

	private final List<X509Extension> extensions = new ArrayList<X509Extension>();

	private byte[] signature = new byte[0];

	private TBSCertificate tbs;

	/**
	 * Creates an empty version 3 certificate.
	 */
	public X509Certificate() {
	}

	/**
	 * Parses a DER certificate.
	 */
	public X509Certificate(byte[] der) throws CertificateEncodingException {
		try {
			parse(ASN1Primitive.fromByteArray(der));
		} catch (IOException | RuntimeException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	/**
	 * Reads one DER certificate from the stream.
	 */
	public X509Certificate(InputStream in) throws IOException, CertificateEncodingException {
		try {
			parse(new DERDecoder(in).readObject());
		} catch (RuntimeException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	private void parse(ASN1Primitive obj) {
		Certificate c = Certificate.getInstance(obj);
		tbs = c.getTBSCertificate();
		version = tbs.getVersionNumber();
		serial = tbs.getSerialNumber().getValue();
		issuer = new Name(tbs.getIssuer());
		subject = new Name(tbs.getSubject());
		notBefore = tbs.getStartDate().getDate();
		notAfter = tbs.getEndDate().getDate();
		keyInfo = tbs.getSubjectPublicKeyInfo();
		issuerUID = tbs.getIssuerUniqueId();
		subjectUID = tbs.getSubjectUniqueId();
		if (tbs.getExtensions() != null) {
			for (ASN1ObjectIdentifier oid : tbs.getExtensions().getExtensionOIDs()) {
				extensions.add(new X509Extension(tbs.getExtensions().getExtension(oid)));
			}
		}
		sigAlg = new AlgorithmIdentifier(c.getSignatureAlgorithm());
		signature = c.getSignature().getOctets();
	}

	/**
	 * Sets the serial number.
	 */
	public void setSerialNumber(int serial) {
		setSerialNumber(BigInteger.valueOf(serial));
	}

	/**
	 * Sets the serial number.
	 */
	public void setSerialNumber(BigInteger serial) {
		this.serial = serial;
		tbs = null;
	}

	/**
	 * Sets the subject.
	 */
	public void setSubjectDN(Principal subject) {
		this.subject = Name.from(subject);
		tbs = null;
	}

	/**
	 * Sets the issuer.
	 */
	public void setIssuerDN(Principal issuer) {
		this.issuer = Name.from(issuer);
		tbs = null;
	}

	/**
	 * Sets the subject unique ID.
	 */
	public void setSubjectUniqueID(byte[] id) {
		subjectUID = new DERBitString(id);
		tbs = null;
	}

	/**
	 * Sets the issuer unique ID.
	 */
	public void setIssuerUniqueID(byte[] id) {
		issuerUID = new DERBitString(id);
		tbs = null;
	}

	/**
	 * Sets the start of the validity period.
	 */
	public void setNotBefore(Calendar date) {
		notBefore = date.getTime();
		tbs = null;
	}

	/**
	 * Sets the end of the validity period.
	 */
	public void setNotAfter(Calendar date) {
		notAfter = date.getTime();
		tbs = null;
	}

	/**
	 * Sets the subject's public key; getPublicKey() returns this very object.
	 */
	public void setSubjectPublicKey(PublicKey key) {
		keyInfo = SubjectPublicKeyInfo.getInstance(key.getEncoded());
		publicKey = key;
		tbs = null;
	}

	/**
	 * Adds an extension, replacing one with the same OID.
	 */
	public void addExtension(X509Extension ext) {
		int i = indexOf(ext.getOID().toString());
		if (i < 0) {
			extensions.add(ext);
		} else {
			extensions.set(i, ext);
		}
		tbs = null;
	}

	/**
	 * Returns the extensions in order; empty if there are none.
	 */
	public Collection<X509Extension> getExtensions() {
		return new ArrayList<X509Extension>(extensions);
	}

	/**
	 * Sets the signature algorithm inside and outside the TBSCertificate.
	 */
	public void setSignatureAlgorithm(AlgorithmIdentifier sigAlg) {
		this.sigAlg = sigAlg;
		tbs = null;
	}

	/**
	 * Sets the signature algorithm and returns the DER of the TBSCertificate to be signed.
	 */
	public byte[] getTBSCertificate(AlgorithmIdentifier sigAlg) throws CertificateEncodingException {
		setSignatureAlgorithm(sigAlg);
		return getTBSCertificate();
	}

	/**
	 * Sets the signature value.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature.clone();
	}

	/**
	 * Writes the DER certificate to the encoder.
	 */
	public void encode(DEREncoder enc) throws IOException, CertificateEncodingException {
		enc.write(getEncoded());
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		try {
			return DEREncoder.encode(tbs());
		} catch (RuntimeException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return DEREncoder.encode(new DERSequence(new ASN1Encodable[] { tbs(), algorithm().toBC(),
					new DERBitString(signature) }));
		} catch (RuntimeException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	private AlgorithmIdentifier algorithm() {
		return sigAlg != null ? sigAlg
				: new AlgorithmIdentifier(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier("0.0")));
	}

	private TBSCertificate tbs() {
		if (tbs == null) {
			X500Name empty = new X500Name(new RDN[0]);
			V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
			gen.setSerialNumber(new ASN1Integer(getSerialNumber()));
			gen.setSignature(algorithm().toBC());
			gen.setIssuer(issuer != null ? issuer.toX500Name() : empty);
			gen.setStartDate(new Time(notBefore));
			gen.setEndDate(new Time(notAfter));
			gen.setSubject(subject != null ? subject.toX500Name() : empty);
			gen.setSubjectPublicKeyInfo(keyInfo);
			gen.setIssuerUniqueID(der(issuerUID));
			gen.setSubjectUniqueID(der(subjectUID));
			if (!extensions.isEmpty()) {
				Extension[] exts = new Extension[extensions.size()];
				for (int i = 0; i < exts.length; i++) {
					exts[i] = extensions.get(i).toBC();
				}
				gen.setExtensions(new Extensions(exts));
			}
			tbs = gen.generateTBSCertificate();
			version = 3;
		}
		return tbs;
	}

	private int indexOf(String oid) {
		for (int i = 0; i < extensions.size(); i++) {
			if (extensions.get(i).getOID().toString().equals(oid)) {
				return i;
			}
		}
		return -1;
	}

	private byte[] value(String oid) {
		int i = indexOf(oid);
		return i < 0 ? null : extensions.get(i).getValue();
	}

	private static DERBitString der(ASN1BitString s) {
		return s == null ? null : new DERBitString(s.getBytes(), s.getPadBits());
	}

	private static boolean[] bits(ASN1BitString s) {
		if (s == null) {
			return null;
		}
		byte[] b = s.getBytes();
		boolean[] bits = new boolean[b.length * 8 - s.getPadBits()];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (b[i / 8] & (0x80 >> (i % 8))) != 0;
		}
		return bits;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		if (date.before(notBefore)) {
			throw new CertificateNotYetValidException("not valid before " + notBefore);
		}
		if (date.after(notAfter)) {
			throw new CertificateExpiredException("expired on " + notAfter);
		}
	}

	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Returns the serial number; zero if none was set.
	 */
	@Override
	public BigInteger getSerialNumber() {
		return serial != null ? serial : BigInteger.ZERO;
	}

	@Override
	public Name getIssuerDN() {
		return issuer;
	}

	@Override
	public Name getSubjectDN() {
		return subject;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return issuer == null ? null : new X500Principal(DEREncoder.encode(issuer.toX500Name()));
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return subject == null ? null : new X500Principal(DEREncoder.encode(subject.toX500Name()));
	}

	@Override
	public Date getNotBefore() {
		return new Date(notBefore.getTime());
	}

	@Override
	public Date getNotAfter() {
		return new Date(notAfter.getTime());
	}

	@Override
	public byte[] getSignature() {
		return signature.clone();
	}

	@Override
	public String getSigAlgName() {
		return algorithm().getAlgorithmName();
	}

	@Override
	public String getSigAlgOID() {
		return algorithm().getOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		ASN1Encodable p = algorithm().toBC().getParameters();
		return p == null ? null : DEREncoder.encode(p);
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return bits(issuerUID);
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return bits(subjectUID);
	}

	@Override
	public boolean[] getKeyUsage() {
		byte[] v = value(Extension.keyUsage.getId());
		if (v == null) {
			return null;
		}
		boolean[] bits = bits(DERBitString.getInstance(v));
		return bits.length >= 9 ? bits : Arrays.copyOf(bits, 9);
	}

	@Override
	public int getBasicConstraints() {
		byte[] v = value(Extension.basicConstraints.getId());
		if (v == null) {
			return -1;
		}
		BasicConstraints bc = BasicConstraints.getInstance(v);
		if (!bc.isCA()) {
			return -1;
		}
		return bc.getPathLenConstraint() != null ? bc.getPathLenConstraint().intValue() : Integer.MAX_VALUE;
	}

	@Override
	public PublicKey getPublicKey() {
		if (publicKey == null && keyInfo != null) {
			publicKey = Keys.toPublicKey(keyInfo);
		}
		return publicKey;
	}

	@Override
	public void verify(PublicKey key) throws CertificateEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		check(Signature.getInstance(getSigAlgName()), key);
	}

	@Override
	public void verify(PublicKey key, String provider) throws CertificateEncodingException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		check(Signature.getInstance(getSigAlgName(), provider), key);
	}

	private void check(Signature s, PublicKey key) throws CertificateEncodingException, InvalidKeyException,
			SignatureException {
		s.initVerify(key);
		s.update(getTBSCertificate());
		if (!s.verify(signature)) {
			throw new SignatureException("The certificate's signature does not match the key.");
		}
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		for (X509Extension e : extensions) {
			if (e.isCritical() && !SUPPORTED.contains(e.getOID().toString())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return extensionOIDs(true);
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return extensionOIDs(false);
	}

	private Set<String> extensionOIDs(boolean critical) {
		if (extensions.isEmpty()) {
			return null;
		}
		Set<String> oids = new TreeSet<String>();
		for (X509Extension e : extensions) {
			if (e.isCritical() == critical) {
				oids.add(e.getOID().toString());
			}
		}
		return oids;
	}

	/**
	 * Returns the DER OCTET STRING wrapping the extension value, as the JDK does, or null.
	 */
	@Override
	public byte[] getExtensionValue(String oid) {
		byte[] v = value(oid);
		return v == null ? null : DEREncoder.encode(new DEROctetString(v));
	}

	@Override
	public String toString() {
		return "X.509 certificate [subject: " + subject + ", issuer: " + issuer + ", serial: "
				+ getSerialNumber() + ", valid " + notBefore + " to " + notAfter + ", signature algorithm: "
				+ getSigAlgName() + "]";
	}
}
