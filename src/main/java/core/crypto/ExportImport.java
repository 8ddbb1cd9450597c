package core.crypto;

import codec.Base64;
import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;
import codec.pkcs12.AuthenticatedSafe;
import codec.pkcs12.CertBag;
import codec.pkcs12.KeyBag;
import codec.pkcs12.PKCS8ShroudedKeyBag;
import codec.pkcs12.SafeBag;
import codec.x509.X509Certificate;

import core.util.StringTools;
import core.util.XMLTools;
import core.view.util.StdDialogs;

import de.flexiprovider.common.util.ByteArrayUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Contains static methods for importing and exporting keys and certificates from FlexiCrypt.
 *
 */

public class ExportImport {

	/**
	 * Only static methods; instances are never created.
	 */
	private ExportImport() {
	};

	/**
	 * Reads a certificate from the given Base64 file.
	 * @param file The file containing the certificate.
	 * @return A X.509 certificate.
	 * @throws Exception Something went wrong and error messages as well as stack traces should be given.
	 */
	
	public static X509Certificate readCertificateBase64(File file) throws Exception {
		try {

			// The stripped Base64 body goes through a temporary file that is deleted after
			// reading.
			File tempFile = new File(XMLTools.getTempFilename());

			removeEnclosingTags("-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----", file, tempFile);

			String base64 = new String();

			// Cancellation is checked between the file steps; the thread's interrupt flag is set
			// by whoever cancels the import.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException("User canceled certificate importing.");

			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
			String buffer = new String();
			// Lines are joined without their line breaks, so wrapped Base64 decodes as one string.
			while ((buffer = reader.readLine()) != null)
				base64 += buffer;
			reader.close();

			tempFile.delete();

			byte[] certificateData = Base64.decode(base64);

			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException("User canceled certificate importing.");

			X509Certificate cert = new X509Certificate(certificateData);

			X509Certificate issuersCert = Certificates.findIssuersCert(cert.getIssuerDN(), cert.getIssuerUniqueID());

			// A signature mismatch against a known issuer throws, ending in the catch below.
			if (issuersCert != null) {
				Signatures.verify(cert, issuersCert.getPublicKey());
				return cert;
			}

			else {

				if (StdDialogs.confirm("Unauthenticated certificate", "The certificate you just tried to import has an issuer unknown to FlexiCrypt.\nDo you want to import it anyway?") == JOptionPane.YES_OPTION)
					return cert;
				throw new InterruptedException("User interrupted Certificate importation.");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IllegalArgumentException("Chosen file is not a certificate or entered passphrase has been wrong.");
		}
	}
	
	/**
	 * Reads a certificate from the given DER file, not to be confused with PKCS #12 files.
	 * @param file The file containing the certificate.
	 * @return A X.509 certificate.
	 * @throws Exception Something went wrong and error messages as well as stack traces should be given.
	 */

	public static X509Certificate readCertificateDER(File file) throws Exception {

		X509Certificate cert = new X509Certificate(new FileInputStream(file));

		X509Certificate issuersCert = Certificates.findIssuersCert(cert.getIssuerDN(), cert.getIssuerUniqueID());

		if (issuersCert != null) {
			Signatures.verify(cert, issuersCert.getPublicKey());
			return cert;
		}

		else {

			if (StdDialogs.confirm("Unauthenticated certificate", "The certificate you just tried to import has an issuer unknown to FlexiCrypt.\nDo you want to import it anyway?") == JOptionPane.YES_OPTION)
				return cert;
			throw new InterruptedException("User interrupted Certificate importation.");
		}
	}
	
	/**
	 * Reads an encrypted secret key from the given file.
	 * @param file The file containing the secret key.
	 * @param password The password which the secret key is encrypted with.
	 * @return A symmetric key.
	 * @throws Exception Something went wrong and error messages as well as stack traces should be given.
	 */

	public static SecretKey readSecretKeyXML(File file, char[] password) throws Exception {

		SAXBuilder xmlBuilder = new SAXBuilder();
		// external entities are not resolved when reading key files
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document xml = xmlBuilder.build(new FileInputStream(file));

		Element keyElement = xml.getRootElement().getChild("Key");
		String keyClass = keyElement.getAttributeValue("keyclass");
		// A missing "encrypted" attribute parses as false, so the key is then read as plain hex.
		boolean encrypted = new Boolean(keyElement.getAttributeValue("encrypted")).booleanValue();
		byte[] key = ByteArrayUtils.fromHexString(keyElement.getText());

		// A protected key needs a non-empty password; this is checked before any class is loaded.
		if (encrypted && (password == null || password.length <= 0))
			throw new IllegalArgumentException("This secret key is passphrase protected.");

		// The class is loaded without running its static initializer, so nothing in a file-named
		// class executes before it is confirmed to be a SecretKey. It must also offer a public
		// constructor taking a single byte[].
		Class c = Class.forName(keyClass, false, ExportImport.class.getClassLoader());
		if (!SecretKey.class.isAssignableFrom(c))
			throw new IllegalArgumentException("This file does not contain a secret key.");
		Constructor cons = c.getConstructor(new Class[] { byte[].class });

		if (encrypted)
			key = Symmetric.decrypt(key, Symmetric.getNewPBEKey(password), 16);

		return (SecretKey) cons.newInstance(new Object[] { key });
	}
	
	/**
	 * Reads a certificate and the corresponding private key from a PKCS #12 file.
	 * @param file The file containing the private key and certificate.
	 * @param pass The password which the file may be encrypted with. Should be null if no password is present.
	 * @return A private key entry consisting of a private key and a certificate chain.
	 * @throws Exception Something went wrong and error messages as well as stack traces should be given.
	 */

	public static KeyStore.PrivateKeyEntry readCertificatePrivateKeyPKCS12DER(File file, char[] pass) throws Exception {

		// A null password becomes an empty array so password-protected contents and shrouded keys
		// can still be attempted.
		if (pass == null)
			pass = new char[0];

		PrivateKey priv = null;
		X509Certificate cert = null;
		X509Certificate[] chain = null;

		codec.pkcs12.PFX pfx = new codec.pkcs12.PFX();

		FileInputStream fis = new FileInputStream(file);
		pfx.decode(new DERDecoder(fis));
		AuthenticatedSafe safe = pfx.getAuthSafe();

		int[] prot = safe.getProtectionMode();

		// The whole structure is decoded by getAuthSafe, so the stream can be closed before the
		// bags are read.
		fis.close();

		for (int i = 0; i < prot.length; i++) {

			SafeBag[] bags;

			if (prot[i] == AuthenticatedSafe.NO_PROTECTION)
				bags = safe.getSafeContents(i).getSafeBags();
			else
			if (prot[i] == AuthenticatedSafe.PASSWORD_PROTECTION)
				bags = safe.getSafeContents(i, pass).getSafeBags();
			else
				bags = safe.getSafeContents(i, priv, cert).getSafeBags();

			for (int j = 0; j < bags.length; j++) {
				// Later key bags overwrite earlier ones. cert is the first CertBag that is no CA
				// certificate, or the first CertBag if all are. Every CertBag is put in front of
				// chain, so chain holds the certificates in reverse file order.
				if (bags[j].getBagValue() instanceof KeyBag)
					priv = ((KeyBag) bags[j].getBagValue()).getPrivateKey();
				else
				if (bags[j].getBagValue() instanceof PKCS8ShroudedKeyBag)
					priv = ((PKCS8ShroudedKeyBag) bags[j].getBagValue()).getPrivateKey(pass);
				else
				if (bags[j].getBagValue() instanceof CertBag) {

					X509Certificate bagCert = new X509Certificate(((CertBag) bags[j].getBagValue()).getCertificate().getEncoded());
					if (cert == null || (Certificates.isCACert(cert) && !Certificates.isCACert(bagCert)))
						cert = bagCert;
					chain = getNewChain(chain, bagCert);
				}
			}
		}

		if (priv == null)
			throw new IllegalArgumentException("There was no private key in the file.");

		if (cert == null)
			throw new IllegalArgumentException("There was no certificate in the file.");

		// Files that list cert before its CA certificates are turned round, so that chain runs
		// from cert up to the root.
		if (chain != null && !chain[0].equals(cert))
			Collections.reverse(Arrays.asList(chain));

		// Verification is skipped when cert is itself a CA or comes without its issuer's
		// certificate. Any failing signature check throws out of this method.
		if (chain != null && chain.length > 1 && !Certificates.isCACert(cert)) {

			Signatures.verify(cert, chain[1].getPublicKey());

			if (!Certificates.isCACert(chain[1]))
				for (int i = 1; i < chain.length - 1; i++) {
					Signatures.verify(chain[i], chain[i + 1].getPublicKey());
					if (Certificates.isCACert(chain[i + 1]))
						break;
				}
		}

		if (chain != null && chain.length > 0 && chain[0].equals(cert))
			return new KeyStore.PrivateKeyEntry(priv, chain);
		else
		if (chain != null) {
			// The end certificate is placed at index 0, as PrivateKeyEntry expects.
			X509Certificate[] newChain = new X509Certificate[chain.length + 1];
			for (int i = 0; i < chain.length; i++)
				newChain[i + 1] = chain[i];
			newChain[0] = cert;
			return new KeyStore.PrivateKeyEntry(priv, newChain);
		} else
			return new KeyStore.PrivateKeyEntry(priv, new X509Certificate[] { cert });
	}
	
	/**
	 * Adds a certificate in front of a certificate chain.
	 * @param chain The certificate chain to which the certificate is added.
	 * @param cert The certificate to add.
	 * @return A certificate chain extended with a new certificate.
	 */

	private static X509Certificate[] getNewChain(X509Certificate[] chain, X509Certificate cert) {
		// Returns a new array one longer than chain with cert put first; the input array is
		// not modified. A null chain gives a one-element array, e.g. 2 certificates become 3.
		if (chain == null)
			return new X509Certificate[] { cert };
		else {
			X509Certificate[] newChain = new X509Certificate[chain.length + 1];
			for (int i = 0; i < chain.length; i++)
				newChain[i + 1] = chain[i];
			newChain[0] = cert;

			return newChain;
		}
	}

	/**
	 * Writes a certificate to a Base64 file.
	 * @param cert The certificate to write.
	 * @param file The file to which the certificate is written to.
	 * @throws CertificateEncodingException Something went wrong and an explanation of the error should be given.
	 * @throws IOException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchAlgorithmException Something went wrong and an explanation of the error should be given.
	 * @throws InvalidKeySpecException Something went wrong and an explanation of the error should be given.
	 * @throws InvalidKeyException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchPaddingException Something went wrong and an explanation of the error should be given.
	 * @throws InvalidAlgorithmParameterException Something went wrong and an explanation of the error should be given.
	 * @throws InterruptedException Something went wrong and an explanation of the error should be given.
	 */

	public static void writeCertificateBase64(Certificate cert, File file) throws CertificateEncodingException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, InterruptedException {

		String certString = Base64.encode(cert.getEncoded());
		certString = StringTools.lineBreakAfterNchars(certString, 65);

		BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(file));
		bw.write("-----BEGIN CERTIFICATE-----\n".getBytes());
		bw.write(certString.getBytes());
		// No newline follows the end tag.
		bw.write("\n-----END CERTIFICATE-----".getBytes());
		bw.close();
	}
	
