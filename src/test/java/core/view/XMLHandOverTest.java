package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import core.TestProgram;
import core.crypto.Signatures;
import core.model.KeyStoreProvider;
import core.view.panels.help.FilePanel;
import core.view.panels.main.AbstractMainPanel;
import core.view.panels.main.VerifyMainPanel;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In XML mode the Verify tab opens the signature file: "Verify file after decryption?" hands it
 * the decrypted file's signature, and "Decrypt file after verification?" hands the Decryption
 * tab the signed file.
 */
public class XMLHandOverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AbstractMainDialog main;

	private static KeyStore.PrivateKeyEntry entry;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
		// The fresh keystore holds only this key pair, so the key boxes of all tabs select it.
		entry = TestProgram.keyPair("Hand Over");
		KeyStoreProvider.getInstance().insertEntry("hand over:private & cert:0", entry);
	}

	/** Ticks or unticks the tab's "after" box. */
	private static void tick(final AbstractMainPanel tab, final boolean after) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(tab, JCheckBox.class, null).setSelected(after);
			}
		});
	}

	/** Verifies the signature file in the Verify tab and returns the message of its dialog. */
	private static Object verify(final File sig) throws Exception {
		final VerifyMainPanel verify = (VerifyMainPanel) main.tabs.getComponentAt(4);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				verify.setFile(sig);
				verify.run();
			}
		});
		return TestProgram.answer(JOptionPane.OK_OPTION);
	}

	/** Waits up to 30 seconds for the tab's first file to be the given one and returns it. */
	private static File handedOn(AbstractMainPanel tab, File file) throws Exception {
		FilePanel panel = TestProgram.find(tab, FilePanel.class, null);
		for (int i = 0; i < 300 && !file.equals(panel.getFile()); i++)
			Thread.sleep(100);
		return panel.getFile();
	}

	@Test
	public void decryptionHandsVerifyTheSignatureFile() throws Exception {
		File plain = TestProgram.file(tmp, "a.txt", "content of a");
		File sig = new File(plain.getPath() + ".xmlsig");
		Signatures.signXML(plain, sig, entry, "SHA256withRSA");
		byte[] content = Files.readAllBytes(plain.toPath());
		File cipher = new File(tmp.getRoot(), "a.ciph");
		TestProgram.encrypt(main, plain, cipher);
		plain.delete();
		tick((AbstractMainPanel) main.tabs.getComponentAt(2), true);
		tick((AbstractMainPanel) main.tabs.getComponentAt(4), false);
		assertEquals("'a.ciph' successful decrypted", TestProgram.decrypt(main, cipher, plain));
		assertEquals(sig, handedOn((AbstractMainPanel) main.tabs.getComponentAt(4), sig));
		assertEquals("The signature is valid!", verify(sig));
		assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
	}

	@Test
	public void verificationHandsDecryptionTheSignedFile() throws Exception {
		File plain = TestProgram.file(tmp, "b.txt", "content of b");
		File cipher = new File(tmp.getRoot(), "b.ciph");
		TestProgram.encrypt(main, plain, cipher);
		File sig = new File(cipher.getPath() + ".xmlsig");
		Signatures.signXML(cipher, sig, entry, "SHA256withRSA");
		tick((AbstractMainPanel) main.tabs.getComponentAt(4), true);
		tick((AbstractMainPanel) main.tabs.getComponentAt(2), false);
		assertEquals("The signature is valid!", verify(sig));
		assertEquals(cipher, handedOn((AbstractMainPanel) main.tabs.getComponentAt(2), cipher));
		File back = new File(tmp.getRoot(), "back.txt");
		assertEquals("'b.ciph' successful decrypted", TestProgram.decrypt(main, cipher, back));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}
}
