/*
 * Builds X.509 certificates, certificate signing requests and revocation lists with the codec
 * library, and checks certificates against a revocation list and a chain. createCertificate sets
 * the serial, names, validity and key, then adds the extensions and signs last, so the signature
 * covers everything set before it. createCertificateFromScratch only generates a fresh key pair
 * and passes it to createCertificate. Issuer details come from findIssuersCert, which searches the
 * entries of the shared KeyStoreProvider instance. Key usage and extended usage arrive as int bit
 * masks that intToBooleanArray turns into per-bit flags. verifyCertificate checks revocation, then
 * the validity window, then the chain through the recursive verifyChain.
 */
package core.crypto;

import codec.CorruptedCodeException;
import codec.asn1.ASN1BitString;
import codec.asn1.ASN1Exception;
import codec.asn1.ASN1IA5String;
import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.DERDecoder;
import codec.pkcs10.CertificationRequest;
import codec.pkcs7.Data;
import codec.pkcs9.Attributes;
import codec.x501.Attribute;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;
import codec.x509.CRLEntry;
import codec.x509.GeneralName;
import codec.x509.X509Certificate;
import codec.x509.X509Crl;
import codec.x509.X509Extension;
import codec.x509.extensions.AuthorityKeyIdentifierExtension;
import codec.x509.extensions.BasicConstraintsExtension;
import codec.x509.extensions.ExtendedKeyUsageExtension;
import codec.x509.extensions.SubjectKeyIdentifierExtension;

