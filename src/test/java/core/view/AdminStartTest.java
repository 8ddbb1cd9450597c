/*
 * Launches the program with -CA as a user would, then checks three things: the main window is a
 * shown, enabled AdminDialog, the keystore has loaded, and the tabs form the CA set.
 */
package core.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.TestProgram;
import core.model.KeyStoreProvider;

/**
 * Starts the program in CA mode with -CA as a user does.
 */
public class AdminStartTest {

	@Test
	public void caOptionOpensTheCaWindow() throws Exception {
		AbstractMainDialog main = TestProgram.start("-CA");
		assertTrue(main instanceof AdminDialog);
		assertTrue(main.isShowing() && main.isEnabled());
		assertTrue(KeyStoreProvider.getInstance().isLoaded());
		// assertArrayEquals compares position by position, so the tab order also has to match.
		assertArrayEquals(new String[] { "Key Viewer", "Import key/cert", "Generate CA certificate",
				"Generate user certificate", "Generate CRL" }, StartTest.titles(main));
	}
}
