/*
 * Checks file jobs through the main window and static helpers. These are detached signatures, the
 * wipe tab, performance charts shown as Bar windows, the read-only keystore switch, an empty
 * keystore file field, and loading a saved keystore through its dialog. GUI actions run on the
 * event thread through invokeAndWait. Results that arrive later are awaited with TestProgram's
 * waitFor and answer or by polling. All tests share one keystore provider and one main window, so
 * each uses its own aliases and switches back whatever it toggles.
 */
package core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import core.TestProgram;
import core.model.KeyStoreProvider;
import core.util.Bar;
import core.view.AbstractMainDialog;
import core.view.KeyStoreLoadDialog;
import core.view.panels.help.FilePanel;
import core.view.panels.help.PerformancePanel;
import core.view.panels.help.WipePanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file jobs of the work tabs and the keystore menu: raw signatures, wiping, performance
 * charts, the read-only keystore and loading a saved keystore.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AbstractMainDialog main;

	/**
	 * Key entry made once and used by several tests, inserted under a different alias in each.
	 */
	private static KeyStore.PrivateKeyEntry entry;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
		entry = TestProgram.keyPair("File Tester");
	}

	@Test
	public void rawSignatureVerifiesAgainstCertificateUntilFileChanges() throws Exception {
		File f = TestProgram.file(tmp, "signed.txt", "signed content");
		File sig = new File(f.getPath() + ".sig");
		X509Certificate cert = (X509Certificate) entry.getCertificate();
		// Writes a detached signature to a separate file beside the signed one.
		Signatures.sign(f, sig, entry);
		assertTrue(Signatures.verify(f, sig, cert));
		Files.write(f.toPath(), "changed content".getBytes("UTF-8"));
		// After the content changes, verify must return false rather than throw.
		assertFalse(Signatures.verify(f, sig, cert));
	}

	@Test
	public void wipeTabOverwritesAndDeletesFile() throws Exception {
		final File f = TestProgram.file(tmp, "secret.txt", "a secret that must not stay on the disk");
		byte[] before = Files.readAllBytes(f.toPath());
		// A second name for the same data keeps what the wipe wrote readable after the delete.
		File link = Files.createLink(new File(tmp.getRoot(), "link.txt").toPath(), f.toPath()).toFile();
		final WipePanel panel = TestProgram.find(main, WipePanel.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(panel, FilePanel.class, null).setFile(f);
				TestProgram.find(panel, AbstractButton.class, "Delete File").doClick();
			}
		});
		// answer presses OK on the shown message box and returns its message, which must report
		// success for the file's name.
		assertTrue(((String) TestProgram.answer(JOptionPane.OK_OPTION)).startsWith("Successfull deleted secret.txt"));
		assertFalse(f.exists());
		byte[] after = Files.readAllBytes(link.toPath());
		// Same length but different bytes, read through the link after the name is gone, shows the
		// data was overwritten in place before the delete.
		assertEquals(before.length, after.length);
		assertFalse(Arrays.equals(before, after));
	}

	@Test
	public void performanceTabShowsHashTimingsAsBarChart() throws Exception {
		final PerformancePanel panel = TestProgram.find(main, PerformancePanel.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(panel, AbstractButton.class, "Run").doClick();
			}
		});
		// The chart opens as a Bar window of its own; waitFor returns it once it is shown.
		Bar bar = (Bar) TestProgram.waitFor(Bar.class);
		assertEquals("Performance: Hashing with filesize 2500KB", bar.getTitle());
		CategoryDataset data = ((ChartPanel) bar.getContentPane()).getChart().getCategoryPlot().getDataset();
		// The chart's rows must be exactly the digest algorithms the provider lists, each once.
		assertEquals(KeyStoreProvider.getInstance().getDigestAlgos(), new HashSet<Object>(data.getRowKeys()));
		// Disposed so that later waitFor calls for Bar do not find this window.
		bar.dispose();
	}

	@Test
	public void performanceEnDecryptionKeepsCipherFileApart() throws Exception {
		// The output files go to the temporary folder, where every file created is seen.
		String oldTmp = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		WatchService watch = FileSystems.getDefault().newWatchService();
		// Registered before the measurement runs, since files created before registration raise no
		// event.
		tmp.getRoot().toPath().register(watch, StandardWatchEventKinds.ENTRY_CREATE);
		try {
			// The finally block restores the temp folder even if the measurement throws.
			Performance.measureSymmetric(64, -1);
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
		TestProgram.waitFor(Bar.class).dispose();
		HashSet<String> created = new HashSet<String>();
		// Drains events until none arrive for one second. Resetting each key re-arms it so later
		// creations are still reported.
		for (WatchKey key; (key = watch.poll(1, TimeUnit.SECONDS)) != null; key.reset())
			for (WatchEvent<?> event : key.pollEvents())
				created.add(event.context().toString());
		watch.close();
		// Both output names must have been created, which shows the encrypted and decrypted data
		// went to separate files. The set of names is the failure message.
		assertTrue(created.toString(), created.containsAll(Arrays.asList("perf_out.tmp", "perf_out0.tmp")));
	}

	@Test
	public void performanceMinimalKeySizeIsSmallestListed() throws Exception {
		// getKeyLength is private and static, so it is reached by reflection and invoked with a
		// null target.
		Method getKeyLength = Performance.class.getDeclaredMethod("getKeyLength", String.class, int.class);
		getKeyLength.setAccessible(true);
		// Passing -1 must give the smallest AES strength the provider lists.
		assertEquals(Collections.min(KeyStoreProvider.getInstance().getSymmAlgosWithStrenths().get("AES")),
				getKeyLength.invoke(null, "AES", -1));
	}

	@Test
	public void performanceKeyPairsAndRsaDecryptionAreMeasured() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// Captures System.err with autoflush, because the measurements report a failing algorithm
		// as text there instead of throwing.
		System.setErr(new PrintStream(err, true));
		try {
			Performance.measureKeyPairGeneration(1);
			TestProgram.waitFor(Bar.class).dispose();
			// No algorithm may report "does not work" during key pair generation.
			assertFalse(err.toString(), err.toString().contains("does not work"));
			Performance.measureDecrypt(1, -1);
			TestProgram.waitFor(Bar.class).dispose();
			// The decryption run must not report RSA as failing.
			assertFalse(err.toString(), err.toString().contains("RSA does not work"));
		} finally {
			System.setErr(oldErr);
		}
	}

	@Test
	public void readOnlyKeyStoreRefusesInsertAndDelete() throws Exception {
		KeyStoreProvider ksp = KeyStoreProvider.getInstance();
		ksp.insertEntry("file tester:private & cert:0", entry);
		// The menu item toggles read-only mode; the second click below turns it off again.
		TestProgram.clickMenu(main, "KeyStore readOnly");
		try {
			// While read-only, both insert and remove must throw SecurityException; any other
			// exception fails the test.
			ksp.insertEntry("file tester:private & cert:1", entry);
			fail("inserted while read-only");
		} catch (SecurityException e) {
		}
		try {
			ksp.removeEntry("file tester:private & cert:0");
			fail("deleted while read-only");
		} catch (SecurityException e) {
		}
		TestProgram.clickMenu(main, "KeyStore readOnly");
		// Once writable again, the same calls succeed and change the store.
		ksp.insertEntry("file tester:private & cert:1", entry);
		ksp.removeEntry("file tester:private & cert:0");
		assertTrue(ksp.containsEntry("file tester:private & cert:1"));
		assertFalse(ksp.containsEntry("file tester:private & cert:0"));
	}

	@Test
	public void keyStoreFileFieldLeftEmptyNamesNoFile() throws Exception {
		FilePanel panel = new FilePanel(FilePanel.SAVE, KeyStoreProvider.KEYSTOREFILEFILTER);
		// Neither the working directory nor a ".keystore" file beside it.
		assertEquals("", panel.getFile().getPath());
		assertEquals("", TestProgram.find(panel, JTextField.class, null).getText());
	}

	/** Fills the load dialog with the file and password and presses its button. */
	private static void load(final KeyStoreLoadDialog dialog, final File f, final String password) throws Exception {
		// Fills the fields and clicks on the event thread; the load itself may finish after
		// invokeAndWait returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestProgram.find(dialog, FilePanel.class, null).setFile(f);
				TestProgram.find(dialog, JPasswordField.class, null).setText(password);
				TestProgram.find(dialog, AbstractButton.class, "Load KeyStore").doClick();
			}
		});
	}

	@Test
	public void savedKeyStoreLoadsWithItsPasswordOnly() throws Exception {
		KeyStoreProvider ksp = KeyStoreProvider.getInstance();
		ksp.insertEntry("file tester:private & cert:5", entry);
		File f = tmp.newFile("saved.keystore");
		ksp.save(f, "right".toCharArray());
		// Holds the JDK's own message for a wrong password, which the dialog must show unchanged.
		String refusal = null;
		try {
			// Reads the saved file as a JCEKS keystore with the wrong password only to capture the
			// IOException message.
			KeyStore.getInstance("JCEKS").load(new FileInputStream(f), "wrong".toCharArray());
		} catch (IOException e) {
			refusal = e.getMessage();
		}

		TestProgram.clickMenu(main, "Load KeyStore from");
		KeyStoreLoadDialog dialog = (KeyStoreLoadDialog) TestProgram.waitFor(KeyStoreLoadDialog.class);
		load(dialog, f, "wrong");
		// Closes the refusal box with OK and keeps its message for the final comparison.
		Object shown = TestProgram.answer(JOptionPane.OK_OPTION);
		load(dialog, f, "right");
		// Polls up to 300 times at 100 ms, about 30 seconds, until the main window is enabled
		// again after the load.
		for (int i = 0; i < 300 && !main.isEnabled(); i++)
			Thread.sleep(100);
		assertArrayEquals(entry.getCertificate().getEncoded(),
				((KeyStore.PrivateKeyEntry) ksp.getEntry("file tester:private & cert:5")).getCertificate().getEncoded());
		assertEquals(refusal, shown);
	}
}