	/**
	 * Writes a certificate to a DER file.
	 * @param cert The certificate to write.
	 * @param file The file to which the certificate is written to.
	 * @throws Exception Something went wrong and an explanation of the error should be given.
	 */

	public static void writeCertificateDER(Certificate cert, File file) throws Exception {

		DEREncoder enc = new DEREncoder(new FileOutputStream(file));
		new X509Certificate(cert.getEncoded()).encode(enc);
		enc.close();
	}
	
	/**
	 * Writes a certificate chain and an associated private key to a PKCS #12 file.
	 * @param privateKey The private key to write.
	 * @param cert The first certificate to write.
	 * @param chain An array with the certificates to write.
	 * @param file The file to which the private key and certificates are written to.
	 * @param pass The password to which the file will be encrypted with.
	 * @throws Exception Something went wrong and an explanation of the error should be given.
	 */

	public static void writeCertificatePrivateKeyPKCS12DER(PrivateKey privateKey, Certificate cert, Certificate[] chain, File file, char[] pass) throws Exception {

		X509Certificate[] xchain;
		X509Certificate xcert = new X509Certificate(cert.getEncoded());

		// The PFX takes the end certificate separately, so a leading copy of cert is dropped from
		// the chain. For chain [cert, ca] xchain becomes [ca]; for [cert] alone it becomes null.
		if (chain != null && chain.length > 0) {
			if (!chain[0].equals(cert)) {
				xchain = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
					xchain[i] = new X509Certificate(chain[i].getEncoded());
			} else if (chain.length > 1) {
				xchain = new X509Certificate[chain.length - 1];
				for (int i = 0; i < xchain.length; i++)
					xchain[i] = new X509Certificate(chain[i + 1].getEncoded());
			} else
				xchain = null;
		} else
			xchain = null;

		// The subject DN of the end certificate is used as the PFX friendly name.
		codec.pkcs12.PFX pfx = new codec.pkcs12.PFX(privateKey, xcert, xchain, pass, xcert.getSubjectDN().getName(), null);
		DEREncoder enc = new DEREncoder(new FileOutputStream(file));
		pfx.encode(enc);
		enc.close();
	}
	
