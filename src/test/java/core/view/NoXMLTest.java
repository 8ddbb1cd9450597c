package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import core.TestProgram;
import core.crypto.Asymmetric;
import core.crypto.Hybrid;
import core.model.KeyStoreProvider;
import core.view.panels.main.DecryptMainPanel;
import core.view.panels.main.EncryptMainPanel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program with -noXML: hybrid encryption writes the binary format, which the
 * Decryption tab restores.
 */
public class NoXMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void binaryHybridFileDecryptsInDecryptionTab() throws Exception {
		AbstractMainDialog main = TestProgram.start("-noXML");
		// The fresh keystore holds only this key pair, so the key boxes of both tabs select it.
		KeyStoreProvider.getInstance().insertEntry("noxml tester:private & cert:0",
				Asymmetric.getNewPrivateKeyEntry("RSA", "SHA256withRSA", 1024, new GregorianCalendar(),
						new GregorianCalendar(), 0, false, 0, false, false, false, "NoXML Tester", "", "", "", "", ""));
		final File plain = tmp.newFile("plain.txt");
		Files.write(plain.toPath(), "binary hybrid payload".getBytes("UTF-8"));
		final File cipher = new File(tmp.getRoot(), "plain.enc");
		final File back = new File(tmp.getRoot(), "back.txt");

		final EncryptMainPanel encrypt = (EncryptMainPanel) main.tabs.getComponentAt(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				encrypt.setPlainFile(plain);
				encrypt.setEncryptedFile(cipher);
				encrypt.run();
			}
		});
		assertEquals("Hybrid encryption of plain.txt was succesful", TestProgram.answer(JOptionPane.OK_OPTION));
		DataInputStream in = new DataInputStream(new FileInputStream(cipher));
		assertEquals(Hybrid.FILE_HEADER, in.readInt());
		in.close();

		final DecryptMainPanel decrypt = (DecryptMainPanel) main.tabs.getComponentAt(2);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				decrypt.setEncryptedFile(cipher);
				decrypt.setPlainFile(back);
				decrypt.run();
			}
		});
		assertEquals("'plain.enc' successful decrypted", TestProgram.answer(JOptionPane.OK_OPTION));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}
}
