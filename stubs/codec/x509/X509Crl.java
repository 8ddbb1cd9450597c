// Stand-in for the outside ASN.1/X.509 library: an X.509 certificate revocation list, handed on
// to BouncyCastle.
package codec.x509;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;

import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;
import codec.x501.Name;

/**
 * A version 2 X.509 CRL that can be built, signed, encoded and parsed. A parsed CRL keeps its
 * original TBSCertList until it is changed.
 */
public class X509Crl implements ASN1Encodable {

	private Name issuer;

	private Date thisUpdate;

	private Date nextUpdate;

	private final List<CRLEntry> entries = new ArrayList<CRLEntry>();

	private AlgorithmIdentifier sigAlg;

	private byte[] signature = new byte[0];

	private TBSCertList tbs;

	/**
	 * Creates an empty CRL.
	 */
	public X509Crl(Name issuer, Calendar thisUpdate) {
		this.issuer = issuer;
		this.thisUpdate = thisUpdate.getTime();
	}

	/**
	 * Reads one DER CertificateList from the stream.
	 */
	public X509Crl(InputStream in) throws IOException {
		CertificateList crl = CertificateList.getInstance(new DERDecoder(in).readObject());
		tbs = crl.getTBSCertList();
		issuer = new Name(tbs.getIssuer());
		thisUpdate = tbs.getThisUpdate().getDate();
		nextUpdate = tbs.getNextUpdate() == null ? null : tbs.getNextUpdate().getDate();
		for (TBSCertList.CRLEntry e : tbs.getRevokedCertificates()) {
			entries.add(new CRLEntry(e.getUserCertificate().getValue(), e.getRevocationDate().getDate()));
		}
		sigAlg = new AlgorithmIdentifier(crl.getSignatureAlgorithm());
		signature = crl.getSignature().getOctets();
	}

	/**
	 * Sets nextUpdate.
	 */
	public void setNextUpdate(Calendar nextUpdate) {
		this.nextUpdate = nextUpdate.getTime();
		tbs = null;
	}

	/**
	 * Adds a revoked certificate.
	 */
	public void addEntry(CRLEntry entry) {
		entries.add(entry);
		tbs = null;
	}

	/**
	 * Sets the signature algorithm inside and outside the TBSCertList.
	 */
	public void setSignatureAlgorithm(AlgorithmIdentifier sigAlg) {
		this.sigAlg = sigAlg;
		tbs = null;
	}

	/**
	 * Sets the signature value.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature.clone();
	}

	/**
	 * Returns the signature value.
	 */
	public byte[] getSignature() {
		return signature.clone();
	}

	/**
	 * Returns the issuer.
	 */
	public Name getIssuerDN() {
		return issuer;
	}

	/**
	 * Returns the revoked certificates; empty, never null, when there are none.
	 */
	public List<CRLEntry> getRevokedCertificates() {
		return Collections.unmodifiableList(entries);
	}

	/**
	 * Returns the DER of the TBSCertList.
	 */
	public byte[] getTBSCertList() throws CRLException {
		try {
			return DEREncoder.encode(tbs());
		} catch (RuntimeException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the DER of the CertificateList.
	 */
	public byte[] getEncoded() throws CRLException {
		try {
			return DEREncoder.encode(this);
		} catch (RuntimeException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the CertificateList structure.
	 */
	public ASN1Primitive toASN1Primitive() {
		return new DERSequence(new ASN1Encodable[] { tbs(), sigAlg.toBC(), new DERBitString(signature) });
	}

	private TBSCertList tbs() {
		if (tbs == null) {
			V2TBSCertListGenerator gen = new V2TBSCertListGenerator();
			gen.setSignature(sigAlg.toBC());
			gen.setIssuer(issuer.toX500Name());
			gen.setThisUpdate(new Time(thisUpdate));
			if (nextUpdate != null) {
				gen.setNextUpdate(new Time(nextUpdate));
			}
			for (CRLEntry e : entries) {
				gen.addCRLEntry(new ASN1Integer(e.getSerialNumber()), new Time(e.getRevocationDate()), 0);
			}
			tbs = gen.generateTBSCertList();
		}
		return tbs;
	}
}