	/**
	 * Writes a certificate chain and an associated private key to a PKCS #12 file through the KeyStore interface for Java.
	 * @param privateKey The private key to write.
	 * @param cert The first certificate to write.
	 * @param chain An array with the certificates to write.
	 * @param file The file to which the private key and certificates are written to.
	 * @param pass The password to which the file will be encrypted with.
	 * @throws KeyStoreException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchAlgorithmException Something went wrong and an explanation of the error should be given.
	 * @throws CertificateException Something went wrong and an explanation of the error should be given.
	 * @throws IOException Something went wrong and an explanation of the error should be given.
	 */

	public static void exportPKCS12DER(PrivateKey privateKey, Certificate cert, Certificate[] chain, File file, char[] pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		// cert goes first, as the PKCS12 key store expects, followed by the other certificates of
		// the chain, each named once. For chain [a, b, a] and cert a the entry chain is [a, b].
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
		list.add(new X509Certificate(cert.getEncoded()));
		if (chain != null)
			for (int i = 0; i < chain.length; i++) {
				X509Certificate c = new X509Certificate(chain[i].getEncoded());
				if (!list.contains(c))
					list.add(c);
			}
		X509Certificate[] xchain = list.toArray(new X509Certificate[list.size()]);

		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty keystore; setKeyEntry throws KeyStoreException on an
		// unloaded one.
		pkcs12.load(null, null);

		// The same password protects both the key entry and the keystore integrity, and the alias
		// is always "alias".
		pkcs12.setKeyEntry("alias", privateKey, pass, xchain);
		pkcs12.store(new FileOutputStream(file), pass);
	}

