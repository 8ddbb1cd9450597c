/*
 * Exercises the symmetric, asymmetric, digest and signature helpers. Their algorithm lists must be
 * non-empty and every name must be a legal XML element name. Files and strings must come back
 * unchanged after encryption and decryption. A secret key stored in the keystore must survive
 * export to XML and import with a password.
 */
package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import core.TestProgram;
import core.model.KeyStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKey;

import org.jdom.Verifier;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cryptographic jobs served by the provider stand-ins: algorithm lists, symmetric and
 * asymmetric file encryption, and secret key export.
 */
public class CryptoJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		TestProgram.start();
	}

	/**
	 * Seeding Random with the length gives the same bytes for the same length on every run, so a
	 * failure repeats.
	 */
	private File randomFile(String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void algorithmListsAreFilledWithXmlNames() {
		List<Collection<String>> lists = Arrays.asList(Asymmetric.getValidServices().keySet(),
				Symmetric.getValidServices().keySet(), Digest.getValidServices(), Signatures.getValidServices());
		for (Collection<String> list : lists) {
			assertFalse(list.isEmpty());
			for (String name : list) {
				// checkElementName returns null for a legal XML name and an error text otherwise;
				// the name itself is the assertion message.
				assertNull(name, Verifier.checkElementName(name));
			}
		}
	}

	@Test
	public void symmetricFileRoundTrip() throws Exception {
		// 1001 bytes is not a multiple of the 16-byte AES block, so the last block is a partial
		// one.
		File in = randomFile("plain.bin", 1001);
		File enc = tmp.newFile("plain.enc");
		File dec = tmp.newFile("plain.dec");
		SecretKey key = Symmetric.getNewKey("AES", 128);
		Symmetric.encrypt(in, enc, key, 64);
		Symmetric.decrypt(enc, dec, key, 64);
		// The cipher file must differ from the plain file, so the round trip cannot pass by simply
		// copying the bytes.
		assertFalse(Arrays.equals(Files.readAllBytes(in.toPath()), Files.readAllBytes(enc.toPath())));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void asymmetricFileRoundTrip() throws Exception {
		File in = randomFile("plain.bin", 1000);
		File enc = tmp.newFile("plain.enc");
		File dec = tmp.newFile("plain.dec");
		KeyPair pair = Asymmetric.getNewKeyPair("RSA", 1024);
		Asymmetric.encrypt(in, enc, pair.getPublic(), 512);
		Asymmetric.decrypt(enc, dec, pair.getPrivate(), 512);
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void encryptedStringsDecrypt() throws Exception {
		String text = "a string encrypted and decrypted as a string";
		SecretKey key = Symmetric.getNewKey("AES", 128);
		// A string round trip is checked for both kinds of cipher, each with its own key and the
		// same numeric argument on both sides.
		assertEquals(text, Symmetric.decrypt(Symmetric.encrypt(text, key, 16), key, 16));
		KeyPair pair = Asymmetric.getNewKeyPair("RSA", 1024);
		assertEquals(text, Asymmetric.decrypt(Asymmetric.encrypt(text, pair.getPublic(), 512), pair.getPrivate(), 512));
	}

	@Test
	public void storedSecretKeyExportsAndImportsWithPassword() throws Exception {
		// A Twofish 256-bit key takes a key class other than AES through the keystore and the XML
		// export.
		SecretKey key = Symmetric.getNewKey("Twofish", 256);
		// The key read back from the keystore, not the freshly made one, is the one exported, so
		// the stored form must still be exportable.
		KeyStoreProvider.getInstance().insertEntry("crypto jobs:secret:0", new KeyStore.SecretKeyEntry(key));
		SecretKey stored = ((KeyStore.SecretKeyEntry) KeyStoreProvider.getInstance().getEntry("crypto jobs:secret:0")).getSecretKey();
		File f = tmp.newFile("secret.xml");
		ExportImport.writeSecretKeyXML(stored, f, "password".toCharArray());
		SecretKey read = ExportImport.readSecretKeyXML(f, "password".toCharArray());
		// The class must match as well as the bytes: the import has to rebuild the key type, not
		// only the key material.
		assertEquals(key.getClass(), read.getClass());
		assertArrayEquals(key.getEncoded(), read.getEncoded());
	}
}
