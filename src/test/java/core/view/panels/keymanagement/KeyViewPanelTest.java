package core.view.panels.keymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import codec.x509.X509Crl;

import core.TestProgram;
import core.crypto.Asymmetric;
import core.crypto.Certificates;
import core.model.KeyStoreProvider;
import core.view.AbstractMainDialog;

import java.awt.Component;
import java.awt.Container;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key views of the running program follow the KeyStoreProvider and delete through their rows.
 */
public class KeyViewPanelTest {

	private static AbstractMainDialog main;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
	}

	/** Returns the view of exactly this class in the main window. */
	private static Container view(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (child.getClass() == type)
				return (Container) child;
			if (child instanceof Container) {
				Container found = view((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Collects the labels of a view once the pending redraws have run. */
	private static List<JLabel> labels(Class<?> type) throws Exception {
		final List<JLabel> labels = new ArrayList<JLabel>();
		final Container view = view(main, type);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				collect(view, labels);
			}
		});
		return labels;
	}

	private static void collect(Container c, List<JLabel> labels) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				labels.add((JLabel) child);
			else if (child instanceof Container)
				collect((Container) child, labels);
		}
	}

	/** The row label of a view that starts with the given text, or null. */
	private static JLabel row(Class<?> type, String start) throws Exception {
		for (JLabel l : labels(type))
			if (l.getText().startsWith(start))
				return l;
		return null;
	}

	@Test
	public void secretKeyShowsOnlyInItsViews() throws Exception {
		KeyStoreProvider.getInstance().insertEntry("shown key:symm key:0",
				new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")));
		assertNotNull(row(KeyViewMainPanel.class, "Shown Key #0"));
		assertNotNull(row(KeyViewSecretPanel.class, "Shown Key #0"));
		assertEquals(null, row(KeyViewCertPanel.class, "Shown Key #0"));
		assertEquals(null, row(KeyViewPairPanel.class, "Shown Key #0"));
	}

	@Test
	public void deleteActionRemovesEntry() throws Exception {
		String alias = "deleted key:symm key:0";
		KeyStoreProvider.getInstance().insertEntry(alias,
				new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")));
		final AbstractButton delete = TestProgram.find(row(KeyViewSecretPanel.class, "Deleted Key #0").getParent(),
				AbstractButton.class, "Delete");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				delete.doClick();
			}
		});
		TestProgram.answer(JOptionPane.YES_OPTION);
		// The view redraws after the provider's notification, which follows the removal.
		for (int i = 0; i < 100 && row(KeyViewSecretPanel.class, "Deleted Key #0") != null; i++)
			Thread.sleep(100);
		assertFalse(KeyStoreProvider.getInstance().containsEntry(alias));
		assertEquals(null, row(KeyViewSecretPanel.class, "Deleted Key #0"));
	}

	/** The texts of the labels of a window. */
	private static List<String> texts(Container c) {
		List<JLabel> labels = new ArrayList<JLabel>();
		collect(c, labels);
		List<String> texts = new ArrayList<String>();
		for (JLabel l : labels)
			texts.add(l.getText());
		return texts;
	}

	/**
	 * Opens the CRL viewer from a thread of its own, as the CRL row's job does. A dialog it shows
	 * is answered with OK.
	 */
	private static KeyCertPropertyViewer viewer(final X509Crl crl, boolean dialog) throws Exception {
		FutureTask<KeyCertPropertyViewer> task = TestProgram.inThread(new Callable<KeyCertPropertyViewer>() {
			public KeyCertPropertyViewer call() {
				return new KeyCertPropertyViewer(main, crl);
			}
		});
		if (dialog)
			TestProgram.answer(JOptionPane.OK_OPTION);
		return task.get();
	}

	/** Clicks the viewer's Close button. */
	private static void close(final KeyCertPropertyViewer viewer) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(viewer, AbstractButton.class, "Close").doClick();
			}
		});
	}

	@Test
	public void crlViewerShowsStoredCertificateOfChosenSerial() throws Exception {
		KeyStore.PrivateKeyEntry ca = TestProgram.keyPair("Viewer CA");
		X509Certificate stored = (X509Certificate) TestProgram.keyPair("Stored Revoked", BigInteger.valueOf(4201)).getCertificate();
		X509Certificate missing = (X509Certificate) TestProgram.keyPair("Missing Revoked", BigInteger.valueOf(4202)).getCertificate();
		// An alias with a single ':' carries no type tag.
		KeyStoreProvider.getInstance().insertEntry("stored revoked:0", new KeyStore.TrustedCertificateEntry(stored));

		KeyCertPropertyViewer viewer = viewer(Certificates.createCRL((X509Certificate) ca.getCertificate(),
				ca.getPrivateKey(), new X509Certificate[] { stored }), false);
		assertTrue(texts(viewer).contains("Stored Revoked"));
		close(viewer);
		assertTrue(main.isEnabled());

		// The first serial is not in the keystore; its details appear once the second is chosen.
		viewer = viewer(Certificates.createCRL((X509Certificate) ca.getCertificate(), ca.getPrivateKey(),
				new X509Certificate[] { missing, stored }), true);
		final JComboBox box = TestProgram.find(viewer, JComboBox.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				box.setSelectedIndex(1);
			}
		});
		assertTrue(texts(viewer).contains("Stored Revoked"));
		close(viewer);
	}

	@Test
	public void crlShowsInMainView() throws Exception {
		KeyStore.PrivateKeyEntry ca = Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024,
				new GregorianCalendar(), new GregorianCalendar(), 0, false, 0, false, true, false, "Crl Issuer", "", "", "", "", "");
		X509Crl crl = Certificates.createCRL((X509Certificate) ca.getCertificate(), ca.getPrivateKey(), new X509Certificate[0]);
		KeyStoreProvider.getInstance().addCrl(crl);
		assertNotNull(row(KeyViewMainPanel.class, "CRL: Crl Issuer"));
	}
}