	/**
	 * Writes a secret key to a file in XML format.
	 * @param secretKey The secret key to write.
	 * @param file The file to write the secret key to.
	 * @param password The password to encrypt the secret key, this argument may me set to null if key should not be encrypted.
	 * @throws InvalidKeyException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchPaddingException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchAlgorithmException Something went wrong and an explanation of the error should be given.
	 * @throws IOException Something went wrong and an explanation of the error should be given.
	 * @throws InterruptedException Something went wrong and an explanation of the error should be given.
	 * @throws NoSuchPaddingException Something went wrong and an explanation of the error should be given.
	 * @throws InvalidAlgorithmParameterException Something went wrong and an explanation of the error should be given.
	 */

	public static void writeSecretKeyXML(SecretKey secretKey, File file, char[] password) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException, InterruptedException {

		Element root = new Element("Flexicrypt");
		root.setAttribute("Version", "1");
		root.setAttribute("Purpose", "SecretKey");
		Document xml = new Document(root);
		Element keyElement = new Element("Key");
		// readSecretKeyXML resolves this name with Class.forName and calls a byte[] constructor,
		// so the key class must provide one.
		keyElement.setAttribute("keyclass", secretKey.getClass().getCanonicalName());
		byte[] key;
		// A null or empty password stores the key unencrypted with encrypted="false", which
		// readSecretKeyXML accepts without a password.
		if (password != null && password.length > 0) {
			keyElement.setAttribute("encrypted", "true");
			key = Symmetric.encrypt(secretKey.getEncoded(), Symmetric.getNewPBEKey(password), 16);
		} else {
			keyElement.setAttribute("encrypted", "false");
			key = secretKey.getEncoded();
		}
		keyElement.setText(ByteArrayUtils.toHexString(key));
		root.addContent(keyElement);

		XMLOutputter xmlOut = new XMLOutputter();
		xmlOut.setFormat(Format.getPrettyFormat());
		xmlOut.output(xml, new FileOutputStream(file));
	}
	
