/*
 * Drives the KeyManager panels of one program started before all tests. Each job test fills a
 * panel's fields and clicks its button on the event thread, then answers the dialog through
 * TestProgram.answer. It then polls KeyStoreProvider through entry until the expected alias
 * appears. Entries persist between tests, so each test uses its own owner name. Imports go through
 * importFile, the CRL import polls the CRL count instead of an alias, and one test exercises
 * KeyStrengthComboBox without the window.
 */
package core.view.panels.keymanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;
import codec.x509.X509Crl;

import core.TestProgram;
import core.crypto.Asymmetric;
import core.crypto.Certificates;
import core.crypto.ExportImport;
import core.crypto.Signatures;
import core.crypto.SimplePrincipal;
import core.crypto.Symmetric;
import core.model.KeyStoreProvider;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.util.AlgorithmComboBox;
import core.view.util.KeyStrengthComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.SecretKey;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The KeyManager tabs of the running program: generate a secret key, generate a certificate and
 * import key and certificate files, each through its panel's fields and button.
 */
public class KeyManagerJobsTest {

	/**
	 * A fresh folder for each test holds the files written for import.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests: the program starts once, so keystore entries made by one test are still
	 * present in the next.
	 */
	private static AbstractMainDialog main;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
	}

	/** All components of the given class below c, in layout order. */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		// Depth-first: a match is added before its own children are searched, and the caller's
		// list is filled in place and returned.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				all((Container) child, type, found);
		}
		return found;
	}

	/** Runs r on the event thread and waits for it. */
	private static void onEdt(Runnable r) throws Exception {
		// invokeAndWait runs r on the event thread. An exception thrown by r reaches the test
		// wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Waits up to 30 seconds for the keystore entry; a dialog shown meanwhile is closed and
	 * fails the test with its message.
	 */
	private static KeyStore.Entry entry(String alias) throws Exception {
		// 300 checks, 100 ms apart, give the 30-second limit.
		for (int i = 0; i < 300; i++) {
			if (KeyStoreProvider.getInstance().containsEntry(alias))
				return KeyStoreProvider.getInstance().getEntry(alias);
			// A showing window that holds a JOptionPane means the job reported something instead
			// of storing the entry. Answering OK closes it, and its message becomes the failure.
			for (Window w : Window.getWindows())
				if (w.isShowing() && TestProgram.find(w, JOptionPane.class, null) != null)
					throw new AssertionError(TestProgram.answer(JOptionPane.OK_OPTION));
			Thread.sleep(100);
		}
		// Reached only after 30 seconds with neither the entry nor a dialog.
		throw new AssertionError("no entry " + alias);
	}

	/**
	 * Fills the owner field, unticks "Password guarded?" and picks the (key) algorithm and its
	 * strength.
	 */
	private static void fill(Container panel, String owner, String algorithm, int strength) {
		TestProgram.find(panel, JTextField.class, null).setText(owner);
		TestProgram.find(panel, JCheckBox.class, null).setSelected(false);
		TestProgram.find(panel, AlgorithmComboBox.class, null).setSelectedItem(algorithm);
		// The int is boxed to Integer, so the box's items must equal Integer values for this
		// selection to take effect.
		TestProgram.find(panel, KeyStrengthComboBox.class, null).setSelectedItem(strength);
	}

	@Test
	public void generateSecretKeyStoresKeyOfChosenAlgorithm() throws Exception {
		// The panel is searched for across the whole main window, whichever tab holds it.
		final GenerateSecretKeyMainPanel panel = TestProgram.find(main, GenerateSecretKeyMainPanel.class, null);
		onEdt(new Runnable() {
			public void run() {
				fill(panel, "Key Maker", "Twofish", 256);
				TestProgram.find(panel, AbstractButton.class, "Generate secrete key").doClick();
			}
		});
		// The confirmation is answered before the lookup. The alias is built from the lower-cased
		// owner, the type tag and index 0, e.g. "Key Maker" gives "key maker:symm key:0".
		assertEquals("Secret key successful generated", TestProgram.answer(JOptionPane.OK_OPTION));
		SecretKey key = ((KeyStore.SecretKeyEntry) entry("key maker:symm key:0")).getSecretKey();
		assertEquals("Twofish", key.getAlgorithm());
		// A strength of 256 bits is 32 encoded bytes, so the chosen strength reached the
		// generator.
		assertEquals(32, key.getEncoded().length);
	}

	@Test
	public void generateCertificateStoresSelfSignedCertificate() throws Exception {
		final GenerateCertMainPanel panel = TestProgram.find(main, GenerateCertMainPanel.class, null);
		onEdt(new Runnable() {
			public void run() {
				fill(panel, "Cert Maker", "RSA", 1024);
				// The second algorithm box is the signature algorithm's.
				all(panel, AlgorithmComboBox.class, new ArrayList<AlgorithmComboBox>()).get(1)
						.setSelectedItem("SHA256withRSA");
				TestProgram.find(panel, AbstractButton.class, "Generate certificate").doClick();
			}
		});
		// The alias follows the same pattern: "Cert Maker" gives "cert maker:private & cert:0".
		assertEquals("Private key and certificate successful generated", TestProgram.answer(JOptionPane.OK_OPTION));
		X509Certificate cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry("cert maker:private & cert:0"))
				.getCertificate();
		assertEquals("Cert Maker", new SimplePrincipal(cert.getSubjectX500Principal()).getCommonName());
		// A self-signed certificate has equal subject and issuer, and it verifies with its own
		// public key; verify throws if the signature is bad.
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		cert.verify(cert.getPublicKey());
	}

	@Test
	public void nextBestStrengthIsSmallestListedOneLargeEnough() throws Exception {
		KeyStrengthComboBox box = new KeyStrengthComboBox("AES");
		// For 129 the smallest listed strength that is large enough is 192. 257 exceeds every
		// listed one, which yields -1.
		assertEquals(192, box.getNextBestStrength(129));
		assertEquals(-1, box.getNextBestStrength(257));
	}

	/** Sets the import panel's file and clicks its button. */
	private static void importFile(final File file) throws Exception {
		final ImportKeyCertMainPanel panel = TestProgram.find(main, ImportKeyCertMainPanel.class, null);
		onEdt(new Runnable() {
			public void run() {
				// The file is set on the panel's FilePanel directly, so no file chooser opens.
				TestProgram.find(panel, FilePanel.class, null).setFile(file);
				TestProgram.find(panel, AbstractButton.class, "Import key/cert").doClick();
			}
		});
	}

	@Test
	public void importSecretKeyXmlWithoutPassword() throws Exception {
		SecretKey key = Symmetric.getNewKey("AES", 128);
		File file = tmp.newFile("key.xml");
		// No password (null) is set, so the import asks only for the owner name, which is given as
		// the text of the answered dialog.
		ExportImport.writeSecretKeyXML(key, file, null);
		importFile(file);
		TestProgram.answer(JOptionPane.OK_OPTION, "Key Importer");
		SecretKey read = ((KeyStore.SecretKeyEntry) entry("Key Importer:Symm Key:0")).getSecretKey();
		// Equal encoded bytes show that the key came back unchanged.
		assertArrayEquals(key.getEncoded(), read.getEncoded());
	}

	@Test
	public void importCaIssuedCertificatePemUnderItsSubject() throws Exception {
		// The CA's private key and its certificate, re-encoded as a codec X509Certificate, sign
		// the owner's certificate below.
		KeyStore.PrivateKeyEntry ca = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new GregorianCalendar(), new GregorianCalendar(2040, 0, 1), 127, false, 511, false, true, false,
				"Pem CA", "", "", "", "", "");
		X509Certificate cert = (X509Certificate) Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=Pem Owner, O=Org, OU=Unit, L=City, C=DE"), "pem@example.org",
				new GregorianCalendar(), new GregorianCalendar(2040, 0, 1), 127, false, 511, false, false, false,
				ca.getPrivateKey(), new codec.x509.X509Certificate(ca.getCertificate().getEncoded())).getCertificate();
		File file = tmp.newFile("cert.pem");
		ExportImport.writeCertificateBase64(cert, file);
		importFile(file);
		// Its issuer is not in the keystore: the program asks whether to import it anyway.
		TestProgram.answer(JOptionPane.YES_OPTION);
		// The entry is stored under the common name of the certificate's subject, "Pem Owner", not
		// under the issuer's name.
		KeyStore.TrustedCertificateEntry read = (KeyStore.TrustedCertificateEntry) entry("Pem Owner:certificate:0");
		assertArrayEquals(cert.getEncoded(), read.getTrustedCertificate().getEncoded());
	}

	@Test
	public void importCertificatesWhoseSubjectIsOnlyACommonName() throws Exception {
		// No comma follows "CN=" in these subjects; the PEM and the DER step each read one.
		for (String format : new String[] { "Pem", "Der" }) {
			X509Certificate cert = (X509Certificate) Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
					new SimplePrincipal("CN=Only " + format), "", new GregorianCalendar(),
					new GregorianCalendar(2040, 0, 1), 127, false, 511, false, false, false).getCertificate();
			// The file's extension follows the format: only.Pem or only.Der.
			File file = tmp.newFile("only." + format);
			if (format.equals("Pem"))
				ExportImport.writeCertificateBase64(cert, file);
			else
				ExportImport.writeCertificateDER(cert, file);
			importFile(file);
			// The certificate's issuer is not in the keystore either, so the program asks as for
			// the PEM owner certificate and is answered Yes.
			TestProgram.answer(JOptionPane.YES_OPTION);
			KeyStore.TrustedCertificateEntry read = (KeyStore.TrustedCertificateEntry) entry("Only " + format + ":certificate:0");
			assertArrayEquals(cert.getEncoded(), read.getTrustedCertificate().getEncoded());
		}
	}

	@Test
	public void importCrlSignedWithAnotherAlgorithmThanItsIssuersCertificate() throws Exception {
		// The issuer's certificate is signed with SHA256withRSA, its CRL with SHA512withRSA.
		KeyStore.PrivateKeyEntry issuer = TestProgram.keyPair("Crl Issuer");
		// The issuer goes into the keystore before the import, so the certificate of the CRL's
		// issuer is present.
		KeyStoreProvider.getInstance().insertEntry("crl issuer:private & cert:0", issuer);
		// The CRL's issuer name is the certificate's subject DN, with the current time as the
		// calendar argument.
		X509Crl crl = new X509Crl(new Name(((X509Certificate) issuer.getCertificate()).getSubjectDN().toString()),
				new GregorianCalendar());
		crl.setSignatureAlgorithm(new AlgorithmIdentifier("SHA512withRSA"));
		// The TBS bytes are signed with the same algorithm that was set just before, so the CRL's
		// algorithm identifier matches its signature.
		crl.setSignature(Signatures.sign(crl.getTBSCertList(), issuer.getPrivateKey(), "SHA512withRSA"));
		File file = tmp.newFile("issuer.crl");
		Certificates.writeCRLtoFile(crl, file);
		// The count is taken before the import, because a CRL has no alias to wait for.
		int crls = KeyStoreProvider.getInstance().getCrls().size();
		importFile(file);
		// The loop waits up to 30 seconds, 300 checks 100 ms apart, while the count is unchanged.
		for (int i = 0; i < 300 && KeyStoreProvider.getInstance().getCrls().size() == crls; i++)
			Thread.sleep(100);
		// Exactly one more CRL: a signature algorithm that differs from the certificate's must
		// neither stop the import nor add the CRL twice.
		assertEquals(crls + 1, KeyStoreProvider.getInstance().getCrls().size());
	}
}
