/*
 * Checks user-mode start-up in two ways. The program is started in-process through TestProgram,
 * where the keystore dialog must be gone and eight tabs shown, and it is also run in a child JVM
 * with -help, whose standard output must list the options. titles is shared with AdminStartTest.
 */
package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import org.junit.Test;

import core.TestProgram;
import core.model.KeyStoreProvider;

/**
 * Starts the program in user mode as a user does.
 */
public class StartTest {

	@Test
	public void startShowsKeyStoreDialogThenMainWindowWithEightTabs() throws Exception {
		AbstractMainDialog main = TestProgram.start();
		assertTrue(main instanceof MainDialog);
		assertTrue(main.isShowing() && main.isEnabled());
		assertTrue(KeyStoreProvider.getInstance().isLoaded());
		// A loaded keystore alone does not show that the KeyStoreLoadDialog has closed, so every
		// window is checked for it.
		for (Window w : Window.getWindows())
			assertFalse(w instanceof KeyStoreLoadDialog && w.isShowing());
		assertArrayEquals(new String[] { "KeyManager", "Encryption", "Decryption", "Sign", "Verify",
				"Hash computation", "Wipe files", "Performance tests" }, StartTest.titles(main));
	}

	@Test
	public void helpOptionPrintsTheOptionsAndExits() throws Exception {
		// A separate JVM with the same java.home and class path runs the main class, so the
		// program exits without ending the test JVM.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "core.view.AbstractMainDialog", "-help").start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor());
		// -help and -noXML must each follow a newline and every option a tab; the output becomes
		// the failure message.
		assertTrue(out, out.contains("-CA\t") && out.contains("\n-help\t") && out.contains("\n-noXML\t"));
	}

	/**
	 * The titles of the main window's tabs.
	 */
	static String[] titles(AbstractMainDialog main) {
		String[] titles = new String[main.tabs.getTabCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = main.tabs.getTitleAt(i);
		}
		return titles;
	}
}
