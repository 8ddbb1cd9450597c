package core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.TestProgram;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu items of the main window, clicked as a user does.
 */
public class MenuJobsTest {

	private static AbstractMainDialog main;

	@BeforeClass
	public static void startProgram() throws Exception {
		main = TestProgram.start();
	}

	@Test
	public void liquidItemSwitchesLookAndFeel() throws Exception {
		TestProgram.clickMenu(main, "Liquid Look and Feel");
		assertEquals("com.birosoft.liquid.LiquidLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
	}

	/**
	 * Spoils the config file and the algorithm database that the window reads at start, clicks
	 * both Reset items and checks that the files hold their defaults again.
	 */
	static void resetRewritesFilesReadAtStart(AbstractMainDialog main, String config) throws Exception {
		File conf = new File(config + ".xml");
		File algo = new File("flexicrypt.algo.xml");
		Files.write(conf.toPath(), "changed".getBytes());
		Files.write(algo.toPath(), "changed".getBytes());
		TestProgram.clickMenu(main, "Reset config");
		TestProgram.clickMenu(main, "Reset algorithm database");
		assertTrue(new String(Files.readAllBytes(conf.toPath())).contains("<Config id=\"lookandfeel\""));
		assertTrue(new String(Files.readAllBytes(algo.toPath())).contains("<Provider>"));
	}

	@Test
	public void resetItemsRewriteTheXmlFiles() throws Exception {
		resetRewritesFilesReadAtStart(main, "flexicrypt.conf");
	}

	@Test(timeout = 120000)
	public void algorithmDatabaseThatCannotBeWrittenEndsReading() throws Exception {
		// The folder does not exist, so the database can neither be read nor regenerated there.
		File db = new File("no such folder", "flexicrypt.algo");
		AbstractMainDialog.USEXML = false;
		try {
			main.readAlgoDB(new File(db.getPath() + ".txt"));
		} finally {
			AbstractMainDialog.USEXML = true;
		}
		main.readAlgoDB(new File(db.getPath() + ".xml"));
	}

	/** Counts the labels below c that show an icon with a size. */
	private static int logos(Container c) {
		int n = 0;
		for (Component child : c.getComponents()) {
			Icon icon = child instanceof JLabel ? ((JLabel) child).getIcon() : null;
			if (icon != null && icon.getIconWidth() > 0)
				n++;
			if (child instanceof Container)
				n += logos((Container) child);
		}
		return n;
	}

	@Test
	public void aboutOpensDialogWithItsImages() throws Exception {
		TestProgram.clickMenu(main, "About");
		final AboutDialog about = (AboutDialog) TestProgram.waitFor(AboutDialog.class);
		int logos = logos(about);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				about.dispose();
			}
		});
		assertEquals(2, logos);
	}
}
