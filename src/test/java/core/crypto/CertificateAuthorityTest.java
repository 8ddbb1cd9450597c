/*
 * Starts the program once and puts a CA key pair into its keystore, then checks what that CA
 * issues. It checks four things: issued certificates name the CA through issuer lookup and the
 * authority key identifier; a root, intermediate and end chain verifies and survives a PKCS#12
 * round trip; a signed CSR verifies under the JDK; and certificates whose signature byte is
 * altered are refused on import. The static ca field is set in startProgramWithCA before any test
 * and is shared by all of them, so every test depends on that entry being in the keystore. The
 * last test drives the Import tab on the event thread and then polls the keystore for the result.
 */
package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.TestProgram;
import core.model.KeyStoreProvider;
import core.view.panels.help.FilePanel;
import core.view.panels.keymanagement.ImportKeyCertMainPanel;

/**
 * Certificates issued by a CA of the keystore: signing a CSR, importing what the CA signed, and
 * PKCS#12 files that carry the CA's certificate.
 */
public class CertificateAuthorityTest {

	/**
	 * TemporaryFolder gives each test a fresh folder, and newFile fails on a name already used in
	 * it, so each test uses each file name only once.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Self-signed CA entry shared by all tests; the keystore holds it too, so
	 * Certificates.findIssuersCert can find its certificate.
	 */
	private static KeyStore.PrivateKeyEntry ca;

