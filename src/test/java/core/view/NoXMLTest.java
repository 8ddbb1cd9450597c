package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import core.TestProgram;
import core.crypto.Hybrid;
import core.model.KeyStoreProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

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
				TestProgram.keyPair("NoXML Tester"));
		File plain = TestProgram.file(tmp, "plain.txt", "binary hybrid payload");
		File cipher = new File(tmp.getRoot(), "plain.enc");
		File back = new File(tmp.getRoot(), "back.txt");

		assertEquals("Hybrid encryption of plain.txt was succesful", TestProgram.encrypt(main, plain, cipher));
		DataInputStream in = new DataInputStream(new FileInputStream(cipher));
		assertEquals(Hybrid.FILE_HEADER, in.readInt());
		in.close();
		assertEquals("'plain.enc' successful decrypted", TestProgram.decrypt(main, cipher, back));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}
}