import core.model.KeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class Certificates {
	
	/**
	 * Key usage flags: bit n of the mask becomes bit n of the KeyUsage bit string listed in
	 * setUsageExtensionToCertificate, so flags are OR-ed together, e.g. USAGE_DIGITAL_SIGNATURE |
	 * USAGE_KEY_CERT_SIGN = 33. USAGE_ALL is the sum of the seven flags, 127.
	 */
	public static final int USAGE_DIGITAL_SIGNATURE = 1;
	public static final int USAGE_NON_REPUDIATION = 2;
	public static final int USAGE_KEY_ENCIPHERMENT = 4;
	public static final int USAGE_DATA_ENCIPHERMENT = 8;
	public static final int USAGE_KEY_AGREEMENT = 16;
	public static final int USAGE_KEY_CERT_SIGN = 32;
	public static final int USAGE_CRL_SIGN = 64;
	public static final int USAGE_ALL = 127;
	
	/**
	 * Extended usage flags: bit n selects the purpose OID ending in n+1 under the base used in
	 * setExtendedUsageExtensionToCertificate. EXTENDED_USAGE_ALL, 511, sets all nine bits.
	 */
	public static final int EXTENDED_USAGE_SERVER_AUTH = 1;
	public static final int EXTENDED_USAGE_CLIENT_AUTH = 2;
	public static final int EXTENDED_USAGE_CODE_SIGNING = 4;
	public static final int EXTENDED_USAGE_EMAIL_PROTECTION = 8;
	public static final int EXTENDED_USAGE_IPSEC_END_SYSTEM = 16;
	public static final int EXTENDED_USAGE_IPSEC_TUNNEL = 32;
	public static final int EXTENDED_USAGE_IPSEC_USER = 64;
	public static final int EXTENDED_USAGE_TIME_STAMPING = 128;
	public static final int EXTENDED_USAGE_OCSP_SIGNING = 256;
	public static final int EXTENDED_USAGE_ALL = 511;
	
	/**
	 * serialNumber must not be null. Zero asks for a serial taken from the clock, minus one leaves
	 * the serial unset, and any other value is used as is. When privateKey or signatureAlgorithm
	 * is null, the certificate is returned unsigned.
	 */
	public static X509Certificate createCertificate(PublicKey publicKey, String signatureAlgorithm, PrivateKey privateKey,
			Principal subject, String email, Principal issuer, 
			int usage, boolean isUsageCritical,
			int extendedUsage, boolean isExtendedUsageCritical,
			Calendar notBefore, Calendar notAfter,
			BigInteger serialNumber,
			boolean isCA, boolean isCACritical
			) throws Exception {
		
		X509Certificate cert = new X509Certificate(); 
		if (serialNumber.equals(BigInteger.ZERO)) {
			// Casting the millisecond clock to int keeps only its low 32 bits, so the generated
			// serial can be negative and can repeat.
			cert.setSerialNumber((int)System.currentTimeMillis());
		} else if (!serialNumber.equals(new BigInteger("-1"))) {
			cert.setSerialNumber(serialNumber);
		}//serialNumber of -1 means no serialnumber

		cert.setSubjectDN(subject);
		// The subject unique ID is a digest of the encoded public key. findIssuersCert compares
		// this value when it is given an ID to match.
		cert.setSubjectUniqueID( Digest.getDigest(publicKey.getEncoded(), "SHA") );
		// The issuer's key and serial come from its certificate in the keystore when another issuer
		// is named and found there, else from this certificate itself.
		X509Certificate issuersCert = issuer == null || issuer.equals(subject) ? null : findIssuersCert(issuer, null);
		PublicKey issuersKey = issuersCert != null ? issuersCert.getPublicKey() : publicKey;
		// With a null issuer, no issuer DN or issuer unique ID is set, yet the authority key
		// identifier below is still built from the subject's own key.
		if (issuer != null) {
			cert.setIssuerDN(issuer);
			cert.setIssuerUniqueID( Digest.getDigest(issuersKey.getEncoded(), "SHA") );
		}
		// Null dates leave the certificate's validity fields untouched.
		if (notBefore != null) cert.setNotBefore(notBefore);
		if (notAfter != null) cert.setNotAfter(notAfter);
		
		cert.setSubjectPublicKey(publicKey);
		
		//set extensions:
		setUsageExtensionToCertificate(cert, usage, isUsageCritical);
		setExtendedUsageExtensionToCertificate(cert, extendedUsage, isExtendedUsageCritical);
		setBasicConstraintsExtensionToCertificate(cert, isCA, isCACritical);
		// The cert-type bits mark every certificate for client, server, mail and object signing.
		// The three CA bits are on only when isCA is true, and the extension is never critical.
		setNetscapeCertTypeExtensionToCertificate(cert, false, true, true, true, true, isCA, isCA, isCA);
		setNetscapeCommentExtensionToCertificate(cert);
		
		
		byte[] pubKeyHash = Digest.getDigest(publicKey.getEncoded(), "SHA1");
		setSubjectKeyIdentifier(cert, pubKeyHash);
		// When no issuer certificate was found, the authority serial is this certificate's own
		// serial, which is unset if serialNumber was minus one.
		setAuthorityKeyIdentifier(cert, Digest.getDigest(issuersKey.getEncoded(), "SHA1"), issuersCert != null ? issuersCert.getSerialNumber() : cert.getSerialNumber());
		
		if (email != null) setEmailViaSubjectAltenativeNameExtensionToCertificate(cert, email);
		
		// Signing comes last so that the signature covers every field and extension set above.
		if (privateKey != null && signatureAlgorithm != null) signCertificate(cert, signatureAlgorithm, privateKey);
		
		return cert;
	}
	
	public static X509Certificate createCertificateFromScratch(String certAlgorithm, int keyBitLength,
			String signatureAlgorithm,  Principal subject, String email, Principal issuer, 
			int usage, boolean isUsageCritical,
			int extendedUsage, boolean isExtendedUsageCritical,
			Calendar notBefore, Calendar notAfter,
			BigInteger serialnumber,
			boolean isCA, boolean isCACritical,
			Provider prov) throws Exception {
		
		// A fresh key pair of keyBitLength bits is generated on every call. The private key is
		// used only for signing and is not returned, so a signed result is always signed with the
		// subject's own new key, whatever the issuer.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(certAlgorithm);
		keyGen.initialize(keyBitLength);
		KeyPair keyPair = keyGen.generateKeyPair();
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();
		
		return createCertificate(publicKey, signatureAlgorithm, privateKey, subject, email, issuer, usage, isUsageCritical, extendedUsage, isExtendedUsageCritical, notBefore, notAfter, serialnumber, isCA, isCACritical);
	}
	
	private static void setUsageExtensionToCertificate(X509Certificate cert, int usage, boolean isUsageCritical) throws Exception {
		//KeyUsage ::= BIT STRING {
        //     digitalSignature        (0),
        //     nonRepudiation          (1),
        //     keyEncipherment         (2),
        //     dataEncipherment        (3),
        //     keyAgreement            (4),
        //     keyCertSign             (5),
        //     cRLSign                 (6),
        //     encipherOnly            (7),
        //     decipherOnly            (8) 
		
		ASN1BitString bits = new ASN1BitString(intToBooleanArray(usage));
		// The bit string comes straight from intToBooleanArray, so its length is the highest set
		// flag's position plus one. For example, usage 33 gives six bits with bits 0 and 5 set.
		X509Extension ext = new X509Extension(new ASN1ObjectIdentifier("2.5.29.15"), isUsageCritical, bits);
		cert.addExtension(ext);
	}
	
	private static void setSubjectKeyIdentifier(X509Certificate cert,
			byte[] subjectKeyIdent) throws NumberFormatException, Exception {
		
		SubjectKeyIdentifierExtension ext = new SubjectKeyIdentifierExtension();
		ext.setKeyIdentifier(subjectKeyIdent);
		cert.addExtension(ext);
	}
	
	public static void setAuthorityKeyIdentifier(X509Certificate cert,
			byte[] authorityKeyIdent, BigInteger authorityCertSerial) throws NumberFormatException, Exception {
		
		AuthorityKeyIdentifierExtension ext = new AuthorityKeyIdentifierExtension();
		// Both the issuer's key identifier and the serial of the issuing certificate go into this
		// one extension.
		ext.setCertSerialNumber(authorityCertSerial);
		ext.setKeyIdentifier(authorityKeyIdent);
		cert.addExtension(ext);
	}
	
	private static void setExtendedUsageExtensionToCertificate(X509Certificate cert, int extendedUsage, boolean isExtendedUsageCritical) throws Exception {
		ExtendedKeyUsageExtension ext = new ExtendedKeyUsageExtension();
		ext.setCritical(isExtendedUsageCritical);
		
		String basicExtensionOID = "1.3.6.1.5.5.7.3";
		
        boolean[] purposes = Certificates.intToBooleanArray(extendedUsage);
        // Each set bit i adds the purpose OID base.(i+1). For example, extendedUsage 5, binary
        // 101, adds the purposes ending in .1 and .3, and a mask of 0 adds no purpose.
        for(int i=0;i<purposes.length;i++)	if (purposes[i]) ext.addPurpose(new ASN1ObjectIdentifier(basicExtensionOID+'.'+(i+1)));
        
        cert.addExtension(ext);
	}
	
	private static void setBasicConstraintsExtensionToCertificate(X509Certificate cert, boolean isCA, boolean isCACritical) throws Exception {
		BasicConstraintsExtension ext = new BasicConstraintsExtension(isCA, isCACritical);
		cert.addExtension(ext);
	}
	
	private static void setNetscapeCertTypeExtensionToCertificate(X509Certificate cert, boolean isCritical,
			boolean isSSLClient, boolean isSSLServer, boolean isSMIME, boolean isObjectSigning,
			boolean isSSLCA, boolean isSMIMECA, boolean isObjectSigningCA) throws NumberFormatException, Exception {
		
		//Netscape("2.16.840.1.113730.1.1");
		//NetscapeCertType ::= BIT STRING {
        //     SSL client                (0),
        //     SSL server                (1),
        //     S/MIME                    (2),
        //     Object Signing            (3),
        //     Reserved                  (4),
        //     SSL CA                    (5),
        //     S/MIME CA                 (6),
        //     Object Signing CA         (7) 
		
		boolean[] b = {isSSLClient, isSSLServer, isSMIME, isObjectSigning, true, isSSLCA, isSMIMECA, isObjectSigningCA};
		// Bit 4, the position listed as reserved, is always set to true.
		ASN1BitString bits = new ASN1BitString(b);
		X509Extension ext = new X509Extension(new ASN1ObjectIdentifier("2.16.840.1.113730.1.1"), isCritical, bits);
		cert.addExtension(ext);
	}
	
	private static void setNetscapeCommentExtensionToCertificate(X509Certificate cert) throws NumberFormatException, Exception {
		
		//Netscape("2.16.840.1.113730.1.1");
		//Comment("2.16.840.1.113730.1.13");
		//Netscape-Comment IA5String
		
		String comment = "This certificate was generated with FlexiCrypt.";
		// Every generated certificate carries the fixed comment text as a non-critical IA5String
		// extension.
		X509Extension ext = new X509Extension(new ASN1ObjectIdentifier("2.16.840.1.113730.1.13"), false, new ASN1IA5String(comment));
		cert.addExtension(ext);
	}
	
	private static void setEmailViaSubjectAltenativeNameExtensionToCertificate(X509Certificate cert, String email) throws Exception {
		ASN1ObjectIdentifier extID = new ASN1ObjectIdentifier("2.5.29.17");
		
		GeneralName generalName = new GeneralName();
		// The address is stored as one GeneralName holding an rfc822 name. getEmail decodes
		// exactly this shape back.
		generalName.setRfc822Name(new ASN1IA5String(email));
		
		X509Extension ext = new X509Extension(extID, false, generalName);
		cert.addExtension(ext);
	}
	
	private static boolean[] intToBooleanArray(int usage){
		// toBinaryString puts the highest bit first, so the string is read backwards to index
		// flags by bit position. For example, 5 gives "101" and the result [true, false, true]; 0
		// gives "0" and a single false; any negative value yields 32 entries.
		String s = Integer.toBinaryString(usage);
		boolean[] b = new boolean[s.length()];
		for(int i=0;i<b.length;i++) b[i] = (s.charAt(s.length()-i-1) == '1');
		return b;
	}
	
	private static void signCertificate(X509Certificate cert, String signatureAlgorithm, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException, NoSuchProviderException, IOException {
		// The algorithm identifier is set on the certificate and passed to getTBSCertificate, so
		// the signed bytes are encoded with the same algorithm that the signature field names.
		AlgorithmIdentifier algoIdent = new AlgorithmIdentifier(signatureAlgorithm);
		cert.setSignatureAlgorithm(algoIdent);
		
		byte[] buf = Signatures.sign(cert.getTBSCertificate(algoIdent), privateKey, signatureAlgorithm);
		cert.setSignature(buf);
	}
	
	public static byte[] getCSR(PublicKey publicKey, PrivateKey privatekey, Name name, String signatureAlgorithm) throws BadNameException, NoSuchAlgorithmException, InvalidKeyException, ASN1Exception, SignatureException, CorruptedCodeException {
		// Signs the request's to-be-signed encoding with privatekey and returns the encoding of
		// the whole request.
		AlgorithmIdentifier algoIdent = new AlgorithmIdentifier(signatureAlgorithm);
		CertificationRequest certReq = new CertificationRequest(publicKey,name);
		certReq.setSignature( Signatures.sign(certReq.getTBS(), privatekey, signatureAlgorithm), algoIdent);
		
		return certReq.getEncoded();
	}
	
	public static void writeCSRtoFile(BigInteger serial, PublicKey publickey, PrivateKey privatekey, Name name, File file, String signatureAlgorithm) throws InvalidKeyException, ASN1Exception, CorruptedCodeException, NoSuchAlgorithmException, SignatureException, IOException {
		CertificationRequest csr = new CertificationRequest(publickey, name);
		
		// The serial is stored as a request attribute wrapping its two's-complement bytes. The
		// attributes are set before getTBS so that the signature covers them.
		Attributes attributes = new Attributes();
		Data data = new Data(serial.toByteArray());
		Attribute serialAttribute = new Attribute(data);
		attributes.add(serialAttribute);
		csr.setAttributes(attributes); 
		
		AlgorithmIdentifier algoIdent = new AlgorithmIdentifier(signatureAlgorithm);
		byte[] tbs = csr.getTBS();
		csr.setSignature(Signatures.sign(tbs, privatekey, signatureAlgorithm), algoIdent);
		
		// An existing file is overwritten, not appended to.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write( csr.getEncoded() );
		fos.close();
	}
	
	public static CertificationRequest getCSRfromFile(File file) throws ASN1Exception, IOException {
		FileInputStream fis = new FileInputStream(file);
		
		// The request is decoded from the stream inside the constructor, before the stream is
		// closed.
		CertificationRequest csr = new CertificationRequest(fis);
		
		fis.close();
		
		return csr;
	}
	
	public static X509Crl getCRLfromFile(File file) throws ASN1Exception, IOException {
		FileInputStream fis = new FileInputStream(file);
		
		X509Crl crl = new X509Crl(fis);
		
		fis.close();
		
		return crl;
	}
	
	public static void writeCRLtoFile(X509Crl crl, File file) throws CRLException, IOException {
		FileOutputStream fos = new FileOutputStream(file);
		fos.write( crl.getEncoded() );
		fos.close();
	}
	
	public static X509Crl createCRL(java.security.cert.X509Certificate issuersCert, PrivateKey issuersPrivateKey, java.security.cert.X509Certificate[] toRevoke) throws BadNameException, NoSuchAlgorithmException, CRLException, InvalidKeyException, SignatureException {
		// thisUpdate and every revocation date share this one instant, and nextUpdate is one
		// calendar month after it.
		Calendar now = new GregorianCalendar();

		// The CRL issuer is rebuilt from the string form of the issuer certificate's subject DN,
		// so that string must parse as a Name, or BadNameException is thrown.
		Name issuer = new Name(issuersCert.getSubjectDN().toString());
		X509Crl crl = new X509Crl(issuer, now);
		Calendar nextUpdate = (Calendar) now.clone();
		nextUpdate.add(Calendar.MONTH, 1);
		crl.setNextUpdate(nextUpdate);

		// Each revoked certificate contributes only its serial number. An empty array yields a
		// signed list with no entries.
		for(int i=0;i<toRevoke.length;i++) {
			CRLEntry crlEntry = new CRLEntry( toRevoke[i].getSerialNumber(), now);
			crl.addEntry(crlEntry);
		}

		// The CRL reuses the signature algorithm of the issuer's own certificate, so
		// issuersPrivateKey must suit that algorithm. The algorithm is set before getTBSCertList
		// so that the signed bytes include it.
		AlgorithmIdentifier sigAlgID = new AlgorithmIdentifier(issuersCert.getSigAlgOID());
		crl.setSignatureAlgorithm(sigAlgID);
		byte[] tbs = crl.getTBSCertList();
		byte[] sig = Signatures.sign(tbs, issuersPrivateKey, issuersCert.getSigAlgOID());
		crl.setSignature(sig);

		return crl;
	}
	
	/**
	 * Returns one of four strings, checked in order: REVOKED if certCRL lists cert, EXPIRED if
	 * cert is outside its validity window (including not yet valid), VERIFIED if the chain passes
	 * verifyChain, and INVALID otherwise. The signature of cert is checked only if cert is itself
	 * one of the chain's entries.
	 */
	public static String verifyCertificate(X509Certificate cert, Certificate[] chain, X509CRL certCRL) throws CertificateException  {
		String certStatus = "INVALID";
		
		try {
			if (certCRL != null && certCRL.isRevoked(cert)) {
				certStatus = "REVOKED";
			} else {
								
				try {
					cert.checkValidity();
				} catch (Exception e) {
					certStatus = "EXPIRED";
				}
				
				if (!certStatus.equals("EXPIRED")) {
					try {
						
						ArrayList<X509Certificate> chainList = new ArrayList<X509Certificate>();
						// An entry that is not a codec X509Certificate throws ClassCastException
						// here, and an empty chain makes verifyChain fail on index -1. Both cases
						// end as INVALID.
						for(int i=0; i<chain.length;i++) chainList.add((X509Certificate)chain[i]);
						
						verifyChain(chainList);
						certStatus = "VERIFIED";
					} catch (Exception e) {
						certStatus = "INVALID";
					}
				}
			}
		} catch (Exception e) {
			// Only failures outside the inner try blocks, such as from the revocation lookup,
			// reach here. They are rethrown as CertificateException with the original message.
			throw new CertificateException(e.getMessage());
		}
		
		return certStatus;
	}
	
	//recursive method for validating certificates
	private static void verifyChain(ArrayList<X509Certificate> chain) throws Exception {
		//get the actual certificate
		X509Certificate act = chain.get(chain.size()-1);
		//check validity of actual certificate
		act.checkValidity();
		// The list must run from the certificate being checked first to the root last. Each call
		// checks the last entry's validity, uses its key to verify the entry before it, then
		// removes it and recurses, shrinking the caller's list in place. For [leaf, intermediate,
		// root], the root verifies the intermediate, then the intermediate verifies the leaf. This
		// method checks neither the root's own signature nor the first entry's validity window.
		PublicKey actKey = act.getPublicKey();
		if (chain.size()>1) {
			//the next certificate in chain has to be verified with the current one
			chain.get(chain.size()-2).verify(actKey);
		}
		//if we still have more than two certificates in chain
		if (chain.size()>2) {
			//remove the actual certificate from list
			chain.remove(act);
			//call recursive method with the rest of certificates
			verifyChain(chain);
		}
	}
	
	public static boolean isCACert(X509Certificate cert) {
		// A certificate counts as CA only if the scan finds the extension with this OID and
		// getBasicConstraints does not return -1. No extensions, or no such extension, gives
		// false.
		Collection c = cert.getExtensions();
		if (c == null) return false;
		Iterator it = c.iterator();
		boolean isCA = false;
		while(it.hasNext()) {
			X509Extension ext = (X509Extension)it.next();
    		if (ext.getOID().toString().equals("2.5.29.19")) {
    			isCA = cert.getBasicConstraints() != -1;
    			break;
    		}
    	}
		return isCA;
	}
	
	/**
	 * Returns an empty string when there are no extensions or no subject alternative name, and
	 * "unreadable email" when one is present but fails to decode. Only the first such extension is
	 * read.
	 */
	public static String getEmail(X509Certificate cert) {
		Collection c = cert.getExtensions();
		if (c == null) return "";
		Iterator it = c.iterator();
		String email = "";
		while(it.hasNext()) {
			X509Extension ext = (X509Extension)it.next();
    		if (ext.getOID().toString().equals("2.5.29.17")) {//Subject Alternative Name 
    			try {
        			GeneralName generalName = new GeneralName();
    				// The extension value is decoded as one GeneralName whose content is cast to
    				// an IA5 string, matching what
    				// setEmailViaSubjectAltenativeNameExtensionToCertificate writes. Any other
    				// name form lands in the catch.
    				DERDecoder dec = new DERDecoder( new ByteArrayInputStream( ext.getExtensionValue("2.5.29.17") ) );
    				generalName.decode(dec);
    				email = ((ASN1IA5String)generalName.getGeneralName()).getString();
    			} catch (Exception e){
    				e.printStackTrace();
    				email = "unreadable email";
    			}
            	break;
    		}
    	}
		return email;
	}
	
	/**
	 * Searches every trusted-certificate and private-key entry of the keystore, re-encoding each
	 * certificate as a codec certificate, and returns the first whose subject DN equals DN. When
	 * both ID and the candidate's subject unique ID are non-null, they must also match bit for
	 * bit; otherwise the DN alone decides. Returns null when nothing matches.
	 */
	public static X509Certificate findIssuersCert(Principal DN, boolean[] ID) throws Exception {
		Iterator entries = KeyStoreProvider.getInstance().getAllEntries().iterator();
		while (entries.hasNext()) {
			KeyStore.Entry e = (KeyStore.Entry)entries.next(); 
			X509Certificate issuersCert = null;
			if (e instanceof KeyStore.TrustedCertificateEntry) {
				issuersCert = new X509Certificate( ((KeyStore.TrustedCertificateEntry)e).getTrustedCertificate().getEncoded() );
			} else if (e instanceof KeyStore.PrivateKeyEntry) {
				issuersCert = new X509Certificate( ((KeyStore.PrivateKeyEntry)e).getCertificate().getEncoded() ); 
			}
			if (issuersCert != null && issuersCert.getSubjectDN().equals(DN)) {
				boolean[] issuersID = issuersCert.getSubjectUniqueID();
				
				boolean identified = true;
				if (ID != null && issuersID != null) {
					if (ID.length != issuersID.length) {
						identified = false;
					} else {
						for(int i=0;i<ID.length;i++) {
							// The condition is true exactly when the two bits differ, so one
							// differing position rejects the candidate and the search moves on to
							// the next entry.
							if ( (ID[i] && !issuersID[i]) || (!ID[i] && issuersID[i])) {
								identified = false;
								break;
							}
						}
					}
				}
				
				if (identified) {
					return issuersCert;
				}
			}
		}
		return null;
	}

}
