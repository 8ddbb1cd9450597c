/*
 * Builds one RSA key entry with its own certificate once for the class, then checks that the
 * certificate and a CRL signed with its key parse and verify with the JDK's X.509 factory. It also
 * checks that both come back byte for byte after the keystore is saved to a temporary file and
 * loaded again. The last test breaks the CRL file so that save and load fail, then restores its
 * bytes and reloads the keystore, so later tests see the store as it was.
 */
package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import codec.x509.X509Crl;

import core.TestProgram;
import core.model.KeyStoreProvider;
import core.view.AbstractMainDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Certificates and CRLs made by the program, read by the JDK and kept across a keystore save and
 * load.
 */
public class CertificatesTest {

	/**
	 * Alias in the owner:type:number form that the other tests also use for keystore entries.
	 */
	private static final String ALIAS = "cert tester:private & cert:0";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and built once in startProgram, so no test should change it.
	 */
	private static KeyStore.PrivateKeyEntry entry;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Runs before any key is made, so the program's providers are in place for key generation.
		TestProgram.start();
		Calendar notAfter = new GregorianCalendar();
		// Validity runs from now to one year ahead, so the certificate is current whenever the
		// tests run.
		notAfter.add(Calendar.YEAR, 1);
		entry = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=Cert Tester, O=Org, OU=Unit, L=City, C=DE"), "cert@tester.de",
				new GregorianCalendar(), notAfter, Certificates.USAGE_ALL, true, Certificates.EXTENDED_USAGE_ALL,
				false, true, true);
	}

	/**
	 * Both calls use one password. Any entry or CRL that the file does not carry shows up as a
	 * difference after the load.
	 */
	private static void saveAndLoad(File f) throws Exception {
		KeyStoreProvider.getInstance().save(f, "secret".toCharArray());
		KeyStoreProvider.getInstance().load(f, "secret".toCharArray());
	}

	@Test
	public void certificateIsReadByTheJdkAndSurvivesTheKeyStore() throws Exception {
		byte[] der = entry.getCertificate().getEncoded();
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		// Verifying with the public key of the entry's own certificate proves that the certificate
		// was signed by the entry's key; verify throws otherwise.
		jdk.verify(entry.getCertificate().getPublicKey());
		assertEquals("CN=Cert Tester, O=Org, OU=Unit, L=City, C=DE", jdk.getSubjectDN().toString());

		KeyStoreProvider.getInstance().insertEntry(ALIAS, entry);
		saveAndLoad(tmp.newFile("certs.keystore"));
		KeyStore.PrivateKeyEntry loaded = (KeyStore.PrivateKeyEntry) KeyStoreProvider.getInstance().getEntry(ALIAS);
		assertArrayEquals(der, loaded.getCertificate().getEncoded());
		// Parses the same DER with the codec library's certificate class to check that the email
		// given at creation is in the certificate.
		assertEquals("cert@tester.de", Certificates.getEmail(new codec.x509.X509Certificate(der)));
	}

	@Test
	public void crlSurvivesTheKeyStore() throws Exception {
		X509Certificate cert = (X509Certificate) entry.getCertificate();
		// The CRL is issued with the entry's own certificate and key and lists that same
		// certificate as revoked.
		X509Crl crl = Certificates.createCRL(cert, entry.getPrivateKey(), new X509Certificate[] { cert });
		KeyStoreProvider.getInstance().addCrl(crl);
		saveAndLoad(tmp.newFile("crls.keystore"));

		ArrayList<X509Crl> crls = KeyStoreProvider.getInstance().getCrls();
		// The CRL just added is taken to be the last in the list after the reload, so the load
		// must keep the order.
		byte[] der = crls.get(crls.size() - 1).getEncoded();
		assertArrayEquals(crl.getEncoded(), der);
		X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
		jdk.verify(cert.getPublicKey());
		// nextUpdate must be present and later than thisUpdate; a null nextUpdate would throw here
		// instead of failing the assertion.
		assertTrue(jdk.getNextUpdate().after(jdk.getThisUpdate()));
	}

	@Test
	public void crlFileThatCannotBeWrittenOrReadFailsTheSaveAndTheLoad() throws Exception {
		File keyStore = tmp.newFile("crl file.keystore");
		saveAndLoad(keyStore);
		// The CRLs live in a file of their own at the main dialog's default CRL path. Its bytes
		// are kept so the file can be restored in the finally block.
		File crlFile = new File(AbstractMainDialog.getInstance().getDefaultCRLPath());
		byte[] crls = Files.readAllBytes(crlFile.toPath());
		try {
			crlFile.delete();
			// A directory at the CRL path cannot be written as a file, so the save must throw.
			crlFile.mkdir();
			try {
				KeyStoreProvider.getInstance().save(keyStore, "secret".toCharArray());
				fail("saved without its CRLs");
			} catch (Exception e) {
			}
			crlFile.delete();
			// A file holding text rather than CRLs must make the load throw.
			Files.write(crlFile.toPath(), "no CRLs".getBytes("UTF-8"));
			try {
				KeyStoreProvider.getInstance().load(keyStore, "secret".toCharArray());
				fail("loaded without its CRLs");
			} catch (Exception e) {
			}
			// After a failed load, the provider must report that it is not loaded.
			assertFalse(KeyStoreProvider.getInstance().isLoaded());
		} finally {
			crlFile.delete();
			Files.write(crlFile.toPath(), crls);
			// Reloads with the restored CRL file so the shared provider is loaded again for later
			// tests.
			KeyStoreProvider.getInstance().load(keyStore, "secret".toCharArray());
		}
	}
}
