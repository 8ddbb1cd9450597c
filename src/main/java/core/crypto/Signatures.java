/*
 * Creates and checks digital signatures over files, byte arrays and X.509 certificates using JCA
 * Signature objects. signXML hashes a file with SHA512, signs that digest, and writes an
 * XML-DSig-style document holding the digest, the signature, the algorithm name, the file URI and
 * the signer certificate's serial number. verifyXML reads those elements back and finds the
 * certificate through KeyStoreProvider by serial number. It then rehashes the referenced file and
 * checks both the digest and the signature. The file-based sign and verify pair produces and
 * checks a detached raw signature file, the byte-array pair serves the certificate overloads, and
 * getValidServices lists usable signature algorithm names.
 */
package core.crypto;

import codec.x509.AlgorithmIdentifier;

import core.model.KeyStoreProvider;
import core.util.Base64;
import core.util.XMLTools;

import de.flexiprovider.common.util.ByteArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Signatures {

	/**
	 * Digest algorithm name passed to Digest.getDigest on both the signing and the checking side
	 * of the XML format, and also embedded in the SignatureMethod and DigestMethod attribute
	 * values; changing it makes XML signatures made with the old value fail the digest comparison
	 * in verifyXML.
	 */
	public static final String HASH_ALGORITHM = "SHA512";
	
	/**
	 * Signs the SHA512 digest of inputFile rather than the file bytes, so the sigOID algorithm
	 * hashes that digest again; verifyXML repeats exactly this. Throws ClassCastException at the
	 * serial-number step if the entry's certificate is not X.509, and InterruptedException if the
	 * thread was interrupted while hashing, before any output is written.
	 */
	public static void signXML(File inputFile, File outputFile, KeyStore.PrivateKeyEntry privateKeyEntry, String sigOID)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, InterruptedException,
			SignatureException {

		//Retrieve private key for signing and init the signing
		PrivateKey privateKey = privateKeyEntry.getPrivateKey();
				
		// The int value only serves to reject empty inputs, and File.length also returns 0 for a
		// missing file; the full long length is what is handed to the digest.
		int fileLength = (int) inputFile.length();
		if (fileLength <= 0) throw new IllegalArgumentException("Filelength is zero!");
		FileInputStream fis = new FileInputStream(inputFile);		
		// Algorithm and key are set up before hashing, so an unknown sigOID or an unsuitable key
		// fails without reading the whole file.
		Signature signature = Signature.getInstance(sigOID);
		signature.initSign(privateKey);
		
		byte[] messageDigest = Digest.getDigest(fis,HASH_ALGORITHM,inputFile.length());
		fis.close();
		signature.update(messageDigest);
		// Checked once after hashing; an interrupt raised during hashing aborts here before
		// anything is signed or written.
		if (Thread.currentThread().isInterrupted())  throw new InterruptedException("Signature creating interrupted.");
		
		
		byte[] sig = signature.sign();
				
		// Both binary values are stored as Base64 text; verifyXML decodes DigestValue and
		// SignatureValue back to bytes.
		String messageDigestString = Base64.encodeBytes(messageDigest);
		String signatureString = Base64.encodeBytes(sig);
				
		Namespace ns = Namespace.getNamespace("http://www.w3.org/2000/09/xmldsig#");
		//Generate XML signature document structure
		Element root = new Element("Signature",ns);
		root.setAttribute("Id", "FlexiCryptXMLSignature");
		Document xml = new Document(root);
		Element signedInfo = new Element("SignedInfo",ns);
		Element canonicalizationMethod = new Element("CanonicalizationMethod",ns);
		canonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		Element signMethod = new Element("SignatureMethod",ns);
		signMethod.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#dsa-"+HASH_ALGORITHM);
		Element signAlgoMethod = new Element("SignatureAlgorithm",ns);
		// getAlgorithm returns the name the Signature was requested with, here sigOID, and
		// verifyXML passes this attribute straight to Signature.getInstance, so it must be a name
		// the providers accept.
		signAlgoMethod.setAttribute("Algorithm", signature.getAlgorithm());
		Element reference = new Element("Reference",ns);
		// An absolute file URI; verifyXML falls back to a file of the same name next to the
		// signature file when this path no longer exists.
		reference.setAttribute("URI",inputFile.toURI().toString());
		Element transforms = new Element("Transforms",ns);
		Element transformAlgorithm = new Element("Transform",ns);
		transformAlgorithm.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		transforms.addContent(transformAlgorithm);
		Element digestMethod = new Element("DigestMethod",ns);
		digestMethod.setAttribute("Algorithm","http://www.w3.org/2000/09/xmldsig#"+HASH_ALGORITHM);
		Element digestValue = new Element("DigestValue",ns);
		digestValue.setText(messageDigestString);
		
		
		
		//Generate the final XML document structre
		
		//Build reference structure
		reference.addContent(transforms);
		reference.addContent(digestMethod);
		reference.addContent(digestValue);
		
		//Build up final XML document structure
		signedInfo.addContent(canonicalizationMethod);
		signedInfo.addContent(signMethod);
		signedInfo.addContent(signAlgoMethod);
		signedInfo.addContent(reference);		
		Element signValue = new Element("SignatureValue",ns);
		signValue.setText(signatureString);
		
		//Set key locator structure
		Element keyInfo = new Element("KeyInfo",ns);
		Element x509Data = new Element("X509Data",ns);
		Element x509SerialNumber = new Element("X509SerialNumber",ns);
		// The serial number is the only signer identifier written; verifyXML looks it up among the
		// keystore's key pairs and then its trusted certificates, so the certificate must be in
		// that keystore on the verifying side.
		x509SerialNumber.setText(((X509Certificate)privateKeyEntry.getCertificate()).getSerialNumber().toString());
		x509Data.addContent(x509SerialNumber);
		keyInfo.addContent(x509Data);
	
		root.addContent(signedInfo);
		root.addContent(signValue);
		root.addContent(keyInfo);
		
		// The signature covers the referenced file's digest rather than this XML, so the
		// document's pretty-printed layout plays no part in verification.
		FileOutputStream fos = new FileOutputStream(outputFile);
		XMLOutputter xmlOut = new XMLOutputter();
		xmlOut.setFormat(Format.getPrettyFormat());
		xmlOut.output(xml, fos);
		fos.close();
	}

	/**
	 * Returns true only if the referenced file's SHA512 digest equals DigestValue and
	 * SignatureValue verifies over that digest with the signer's certificate; a malformed
	 * signature value yields false, while a missing referenced file or an unknown algorithm ends
	 * in an exception.
	 */
	public static boolean verifyXML(File inputFile) throws Exception {
		//Retrieve signature file
		FileInputStream fis = new FileInputStream(inputFile);
		SAXBuilder xmlBuilder = new SAXBuilder();
		// neither external entities nor an external DTD are read from a received signature file
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document xml = xmlBuilder.build(fis);
		// All lookups go through XMLTools.getXMLNode by element name starting from the root's
		// children, so the names used here must match those written by signXML.
		List listMainNodes = xml.getRootElement().getChildren();
		Element referencedObject = XMLTools.getXMLNode(listMainNodes,"Reference");
		Element digestValue = XMLTools.getXMLNode(listMainNodes,"DigestValue");
		Element signatureValue = XMLTools.getXMLNode(listMainNodes,"SignatureValue");
		Element signatureAlgo = XMLTools.getXMLNode(listMainNodes,"SignatureAlgorithm");
		String sigAlgo = signatureAlgo.getAttributeValue("Algorithm");
		
		// The signer is one of the keystore's own key pairs, or else an imported certificate.
		BigInteger signerId = new BigInteger(XMLTools.getXMLNode(listMainNodes,"X509SerialNumber").getText());
		KeyStore.PrivateKeyEntry signerEntry = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(signerId);
		X509Certificate cert = (X509Certificate) (signerEntry != null ? signerEntry.getCertificate()
				: KeyStoreProvider.getInstance().getTrustedCertificateEntryByCertificateId(signerId).getTrustedCertificate());
		
		
		// When the absolute path recorded at signing is gone, the same file name is tried in the
		// signature file's own directory, so signature and data can be moved together.
		File refFile = XMLTools.getFileFromURI(referencedObject.getAttributeValue("URI"));
			if (!refFile.exists()) {
				refFile = new File(inputFile.getParent() + System.getProperty("file.separator") + refFile.getName());
				if (!refFile.exists()) {
					throw new IOException("File referenced by URI not found");
				}
		}	
		
		
		
		fis = new FileInputStream(refFile);
		byte[] messageDigest = Digest.getDigest(fis,HASH_ALGORITHM,refFile.length());
		// Comparing digests first reports a changed file as false without using the certificate's
		// key.
		if (ByteArrayUtils.equals(messageDigest, Base64.decode(digestValue.getText()))) {
			//Digest matched, so now generate Signature object and init it for verification
			Signature signature = Signature.getInstance(sigAlgo);
			// initVerify receives the whole certificate, so the public key is taken from it.
			signature.initVerify(cert);
			// The signature is checked over the digest bytes, matching signXML, which signed the
			// digest rather than the file.
			signature.update(messageDigest);
			try {
				return signature.verify(Base64.decode(signatureValue.getText()));
			} catch (SignatureException e) {
				return false;
			}
		}
		else {
			return false;
		}


	}
	
	/**
	 * Produces a detached signature: the raw bytes from Signature.sign are written to sigFile with
	 * no encoding. The algorithm is the one named in the signer's own certificate, and
	 * verify(File, File, X509Certificate) takes it from the certificate it is given, so both sides
	 * match when they use the same certificate.
	 */
	public static void sign(File inputFile, File sigFile,KeyStore.PrivateKeyEntry privateKeyEntry) throws
	Exception
	{
		//Retrieve private key for signing
		PrivateKey privateKey = privateKeyEntry.getPrivateKey();
		//Init signing
		int fileLength = (int) inputFile.length();
		if (fileLength <= 0) throw new IllegalArgumentException("Filelength is zero!");
		FileInputStream fis = new FileInputStream(inputFile);		
		Signature signature = Signature.getInstance(((X509Certificate)privateKeyEntry.getCertificate()).getSigAlgName());
		signature.initSign(privateKey);
		// Feeds the data in chunks of at most 8 bytes, sized by available(); e.g. a 20-byte file
		// goes in as 8, 8 and 4 bytes. The loop also stops on interrupt, in which case nothing is
		// signed or written.
		while (!Thread.currentThread().isInterrupted() && fis.available() > 0) {
			byte[] buffer;
			if (fis.available() >= 8) buffer = new byte[8];
			else buffer = new byte[fis.available()];
			fis.read(buffer);
			signature.update(buffer);
		}
		if (Thread.currentThread().isInterrupted())  throw new InterruptedException("Signature creating interrupted.");
		byte[] sig = signature.sign();
		FileOutputStream fos = new FileOutputStream(sigFile);
		fos.write(sig);
		fos.close();
		
	}
	
	/**
	 * Signs tbs in one call; the certificate overload passes the to-be-signed bytes and the CA
	 * certificate's algorithm OID here.
	 */
	public static byte[] sign(byte[] tbs,PrivateKey privatekey,String sigAlgo) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
		Signature sign =  Signature.getInstance(sigAlgo);
		sign.initSign(privatekey);
		sign.update(tbs);
		return sign.sign();
	}

	/**
	 * Turns userCert into a certificate issued by the CA in caEntry: algorithm, issuer name and
	 * issuer unique ID come from the CA certificate, validity runs from now for two years, and the
	 * to-be-signed bytes are signed with the CA key. The fields must be set before
	 * getTBSCertificate, since the signature only covers those bytes; userCert is changed in place
	 * and returned.
	 */
	public static codec.x509.X509Certificate sign(codec.x509.X509Certificate userCert, KeyStore.PrivateKeyEntry caEntry) throws CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		PrivateKey caKey = caEntry.getPrivateKey();
		X509Certificate caCert = (X509Certificate) caEntry.getCertificate();
		userCert.setSignatureAlgorithm(new AlgorithmIdentifier(caCert.getSigAlgOID()));
		userCert.setIssuerDN(caCert.getSubjectDN());
		// findIssuersCert matches this against the subject ID of the CA's certificate.
		userCert.setIssuerUniqueID(MessageDigest.getInstance("SHA").digest(caCert.getPublicKey().getEncoded()));
		Calendar notBefore = new GregorianCalendar();
		// notAfter uses year + 2 with the same month and day at midnight, so validity is just
		// under two years; e.g. notBefore at noon on a day of year Y gives notAfter at 00:00 on
		// that day of Y + 2. A start on 29 February rolls over to 1 March through the lenient
		// calendar.
		Calendar notAfter = new GregorianCalendar(notBefore.get(Calendar.YEAR) + 2,notBefore.get(Calendar.MONTH),notBefore.get(Calendar.DAY_OF_MONTH));
		userCert.setNotBefore(notBefore);
		userCert.setNotAfter(notAfter);
		byte[] tbs = userCert.getTBSCertificate();
		// The CA certificate's own signature algorithm OID is reused, matching the
		// AlgorithmIdentifier set above.
		byte[] sig = sign(tbs, caKey, caCert.getSigAlgOID());
		userCert.setSignature(sig);
		return userCert;
	}

	/**
	 * Checks a detached signature made by sign(File, File, PrivateKeyEntry): the data is streamed
	 * in 8-byte chunks as when signing, then the whole of sigFile is read as the raw signature.
	 * Returns false for a mismatch or a malformed signature, and throws InterruptedException if
	 * interrupted while reading the data.
	 */
	public static boolean verify(File signedFile, File sigFile, X509Certificate cert) throws Exception
	{
		//Init signature
		Signature signature = Signature.getInstance(cert.getSigAlgName());
		signature.initVerify(cert.getPublicKey());
		//Retrieve signed file for verification
		FileInputStream fis = new FileInputStream(signedFile);
		while (!Thread.currentThread().isInterrupted() && fis.available() > 0) {
			byte[] buffer;
			if (fis.available() >= 8) buffer = new byte[8];
			else buffer = new byte[fis.available()];
			fis.read(buffer);
			signature.update(buffer);
		}
		if (Thread.currentThread().isInterrupted())  throw new InterruptedException("Verification interrupted.");
		
		FileInputStream sigFis = new FileInputStream(sigFile);
		// sigFile is read with one call sized by its length, since the file holds nothing but the
		// signature bytes.
		byte[] sig = new byte[(int)sigFile.length()];
		sigFis.read(sig);
		try {
			return signature.verify(sig);
		} catch (SignatureException e) {
			return false;
		}
		
	}

	/**
	 * Either returns true or throws; besides the explicit mismatch, Signature.verify itself throws
	 * SignatureException for a malformed signature, so both cases reach the caller the same way.
	 */
	public static boolean verify(byte[] tbs, byte[] signature, PublicKey pubKey, String sigAlg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature sig = Signature.getInstance(sigAlg);
		sig.initVerify(pubKey);
		sig.update(tbs);
		// The callers do not read the result, so a mismatch has to throw.
		if (!sig.verify(signature))
			throw new SignatureException("The signature does not match the issuer's public key.");
		return true;
	}

	/**
	 * Checks that cert was signed with the key matching pubKey, using cert's own to-be-signed
	 * bytes, signature and algorithm OID; passing the issuer's public key checks the issuer link.
	 */
	public static boolean verify(X509Certificate cert, PublicKey pubKey) throws NoSuchAlgorithmException, InvalidKeyException, CertificateEncodingException, SignatureException {
		return verify(cert.getTBSCertificate(), cert.getSignature(), pubKey, cert.getSigAlgOID());
	}

	/**
	 * Using the certificate's own key checks a self-signature, as on a self-issued root
	 * certificate.
	 */
	public static boolean verify(X509Certificate cert) throws NoSuchAlgorithmException, InvalidKeyException, CertificateEncodingException, SignatureException {
		return verify(cert, cert.getPublicKey());
	}

	/**
	 * The text test is case-sensitive: a name such as SHA256withRSA passes, while one without
	 * "with" is rejected without any lookup. The getInstance result is discarded; the call is made
	 * only for its exception.
	 */
	public static boolean isValidSignatureAlgorithm(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
		if (!algorithm.contains("with")) return false;
		// Throws if the algorithm is not available
		Signature.getInstance(algorithm);
		return true;
	}

	/**
	 * Gathers the services of every provider in KeyStoreProvider.DEFAULTPROVIDERS into one set and
	 * keeps those of type Signature whose algorithm passes isValidSignatureAlgorithm. An algorithm
	 * offered by several providers appears once, since the result is a set of names, and names
	 * that throw during the check are left out.
	 */
	public static Set<String> getValidServices() {
		//Get all services of the default providers
		Set<Provider.Service> services = new HashSet<Provider.Service>();
		for (int i=0;i<KeyStoreProvider.DEFAULTPROVIDERS.length;i++) {
			Set<Provider.Service> innerServices = KeyStoreProvider.DEFAULTPROVIDERS[i].getServices();
			for (Provider.Service s : innerServices) {
				services.add(s);
			}	
		}
		//Filter out all Signature services
		Set<String> validServices = new HashSet<String>();
		for (Provider.Service s : services) {
			if (s.getType().equals("Signature")) {
				try {
					if (Signatures.isValidSignatureAlgorithm(s.getAlgorithm())) {
						validServices.add(s.getAlgorithm());
					}
				} catch (NoSuchAlgorithmException e) {
				} catch (InvalidKeyException e) {
				}
			}
		}
		return validServices;
	}
}
