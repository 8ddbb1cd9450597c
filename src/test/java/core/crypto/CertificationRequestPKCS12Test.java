package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import codec.asn1.ASN1OctetString;
import codec.asn1.ASN1SetOf;
import codec.pkcs10.CertificationRequest;
import codec.x501.Attribute;
import codec.x501.Name;
import core.TestProgram;

/**
 * Certification requests and PKCS#12 files written by the program are read back by it.
 */
public class CertificationRequestPKCS12Test {

	/** Holds the written files. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the program, which installs its providers.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		TestProgram.start();
	}

	/**
	 * A CSR written to a file is read back with its subject and serial, and its signature verifies.
	 */
	@Test
	public void csrIsReadBackWithSubjectAndSerial() throws Exception {
		KeyPair keyPair = Asymmetric.getNewKeyPair("RSA", 1024);
		File file = folder.newFile("request.csr");
		Certificates.writeCSRtoFile(BigInteger.valueOf(4711), keyPair.getPublic(), keyPair.getPrivate(),
				new Name("CN=Alice, O=Org, OU=Unit, L=City, C=DE"), file, "SHA256withRSA");

		CertificationRequest csr = Certificates.getCSRfromFile(file);
		csr.verify();
		assertEquals("CN=Alice, O=Org, OU=Unit, L=City, C=DE", csr.getSubjectDN().getName());
		ASN1SetOf values = (ASN1SetOf) ((Attribute) csr.getAttributes().get(0)).get(1);
		assertEquals(BigInteger.valueOf(4711), new BigInteger(((ASN1OctetString) values.get(0)).getByteArray()));
	}

	/**
	 * A key pair exported as PKCS#12 is read back with its private key and certificate.
	 */
	@Test
	public void pkcs12ExportIsReadBack() throws Exception {
		KeyStore.PrivateKeyEntry entry = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=Bob, O=Org, OU=Unit, L=City, C=DE"), "bob@example.org", new GregorianCalendar(),
				new GregorianCalendar(2040, 0, 1), Certificates.USAGE_ALL, false, Certificates.EXTENDED_USAGE_ALL, false,
				false, false);
		File file = folder.newFile("pair.p12");
		ExportImport.exportPKCS12DER(entry.getPrivateKey(), entry.getCertificate(), entry.getCertificateChain(), file,
				"secret".toCharArray());

		KeyStore.PrivateKeyEntry read = ExportImport.readCertificatePrivateKeyPKCS12DER(file, "secret".toCharArray());
		assertArrayEquals(entry.getPrivateKey().getEncoded(), read.getPrivateKey().getEncoded());
		assertArrayEquals(entry.getCertificate().getEncoded(), read.getCertificate().getEncoded());
	}
}
