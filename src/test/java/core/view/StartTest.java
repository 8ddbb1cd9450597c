package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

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
		assertArrayEquals(new String[] { "KeyManager", "Encryption", "Decryption", "Sign", "Verify",
				"Hash computation", "Wipe files", "Performance tests" }, StartTest.titles(main));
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
