package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.rules.TemporaryFolder;

import codec.x509.AlgorithmIdentifier;
import codec.x509.X509Certificate;

import core.crypto.Asymmetric;
import core.crypto.Certificates;
import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.view.AbstractMainDialog;
import core.view.KeyStoreLoadDialog;
import core.view.panels.main.DecryptMainPanel;
import core.view.panels.main.EncryptMainPanel;

/**
 * Starts the program as a user does and answers its keystore dialog with a new keystore.
 */
public class TestProgram {

	/**
	 * Runs AbstractMainDialog.main with the given options, creates a new keystore in the load
	 * dialog and waits until the main window is enabled again and the dialog is closed.
	 *
	 * @param args the command line options
	 * @return the main window
	 */
	public static synchronized AbstractMainDialog start(String... args) throws Exception {
		if (KeyStoreProvider.getInstance().isLoaded()) {
			return AbstractMainDialog.getInstance();
		}
		AbstractMainDialog.main(args);
		final KeyStoreLoadDialog dialog = (KeyStoreLoadDialog) waitFor(KeyStoreLoadDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(dialog, JCheckBox.class, null).doClick();
				find(dialog, AbstractButton.class, "Create new KeyStore").doClick();
			}
		});
		AbstractMainDialog main = AbstractMainDialog.getInstance();
		for (int i = 0; i < 300 && !(KeyStoreProvider.getInstance().isLoaded() && main.isEnabled() && !dialog.isShowing()); i++) {
			Thread.sleep(100);
		}
		return main;
	}

	/**
	 * A new RSA key pair with a self-signed certificate for the given owner.
	 */
	public static KeyStore.PrivateKeyEntry keyPair(String owner) throws Exception {
		return Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024, new GregorianCalendar(),
				new GregorianCalendar(), 0, false, 0, false, false, false, owner, "", "", "", "", "");
	}

	/**
	 * A new RSA key pair with a self-signed certificate for the given owner that carries the given
	 * serial.
	 */
	public static KeyStore.PrivateKeyEntry keyPair(String owner, BigInteger serial) throws Exception {
		KeyPair pair = Asymmetric.getNewKeyPair("RSA", 1024);
		SimplePrincipal p = new SimplePrincipal("CN=" + owner + ", O=Org, OU=Unit, L=City, C=DE");
		X509Certificate cert = Certificates.createCertificate(pair.getPublic(), "SHA256withRSA", pair.getPrivate(), p, "",
				p, 127, false, 511, false, new GregorianCalendar(), new GregorianCalendar(2040, 0, 1), serial, false, false);
		return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new X509Certificate[] { cert });
	}

	/**
	 * A CSR entry's certificate as the Import tab stores it: unsigned, holding a new public key
	 * and the given subject.
	 */
	public static X509Certificate csrPlaceholder(SimplePrincipal p) throws Exception {
		X509Certificate csr = Certificates.createCertificate(Asymmetric.getNewKeyPair("RSA", 1024).getPublic(), null, null,
				p, null, p, 127, true, 511, false, new GregorianCalendar(), new GregorianCalendar(), BigInteger.ONE, false, false);
		csr.setSignatureAlgorithm(new AlgorithmIdentifier("0.0"));
		csr.setSignature(new byte[2]);
		return csr;
	}

	/**
	 * Checks that the certificate's authority key identifier names the CA's key and serial.
	 */
	public static void assertNamesCA(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate ca)
			throws Exception {
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(new X509CertificateHolder(cert.getEncoded()).getExtensions());
		assertArrayEquals(SubjectKeyIdentifier.fromExtensions(new X509CertificateHolder(ca.getEncoded()).getExtensions())
				.getKeyIdentifier(), aki.getKeyIdentifier());
		assertEquals(ca.getSerialNumber(), aki.getAuthorityCertSerialNumber());
	}

	/**
	 * Runs call on a thread of its own, as a job of the program does, so that a dialog it shows
	 * can be answered.
	 */
	public static <T> FutureTask<T> inThread(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	/**
	 * Writes text to a new file of the temporary folder and returns the file.
	 */
	public static File file(TemporaryFolder tmp, String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Waits up to 30 seconds for a visible window of the given class.
	 */
	public static Window waitFor(Class<? extends Window> type) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + type.getName());
	}

	/**
	 * Waits up to 30 seconds for a dialog of the program and returns its JOptionPane.
	 */
	public static JOptionPane optionPane() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, null) : null;
				if (pane != null) {
					// A dialog shown from a worker thread resets its value after it shows and only
					// then waits for an answer; an answer given at once can be lost or leave that
					// thread waiting for good.
					Thread.sleep(250);
					return pane;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Waits for a dialog of the program, answers it with value, for example
	 * JOptionPane.YES_OPTION, and returns its message. An input or choice dialog takes input as
	 * its input value first, unless input is null.
	 */
	public static Object answer(final Object value, final Object input) throws Exception {
		final JOptionPane pane = optionPane();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (input != null) {
					pane.setInputValue(input);
				}
				pane.setValue(value);
			}
		});
		return pane.getMessage();
	}

	/**
	 * Answers a dialog of the program with value and returns its message.
	 */
	public static Object answer(Object value) throws Exception {
		return answer(value, null);
	}

	/**
	 * Encrypts plain to cipher in the Encryption tab and returns the message of its dialog.
	 */
	public static Object encrypt(AbstractMainDialog main, final File plain, final File cipher) throws Exception {
		final EncryptMainPanel tab = find(main, EncryptMainPanel.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tab.setPlainFile(plain);
				tab.setEncryptedFile(cipher);
				tab.run();
			}
		});
		return answer(JOptionPane.OK_OPTION);
	}

	/**
	 * Decrypts cipher to plain in the Decryption tab and returns the message of its dialog.
	 */
	public static Object decrypt(AbstractMainDialog main, final File cipher, final File plain) throws Exception {
		final DecryptMainPanel tab = find(main, DecryptMainPanel.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tab.setEncryptedFile(cipher);
				tab.setPlainFile(plain);
				tab.run();
			}
		});
		return answer(JOptionPane.OK_OPTION);
	}

	/**
	 * Clicks the menu item with the given text, in submenus too, of the window's menu bar.
	 */
	public static void clickMenu(final JFrame window, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				menuItem(window.getJMenuBar(), text).doClick();
			}
		});
	}

	private static JMenuItem menuItem(MenuElement e, String text) {
		if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText())) {
			return (JMenuItem) e;
		}
		for (MenuElement sub : e.getSubElements()) {
			JMenuItem found = menuItem(sub, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first component of the given class below c whose text is text, or any text if
	 * text is null.
	 */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null
					|| (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
