/*
 * Drives the encoding features through the main window and static helpers. It compares the hash
 * tab's displayed hex with a JDK digest, reads back PEM certificates with LF and CRLF endings, and
 * round-trips hybrid XML-zip encryption for one or two recipients. It also checks XML signatures.
 * A key entry made once is inserted into the shared keystore and used as the signer. Decryption
 * without a key argument looks the recipient up in the keystore, so each recipient that must
 * decrypt is inserted before encryption.
 */
package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.TestProgram;
import core.model.KeyStoreProvider;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.panels.help.HashPanel;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that show or write bytes as text: hash display, PEM certificates, hybrid XML-zip
 * files and XML signatures.
 */
public class EncodingJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Main window returned by start; the panels under test are looked up inside it.
	 */
	private static AbstractMainDialog main;

	private static KeyStore.PrivateKeyEntry entry;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
		entry = TestProgram.keyPair("Encoding Tester");
		// Inserted once, so the XML signature tests can find the signer's certificate in the
		// keystore.
		KeyStoreProvider.getInstance().insertEntry("encoding tester:private & cert:0", entry);
	}

	@Test
	public void hashTabShowsDigestOfFile() throws Exception {
		final File f = TestProgram.file(tmp, "hash.txt", "The quick brown fox");
		final HashPanel panel = TestProgram.find(main, HashPanel.class, null);
		// Swing components are set and clicked on the event thread. invokeAndWait returns once the
		// click handler has returned, which need not be when the hash appears.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(panel, FilePanel.class, null).setFile(f);
				TestProgram.find(panel, AbstractButton.class, "Compute hashvalue").doClick();
			}
		});
		// Polls up to 100 times at 100 ms, about ten seconds, until the panel shows a result.
		for (int i = 0; i < 100 && panel.getText().isEmpty(); i++)
			Thread.sleep(100);
		// The expected digest uses whatever algorithm the panel has selected, so the test holds
		// for any default choice.
		byte[] digest = MessageDigest.getInstance(panel.getAlgorithm()).digest(Files.readAllBytes(f.toPath()));
		// Formats the digest as upper-case hex padded to two digits per byte; a 20-byte digest
		// gives a 40-character field, so leading zero bytes are kept. Whitespace in the panel text
		// is removed before comparing.
		assertEquals(String.format("%0" + digest.length * 2 + "X", new BigInteger(1, digest)),
				panel.getText().replaceAll("\\s", ""));
	}

	@Test
	public void hashingFileLeavesNoOpenHandle() throws Exception {
		// Skipped where /proc/self/fd, the Linux directory of this process's open descriptors, is
		// absent.
		Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
		File f = TestProgram.file(tmp, "hashed.txt", "hashed content");
		Digest.getDigest(f, MessageDigest.getInstance("SHA1"));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each entry links to an open file. None may resolve to the hashed file, or getDigest
			// left its stream open.
			assertFalse(f.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
	}

	@Test
	public void pemCertificateReadsBack() throws Exception {
		X509Certificate cert = (X509Certificate) entry.getCertificate();
		File pem = tmp.newFile("cert.pem");
		ExportImport.writeCertificateBase64(cert, pem);
		// Compares whole DER encodings, so any byte lost in the PEM round trip fails the test.
		assertArrayEquals(cert.getEncoded(), ExportImport.readCertificateBase64(pem).getEncoded());
		// The same file with CRLF line endings and a final line break
		String text = new String(Files.readAllBytes(pem.toPath()), "US-ASCII");
		// Replaces every LF with CRLF and adds one more CRLF at the end, so the reader must cope
		// with both line endings and a trailing line break.
		File crlf = TestProgram.file(tmp, "crlf.pem", text.replace("\n", "\r\n") + "\r\n");
		assertArrayEquals(cert.getEncoded(), ExportImport.readCertificateBase64(crlf).getEncoded());
	}

	@Test
	public void hybridXmlZipDecrypts() throws Exception {
		File plain = TestProgram.file(tmp, "plain.txt", "hybrid XML-zip payload");
		File cipher = tmp.newFile("plain.txt.zip");
		File back = tmp.newFile("back.txt");
		// The recipient's serial is longer than 64 bits, as those of other CAs' certificates are.
		KeyStore.PrivateKeyEntry recipient = TestProgram.keyPair("Long Serial", new BigInteger("123456789012345678901234567890"));
		KeyStoreProvider.getInstance().insertEntry("long serial:private & cert:0", recipient);
		Hybrid.encryptXMLZIP(new X509Certificate[] { (X509Certificate) recipient.getCertificate() }, plain, cipher, "AES",
				128);
		// No key is passed; decryption must find the recipient's key pair among the keystore's
		// entries.
		Hybrid.decryptXMLZIP(cipher, back);
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void hybridXmlZipForSeveralRecipientsDecrypts() throws Exception {
		File plain = TestProgram.file(tmp, "several.txt", "payload for two recipients");
		File cipher = tmp.newFile("several.txt.zip");
		File back = tmp.newFile("several back.txt");
		// Only the first recipient's key pair is in this keystore.
		KeyStore.PrivateKeyEntry mine = TestProgram.keyPair("First Recipient", BigInteger.valueOf(101));
		KeyStore.PrivateKeyEntry other = TestProgram.keyPair("Second Recipient", BigInteger.valueOf(102));
		KeyStoreProvider.getInstance().insertEntry("first recipient:private & cert:0", mine);
		Hybrid.encryptXMLZIP(new X509Certificate[] { (X509Certificate) mine.getCertificate(),
				(X509Certificate) other.getCertificate() }, plain, cipher, "AES", 128);
		// With two recipients, decryption from the keystore must pick the one whose key it holds.
		Hybrid.decryptXMLZIP(cipher, back);
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
		// The overload taking the private key directly must decrypt the same file to the same
		// bytes.
		Hybrid.decryptXMLZIP(mine.getPrivateKey(), cipher, back);
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void xmlSignatureVerifiesAndRefusesChangedFile() throws Exception {
		// The signature lies outside the signed file's folder, so only its URI can find the file.
		File f = new File(tmp.newFolder("signed files"), "signed file.txt");
		Files.write(f.toPath(), "signed content".getBytes("UTF-8"));
		File sig = tmp.newFile("signed.xmlsig");
		Signatures.signXML(f, sig, entry, "SHA256withRSA");
		assertTrue(Signatures.verifyXML(sig));
		// A signature file that names a DTD which is not at hand
		String xml = new String(Files.readAllBytes(sig.toPath()), "UTF-8");
		File withDtd = TestProgram.file(tmp, "dtd.xmlsig",
				xml.replaceFirst("\\?>", "?>\n<!DOCTYPE Signature SYSTEM \"xmldsig-core-schema.dtd\">"));
		assertTrue(Signatures.verifyXML(withDtd));
		Files.write(f.toPath(), "changed content".getBytes("UTF-8"));
		// The signature covers the file's content, so changing it after signing must make
		// verification fail.
		assertFalse(Signatures.verifyXML(sig));
	}

	@Test
	public void xmlSignatureOfImportedSignerVerifies() throws Exception {
		// Only the certificate of this key pair, with a serial of its own, enters the keystore.
		KeyStore.PrivateKeyEntry signer = TestProgram.keyPair("Other Signer", BigInteger.valueOf(4711));
		KeyStoreProvider.getInstance().insertEntry("other signer:certificate:0",
				new KeyStore.TrustedCertificateEntry(signer.getCertificate()));
		File f = TestProgram.file(tmp, "other.txt", "content signed elsewhere");
		// The signature is written beside the signed file, named after it with .xmlsig appended.
		File sig = new File(f.getPath() + ".xmlsig");
		Signatures.signXML(f, sig, signer, "SHA256withRSA");
		// Verification succeeds although the keystore holds only a trusted-certificate entry for
		// this signer.
		assertTrue(Signatures.verifyXML(sig));
	}
}