	@BeforeClass
	public static void startProgramWithCA() throws Exception {
		// TestProgram.start returns at once when a keystore is loaded, so this call and the later
		// one in the import test share one main window.
		TestProgram.start();
		// The true argument sits where issued passes isCA, so this key pair can sign other
		// certificates.
		ca = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=Test CA, O=Org, OU=Unit, L=City, C=DE"), "ca@example.org",
				new GregorianCalendar(), new GregorianCalendar(2040, 0, 1), Certificates.USAGE_ALL, false,
				Certificates.EXTENDED_USAGE_ALL, false, true, false);
		// The alias follows the "owner:type:n" form that KeyViewMainPanel splits into owner, type
		// and number.
		KeyStoreProvider.getInstance().insertEntry("test ca:private & cert:0", ca);
	}

	/**
	 * Signs a CSR placeholder for a new key pair the way SignCSRMouseAdapter does.
	 */
	private static X509Certificate signedCsr() throws Exception {
		// The placeholder carries a dummy signature algorithm and signature, so it must be signed
		// before it can verify.
		codec.x509.X509Certificate csr = TestProgram.csrPlaceholder(new SimplePrincipal("CN=Carol, O=Org, OU=Unit, L=City, C=DE"));
		// Decoding the encoded bytes gives a separate certificate object that is changed and
		// signed in place of the placeholder.
		codec.x509.X509Certificate cert = new codec.x509.X509Certificate(csr.getEncoded());
		// The key identifier is the SHA-1 digest of the CA public key's encoding, and the serial
		// is the CA certificate's; assertNamesCA checks exactly these two values.
		Certificates.setAuthorityKeyIdentifier(cert, Digest.getDigest(ca.getCertificate().getPublicKey().getEncoded(), "SHA1"),
				((X509Certificate) ca.getCertificate()).getSerialNumber());
		return Signatures.sign(cert, ca);
	}

	/**
	 * A new key pair whose certificate the given issuer signs, as the Generate user certificate
	 * tab does.
	 */
	private static KeyStore.PrivateKeyEntry issued(String name, boolean isCA, KeyStore.PrivateKeyEntry issuer)
			throws Exception {
		return Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=" + name + ", O=Org, OU=Unit, L=City, C=DE"), "", new GregorianCalendar(),
				new GregorianCalendar(2040, 0, 1), Certificates.USAGE_ALL, false, Certificates.EXTENDED_USAGE_ALL, false,
				isCA, false, issuer.getPrivateKey(), new codec.x509.X509Certificate(issuer.getCertificate().getEncoded()));
	}

	/**
	 * Compares lengths, then the DER encodings position by position, so a chain with the same
	 * certificates in another order fails.
	 */
	private static void assertChain(Certificate[] expected, Certificate[] chain) throws Exception {
		assertEquals(expected.length, chain.length);
		for (int i = 0; i < chain.length; i++)
			assertArrayEquals(expected[i].getEncoded(), chain[i].getEncoded());
	}

	@Test
	public void issuedCertificateNamesTheCAsCertificate() throws Exception {
		codec.x509.X509Certificate cert = (codec.x509.X509Certificate) issued("Frank", false, ca).getCertificate();
		codec.x509.X509Certificate caCert = (codec.x509.X509Certificate) ca.getCertificate();
		// The issuer name and unique ID of the issued certificate must resolve to the CA
		// certificate stored in the keystore.
		assertArrayEquals(caCert.getEncoded(),
				Certificates.findIssuersCert(cert.getIssuerDN(), cert.getIssuerUniqueID()).getEncoded());
		TestProgram.assertNamesCA(cert, caCert);
	}

	@Test
	public void chainOfRootIntermediateAndEndVerifiesAndReadsBackFromPKCS12() throws Exception {
		KeyStore.PrivateKeyEntry intermediate = issued("Intermediate CA", true, ca);
		KeyStore.PrivateKeyEntry end = issued("Grace", false, intermediate);
		Certificate[] chain = { end.getCertificate(), intermediate.getCertificate(), ca.getCertificate() };
		// The chain runs from end to root; verifyCertificate returns the text "VERIFIED" on
		// success.
		assertEquals("VERIFIED", Certificates.verifyCertificate((codec.x509.X509Certificate) chain[0], chain, null));

		File file = folder.newFile("chain.p12");
		ExportImport.exportPKCS12DER(end.getPrivateKey(), chain[0], chain, file, "secret".toCharArray());
		// Reading the file back must give the same three certificates in the same order.
		assertChain(chain, ExportImport.readCertificatePrivateKeyPKCS12DER(file, "secret".toCharArray()).getCertificateChain());

		// A file that lists the CA's certificate before the end certificate
		KeyStore.PrivateKeyEntry user = issued("Heidi", false, ca);
		File caFirst = folder.newFile("ca-first.p12");
		ExportImport.writeCertificatePrivateKeyPKCS12DER(user.getPrivateKey(), ca.getCertificate(),
				new Certificate[] { user.getCertificate() }, caFirst, "secret".toCharArray());
		// Although the CA certificate was written first, reading back gives the end certificate
		// first and the CA's second.
		assertChain(new Certificate[] { user.getCertificate(), ca.getCertificate() },
				ExportImport.readCertificatePrivateKeyPKCS12DER(caFirst, "secret".toCharArray()).getCertificateChain());
	}

	@Test
	public void signedCsrVerifiesWithTheCAsKey() throws Exception {
		byte[] der = signedCsr().getEncoded();
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		jdk.verify(ca.getCertificate().getPublicKey());
		assertEquals(((X509Certificate) ca.getCertificate()).getSubjectX500Principal(), jdk.getIssuerX500Principal());
	}

	@Test
	public void certificateOfAKnownIssuerImportsOnlyWithItsSignature() throws Exception {
		byte[] der = signedCsr().getEncoded();
		File good = folder.newFile("good.der");
		Files.write(good.toPath(), der);
		assertArrayEquals(der, ExportImport.readCertificateDER(good).getEncoded());

		// The last DER byte belongs to the signature value, so flipping its lowest bit keeps the
		// certificate parsable and breaks only the signature.
		der[der.length - 1] ^= 1;
		assertSignatureRefused("bad.der", der);

		// A CA certificate is checked as well.
		der = issued("Sub CA", true, ca).getCertificate().getEncoded();
		der[der.length - 1] ^= 1;
		assertSignatureRefused("bad-ca.der", der);
	}

	/** Writes the certificate to a new file and checks that its import fails on the signature. */
	private void assertSignatureRefused(String name, byte[] der) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), der);
		// Only SignatureException is caught, so any other exception still fails the test.
		try {
			ExportImport.readCertificateDER(file);
			fail(name + " with a changed signature was imported");
		} catch (java.security.SignatureException e) {
		}
	}

	@Test
	public void keyPairWithItsCACertificateImportsUnderItsSubjectAndExportsAgain() throws Exception {
		KeyStore.PrivateKeyEntry user = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=Dave, O=Org, OU=Unit, L=City, C=DE"), "dave@example.org", new GregorianCalendar(),
				new GregorianCalendar(2040, 0, 1), Certificates.USAGE_ALL, false, Certificates.EXTENDED_USAGE_ALL, false,
				false, false, ca.getPrivateKey(), new codec.x509.X509Certificate(ca.getCertificate().getEncoded()));
		Certificate[] chain = { user.getCertificate(), ca.getCertificate() };
		final File first = folder.newFile("first.p12");
		ExportImport.exportPKCS12DER(user.getPrivateKey(), user.getCertificate(), chain, first, "secret".toCharArray());

		// The Import tab lists the key pair under its subject, not under its CA.
		final ImportKeyCertMainPanel panel = TestProgram.find(TestProgram.start(), ImportKeyCertMainPanel.class, null);
		// The components are changed on the event thread; the import itself finishes later, so the
		// test polls the keystore afterwards.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(panel, FilePanel.class, null).setFile(first);
				TestProgram.find(panel, JPasswordField.class, null).setText("secret");
				TestProgram.find(panel, AbstractButton.class, "Import key/cert").doClick();
			}
		});
		// Waits up to 30 seconds for the alias built from the subject's common name, Dave; the
		// CA's name does not appear in it.
		for (int i = 0; i < 300 && !KeyStoreProvider.getInstance().containsEntry("Dave:private & cert:0"); i++)
			Thread.sleep(100);
		KeyStore.PrivateKeyEntry read = (KeyStore.PrivateKeyEntry) KeyStoreProvider.getInstance()
				.getEntry("Dave:private & cert:0");
		assertArrayEquals(user.getCertificate().getEncoded(), read.getCertificate().getEncoded());
		File second = folder.newFile("second.p12");
		// The entry is exported again from the keystore, which shows that the import stored a
		// usable private key and chain.
		ExportImport.exportPKCS12DER(read.getPrivateKey(), read.getCertificate(), read.getCertificateChain(), second,
				"secret".toCharArray());
		KeyStore.PrivateKeyEntry again = ExportImport.readCertificatePrivateKeyPKCS12DER(second, "secret".toCharArray());
		assertArrayEquals(user.getCertificate().getEncoded(), again.getCertificate().getEncoded());
	}
}
