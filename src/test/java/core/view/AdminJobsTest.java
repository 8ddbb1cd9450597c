/*
 * Starts the program in CA mode and stores one CA key entry, then drives the CA window's tabs, the
 * Sign CSR action and the CA chooser. Each action that opens a chooser or message box is started
 * on the event thread or in a separate thread, and the test then answers the dialog through
 * TestProgram. Results are awaited by polling the shared keystore for the alias the job writes.
 * Each test uses its own aliases so entries do not collide in the one keystore.
 */
package core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import codec.x501.Name;
import codec.x509.CRLEntry;

import core.TestProgram;
import core.crypto.Asymmetric;
import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.view.panels.keymanagement.KeyViewMouseAdapters;
import core.view.util.AlgorithmComboBox;
import core.view.util.KeyStrengthComboBox;
import core.view.util.StdDialogs;

import java.awt.Container;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CA window's jobs: a user certificate signed by a CA certificate of the keystore, a signed
 * CSR, a CRL of chosen certificates and the Reset items of its Options menu.
 */
public class AdminJobsTest {

	private static AbstractMainDialog main;

	private static KeyStore.PrivateKeyEntry ca;

	@BeforeClass
	public static void startProgramWithCA() throws Exception {
		// The -CA argument starts the program with the CA window and its admin tabs.
		main = TestProgram.start("-CA");
		ca = entry("Test CA", true);
		KeyStoreProvider.getInstance().insertEntry("test ca:private & cert:0", ca);
	}