	/**
	 * Removes the enclosing tags of a Base64 file.
	 * @param startTag The start tag which should be removed.
	 * @param endTag The end tag which should be removed.
	 * @param inputFile The file which contains a whole Base64 file.
	 * @param outputFile The file which contains a Base64 file without the enclosing tags.
	 * @throws IOException Something went wrong and an explanation of the error should be given.
	 */

	private static void removeEnclosingTags(String startTag, String endTag, File inputFile, File outputFile) throws IOException {

		FileInputStream fis = new FileInputStream(inputFile);

		// The whole file is buffered as a list of bytes; the tags are then removed from both ends
		// in place.
		ArrayList<Byte> bytes = new ArrayList<Byte>();

		byte[] b = new byte[8];

		int c;
		while ((c = fis.read(b)) != -1)
			for (int i = 0; i < c; i++)
				bytes.add(b[i]);
		fis.close();

		// Carriage returns and the line breaks after the end tag are dropped, so files with CRLF
		// line endings or a final newline read as well.
		bytes.removeAll(Collections.singleton(Byte.valueOf((byte) '\r')));
		while (!bytes.isEmpty() && bytes.get(bytes.size() - 1).byteValue() == '\n')
			bytes.remove(bytes.size() - 1);

		// For a start tag of 27 characters this compares the first 28 bytes, the tag plus its
		// newline.
		byte[] shouldStart = (startTag + "\n").getBytes();
		// The file must begin with the start tag and a single "\n". An empty or shorter file makes
		// bytes.get throw IndexOutOfBoundsException rather than IOException.
		for (int i = 0; i < shouldStart.length; i++) {
			if (bytes.get(0).byteValue() != shouldStart[i])
				throw new IOException("Unknown file format");
			else
				bytes.remove(0);
		}

		// The end tag is matched backwards from the last byte.
		byte[] shouldEnd = ("\n" + endTag).getBytes();
		for (int i = 0; i < shouldEnd.length; i++) {
			if (bytes.get(bytes.size() - 1).byteValue() != shouldEnd[shouldEnd.length - i - 1])
				throw new IOException("Unknown file format");
			else
				bytes.remove(bytes.size() - 1);
		}

		Byte[] data = bytes.toArray(new Byte[0]);
		byte[] byteData = new byte[data.length];

		for (int i = 0; i < data.length; i++)
			byteData[i] = data[i].byteValue();

		BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(outputFile));
		bw.write(byteData);
		bw.close();
	}
}