	private static KeyStore.PrivateKeyEntry entry(String name, boolean isCA) throws Exception {
		// Apart from the name, isCA is the only argument that differs between entries. The
		// remaining arguments are fixed for every entry this helper makes.
		return Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new SimplePrincipal("CN=" + name + ", O=Org, OU=Unit, L=City, C=DE"), "", new GregorianCalendar(),
				new GregorianCalendar(2040, 0, 1), 127, false, 511, false, isCA, false);
	}

	/** Waits for the CA certificate chooser and picks the Test CA, as its OK button does. */
	private static void chooseCA() throws Exception {
		JOptionPane pane = TestProgram.optionPane();
		// Fails with the pane's message if a plain message box opened, for example an error,
		// instead of a list to choose from.
		assertTrue(String.valueOf(pane.getMessage()), pane.getSelectionValues() != null);
		for (Object choice : pane.getSelectionValues())
			if (choice.toString().startsWith("Test CA,"))
				TestProgram.answer(JOptionPane.OK_OPTION, choice);
	}

	@Test
	public void userCertificateIsSignedByChosenCA() throws Exception {
		// Looks up the tab by its title in the main window's tab pane.
		final Container panel = (Container) main.tabs.getComponentAt(main.tabs.indexOfTab("Generate user certificate"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(panel, JTextField.class, null).setText("Ca User");
				TestProgram.find(panel, JCheckBox.class, null).setSelected(false);
				TestProgram.find(panel, AlgorithmComboBox.class, null).setSelectedItem("RSA");
				TestProgram.find(panel, KeyStrengthComboBox.class, null).setSelectedItem(1024);
				TestProgram.find(panel, AbstractButton.class, "Generate certificate").doClick();
			}
		});
		chooseCA();
		// The success message must appear once the CA has been chosen.
		assertEquals("Private key and certificate successful generated", TestProgram.answer(JOptionPane.OK_OPTION));
		X509Certificate cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) KeyStoreProvider.getInstance()
				.getEntry("ca user:private & cert:0")).getCertificate();
		// The issuer must equal the CA's subject, and verify proves the CA's key signed the
		// certificate.
		assertEquals(((X509Certificate) ca.getCertificate()).getSubjectX500Principal(), cert.getIssuerX500Principal());
		cert.verify(ca.getCertificate().getPublicKey());
	}

	/** Clicks Sign CSR for the CSR entry under the given alias and picks the Test CA. */
	private static void signCsr(final String alias) throws Exception {
		final KeyStore.Entry csr = KeyStoreProvider.getInstance().getEntry(alias);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Calls the mouse handler directly with a null event, in place of a click on the
				// entry in the key view.
				new KeyViewMouseAdapters.SignCSRMouseAdapter("Erin #0", "CSR", alias, csr, main.getStatus())
						.mouseClicked(null);
			}
		});
		chooseCA();
	}

	/** Waits for the certificate that Sign CSR stores under the given alias. */
	private static X509Certificate signedCsr(String alias) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, for the signed certificate to be
		// stored.
		for (int i = 0; i < 300 && !KeyStoreProvider.getInstance().containsEntry(alias); i++)
			Thread.sleep(100);
		return (X509Certificate) ((KeyStore.TrustedCertificateEntry) KeyStoreProvider.getInstance().getEntry(alias))
				.getTrustedCertificate();
	}

	@Test
	public void csrIsSignedUnderTheCAsKeyAndKeptUntilItsCertificateIsStored() throws Exception {
		KeyStoreProvider.getInstance().insertEntry("erin:csr:0", new KeyStore.TrustedCertificateEntry(
				TestProgram.csrPlaceholder(new SimplePrincipal("CN=Erin, O=Org, OU=Unit, L=City, C=DE"))));

		// An alias with the signed CSRs' prefix but a non-numeric suffix makes the signing fail.
		KeyStoreProvider.getInstance().insertEntry("erin:signed csr:x", new KeyStore.TrustedCertificateEntry(ca.getCertificate()));
		signCsr("erin:csr:0");
		// Closes the error box that the failed signing shows.
		TestProgram.answer(JOptionPane.OK_OPTION);
		// After a failed signing the CSR entry must still be there.
		assertTrue(KeyStoreProvider.getInstance().containsEntry("erin:csr:0"));

		KeyStoreProvider.getInstance().removeEntry("erin:signed csr:x");
		// With the blocking entry removed, signing must succeed and store the result under number
		// 0.
		signCsr("erin:csr:0");
		TestProgram.assertNamesCA(signedCsr("erin:signed csr:0"), (X509Certificate) ca.getCertificate());
	}

	@Test
	public void csrWrittenCommonNameFirstIsSignedWithItsWholeSubject() throws Exception {
		// A request written CN first, as openssl -subj "/CN=Carol Client/.../ST=Bavaria/C=DE" makes
		// it: its name reads C first, and the Import tab builds its entry from that name. The
		// state, which the program keeps no field for, is passed over.
		Name subject = new Name("C=DE, ST=Bavaria, L=City, OU=Unit, O=Example Org, CN=Carol Client");
		KeyStoreProvider.getInstance().insertEntry("carol client:csr:0", new KeyStore.TrustedCertificateEntry(
				TestProgram.csrPlaceholder(new SimplePrincipal(subject))));
		signCsr("carol client:csr:0");
		// The signed subject must come back CN first with every field except the state.
		assertEquals(new X500Principal("CN=Carol Client, O=Example Org, OU=Unit, L=City, C=DE"),
				signedCsr("carol client:signed csr:0").getSubjectX500Principal());
	}

	@Test
	public void caChooserTellsApartCAsOfOneNameAndAlgorithm() throws Exception {
		// Two CAs with the same name and algorithm are stored under different numbers.
		KeyStoreProvider.getInstance().insertEntry("twin ca:private & cert:0", entry("Twin CA", true));
		KeyStoreProvider.getInstance().insertEntry("twin ca:private & cert:1", entry("Twin CA", true));
		HashSet<Certificate> chosen = new HashSet<Certificate>();
		for (int n = 0; n < 2; n++) {
			// The chooser blocks until it is answered, so it runs in another thread while this one
			// answers it.
			FutureTask<KeyStore.PrivateKeyEntry> task = TestProgram.inThread(new Callable<KeyStore.PrivateKeyEntry>() {
				public KeyStore.PrivateKeyEntry call() throws Exception {
					return StdDialogs.caPrivCertChooser();
				}
			});
			List<Object> twins = new ArrayList<Object>();
			for (Object choice : TestProgram.optionPane().getSelectionValues())
				if (choice.toString().startsWith("Twin CA,"))
					twins.add(choice);
			// Picks the n-th Twin CA choice in list order, so the two rounds pick different
			// entries.
			TestProgram.answer(JOptionPane.OK_OPTION, twins.get(n));
			chosen.add(task.get().getCertificate());
		}
		// Two distinct certificates show that the two picks did not resolve to the same entry.
		assertEquals(2, chosen.size());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void cancelledPasswordPromptGivesNoPassword() throws Exception {
		FutureTask<char[]> task = TestProgram.inThread(new Callable<char[]>() {
			public char[] call() {
				return StdDialogs.password("Password", "Please enter the password:");
			}
		});
		// Cancel must give null rather than an empty password.
		TestProgram.answer(JOptionPane.CANCEL_OPTION);
		assertNull(task.get());
	}

	@Test
	public void resetItemsRewriteTheXmlFiles() throws Exception {
		// Reuses MenuJobsTest's check with the configuration file name of CA mode.
		MenuJobsTest.resetRewritesFilesReadAtStart(main, "flexicrypt.admin.conf");
	}

	@Test
	public void crlListsChosenCertificates() throws Exception {
		// Two entries of one owner with the same number, told apart only by their type.
		String[] types = { "certificate", "signed csr" };
		BigInteger[] serials = new BigInteger[2];
		// Each certificate is stored under the same owner and number 0, once as certificate and
		// once as signed csr.
		for (int i = 0; i < 2; i++) {
			X509Certificate cert = (X509Certificate) entry("Revoked " + i, false).getCertificate();
			KeyStoreProvider.getInstance().insertEntry("revoked:" + types[i] + ":0",
					new KeyStore.TrustedCertificateEntry(cert));
			serials[i] = cert.getSerialNumber();
		}
		final KeyStore.TrustedCertificateEntry added = new KeyStore.TrustedCertificateEntry(entry("Added", false).getCertificate());
		// CRL count before the job, used to detect the new CRL.
		final int crls = KeyStoreProvider.getInstance().getCrls().size();
		final Container panel = (Container) main.tabs.getComponentAt(main.tabs.indexOfTab("Generate CRL"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JList list = TestProgram.find(panel, JList.class, null);
				ListModel model = list.getModel();
				int[] chosen = new int[2];
				// Collects the indices of the two Revoked entries in list order; n ends at 2.
				for (int i = 0, n = 0; i < model.getSize(); i++)
					if (model.getElementAt(i).toString().startsWith("Revoked "))
						chosen[n++] = i;
				list.setSelectedIndices(chosen);
				// An entry listed before the chosen ones arrives while they are selected.
				try {
					// Inserted after the selection and before the click. The CRL must still list
					// the two certificates picked, not the entries that now sit at the old
					// indices.
					KeyStoreProvider.getInstance().insertEntry("added:certificate:0", added);
				} catch (Exception e) {
					// run cannot throw checked exceptions, so a failure is rethrown unchecked and
					// the test still fails.
					throw new AssertionError(e);
				}
				TestProgram.find(panel, AbstractButton.class, "Revoke selected certificates").doClick();
			}
		});
		chooseCA();
		// Polls up to about 30 seconds for the CRL count to grow.
		for (int i = 0; i < 300 && KeyStoreProvider.getInstance().getCrls().size() == crls; i++)
			Thread.sleep(100);
		assertEquals(crls + 1, KeyStoreProvider.getInstance().getCrls().size());
		List<BigInteger> revoked = new ArrayList<BigInteger>();
		// The new CRL sits at the index equal to the old count.
		for (CRLEntry e : KeyStoreProvider.getInstance().getCrls().get(crls).getRevokedCertificates())
			revoked.add(e.getSerialNumber());
		// Both serials must be listed in the order they were made, so entries that share a name
		// and number are each revoked.
		assertEquals(Arrays.asList(serials), revoked);
	}
}
