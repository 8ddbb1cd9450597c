/*
 * Builds and runs the single main window of the CA administration side: a menu bar, a tabbed set
 * of key and certificate panels, and a status bar. The config and algorithm database files are
 * read at start and written on exit. getAdminInstance lazily creates the one instance in the
 * shared mainDialog field, and the constructor fixes the order: menu, status bar, tabs (which need
 * the status bar), files, show, then KeyStore loading. Loading and saving hand off to separate
 * dialogs after disabling this window, and those dialogs call loadingFinished or savingFinished to
 * enable it again. Window closing is routed through exit(), which asks for confirmation.
 */
package core.view;

import com.birosoft.liquid.LiquidLookAndFeel;
import com.sun.java.swing.plaf.motif.MotifLookAndFeel;

import core.controller.Controller;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.view.panels.keymanagement.GenerateCRLMainPanel;
import core.view.panels.keymanagement.GenerateCertMainPanel;
import core.view.panels.keymanagement.ImportKeyCertMainPanel;
import core.view.panels.keymanagement.KeyViewMainPanel;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AdminDialog extends AbstractMainDialog {

  private static final long serialVersionUID          = -2552045829768841013L;

  /**
   * Base name only; the constructor, exit and the reset items append .xml or .txt depending on
   * USEXML. Being relative, both files resolve against the working directory.
   */
  private static final String CONFIGFILEPATH           = "flexicrypt.admin.conf";

  private static final String ALGODATABASEPATH         = "flexicrypt.algo";

  /**
   * If "user.home" is unset, the concatenation gives "null", so the path starts with that text.
   */
  public static final String DEFAULT_KEYSTORE_PATH     = System.getProperty("user.home")
                                                           + "/.FlexiCrypt.admin.KeyStore";

  /**
   * Like the KeyStore path, this is built once from user.home when the class is initialised;
   * getDefaultCRLPath returns it.
   */
  public static final String DEFAULT_CRL_PATH          = System.getProperty("user.home")
                                                           + "/.FlexiCrypt.admin.crls";

  private static final String TITLE                    = "FlexiCrypt CA";

  /**
   * Synchronized so that two threads cannot both see null and build two windows; the instance is
   * kept in the mainDialog field and every later call returns it.
   */
  protected static synchronized AbstractMainDialog getAdminInstance() {
    if (mainDialog == null) {
      mainDialog = new AdminDialog();
    }
    return mainDialog;
  }

  private AdminDialog() {
    super(TITLE);
    // initStatus must run before initTabs, because each tab panel is constructed with the status
    // field and would otherwise receive null.
    initMenu();
    initStatus();
    initTabs();

    // USEXML picks the file format for both files at once; the same choice is made again when
    // saving in exit and when resetting from the Options menu.
    if (USEXML) {
      readConfig(new File(CONFIGFILEPATH + ".xml"));
      readAlgoDB(new File(ALGODATABASEPATH + ".xml"));
    }
    else {
      readConfig(new File(CONFIGFILEPATH + ".txt"));
      readAlgoDB(new File(ALGODATABASEPATH + ".txt"));
    }
    initSettings();
    // Runs last, after setVisible in initSettings, because it disables this window while the
    // KeyStore dialog is open.
    loadKeyStore(true);
  }

  @Override
    protected void exit() {
	// A result of StdDialogs.YES is taken as yes. Any other answer leaves the application running
	// and nothing saved.
	if (StdDialogs.confirm("Exit?", "Do you really want to exit FlexiCrypt?") == StdDialogs.YES) {
	  // The config and the algorithm database are written before the KeyStore question, so they
	  // are saved whether or not the KeyStore is.
	  if (USEXML) {
	    saveConfigFile(new File(CONFIGFILEPATH + ".xml"));
	    saveAlgoDBFile(new File(ALGODATABASEPATH + ".xml"));
	  }
	  else {
	    saveConfigFile(new File(CONFIGFILEPATH + ".txt"));
	    saveAlgoDBFile(new File(ALGODATABASEPATH + ".txt"));
	  }
	  if (StdDialogs.confirm("Save?", "Do you want to save the KeyStore now?") == StdDialogs.YES) {
	    // exitAfterSave is true here, so this branch leaves ending the program to the save dialog
	    // and does not call System.exit itself.
	    saveKeyStore(true, true);
	  }
	  else {
            // The controller's killAll runs before the JVM exits with status 0.
            Controller.getInstance().killAll();
            System.exit(0);
	  }
	}
    }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#getStatus()
   */
  @Override
  public StatusBar getStatus() {
    return status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#initMenu()
   */
  @Override
  protected void initMenu() {
    // Four top-level menus are built in order: Load/Save, Options (with a Look & Feels submenu),
    // About and Exit. They are then installed with setJMenuBar.
    menu = new JMenuBar();

    final JMenu keyStoreMenu = new JMenu("Load/Save");
    keyStoreMenu.setMnemonic(KeyEvent.VK_L);

    // The plain Load and Save items pass true to use only the standard KeyStore path; the "from"
    // and "as" items pass false so that a file can be chosen.
    final JMenuItem loadKeyStore = new JMenuItem("Load KeyStore");
    loadKeyStore.setMnemonic(KeyEvent.VK_L);
    loadKeyStore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.loadKeyStore(true);
      }
    });

    final JMenuItem loadFromKeyStore = new JMenuItem("Load KeyStore from");
    loadFromKeyStore.setMnemonic(KeyEvent.VK_O);
    loadFromKeyStore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.loadKeyStore(false);
      }
    });

    final JMenuItem saveKeyStore = new JMenuItem("Save KeyStore");
    saveKeyStore.setMnemonic(KeyEvent.VK_S);
    saveKeyStore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.saveKeyStore(true, false);
      }
    });

    final JMenuItem saveAsKeyStore = new JMenuItem("Save KeyStore as");
    saveAsKeyStore.setMnemonic(KeyEvent.VK_A);
    saveAsKeyStore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.saveKeyStore(false, false);
      }
    });

    keyStoreMenu.add(loadKeyStore);
    keyStoreMenu.add(loadFromKeyStore);
    keyStoreMenu.add(saveKeyStore);
    keyStoreMenu.add(saveAsKeyStore);

    menu.add(keyStoreMenu);

    final JMenu options = new JMenu("Options");
    options.setMnemonic(KeyEvent.VK_O);

    final JMenu looks = new JMenu("Look & Feels");
    looks.setMnemonic(KeyEvent.VK_L);

    // All look-and-feel items share one ButtonGroup, so at most one is selected. usedKeys collects
    // the mnemonics already taken, so that findFreeKey can hand each later item a different one.
    final ButtonGroup LFs = new ButtonGroup();
    final ArrayList<Integer> usedKeys = new ArrayList<Integer>();

    JRadioButtonMenuItem item = new JRadioButtonMenuItem(
        "System Look and Feel");
    JRadioButtonMenuItem lafItem, liq;

    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.updateLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
    });
    item.setMnemonic(KeyEvent.VK_S);
    usedKeys.add(KeyEvent.VK_S);
    LFs.add(item);
    looks.add(item);
    // Items are registered in LAFtoMenuItem by class name. If the system look and feel is also in
    // the installed list, the loop's later put replaces this entry with the installed item.
    LAFtoMenuItem.put(UIManager.getSystemLookAndFeelClassName(), item);

    int key;
    final UIManager.LookAndFeelInfo[] LFInfos = UIManager.getInstalledLookAndFeels();
    usedKeys.add(0);
    for (int i = 0; i < LFInfos.length; i++) {
      final UIManager.LookAndFeelInfo lafi = LFInfos[i];
      lafItem = new JRadioButtonMenuItem(lafi.getName() + " Look and Feel");
      key = findFreeKey(usedKeys, lafItem.getText());
      lafItem.setMnemonic(key);
      usedKeys.add(key);
      // lafi is a new final local on each pass, so each listener installs the look and feel of its
      // own entry.
      lafItem.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent event) {
	  AdminDialog.this.updateLookAndFeel(lafi.getClassName());
	}
      });
      LFs.add(lafItem);
      looks.add(lafItem);
      LAFtoMenuItem.put(lafi.getClassName(), lafItem);
    }

    // Motif and Liquid are offered as instances, so they go through the LookAndFeel overload of
    // updateLookAndFeel, and a new instance is built on each click.
    lafItem = new JRadioButtonMenuItem("CDE/Motif Look and Feel");
    key = findFreeKey(usedKeys, lafItem.getText());
    lafItem.setMnemonic(key);
    usedKeys.add(key);
    lafItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.updateLookAndFeel(new MotifLookAndFeel());
      }
    });
    LFs.add(lafItem);
    looks.add(lafItem);
    LAFtoMenuItem.put(
        MotifLookAndFeel.class.getName(), lafItem);

    liq = new JRadioButtonMenuItem("Liquid Look and Feel");
    liq.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	AdminDialog.this.updateLookAndFeel(new LiquidLookAndFeel());
      }
    });
    key = findFreeKey(usedKeys, liq.getText());
    liq.setMnemonic(key);
    usedKeys.add(key);
    LFs.add(liq);
    looks.add(liq);
    LAFtoMenuItem.put(LiquidLookAndFeel.class.getName(),
                      liq);

    options.add(looks);

    menu.add(options);

    // Each toggle pushes the check box state straight to the shared KeyStoreProvider; the box
    // starts unselected.
    keyStoreReadOnly = new JCheckBoxMenuItem("KeyStore readOnly");
    keyStoreReadOnly.setMnemonic(KeyEvent.VK_R);
    keyStoreReadOnly.setSelected(false);
    keyStoreReadOnly.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	KeyStoreProvider.getInstance().setReadOnly(keyStoreReadOnly.isSelected());
      }
    });
    options.add(keyStoreReadOnly);

    final JMenuItem resetConfig = new JMenuItem("Reset config");
    resetConfig.setMnemonic(KeyEvent.VK_C);
    resetConfig.setSelected(false);
    // Recreates the config file and reads it back at once, so the running window picks up the
    // regenerated settings. The algorithm database reset below works the same way.
    resetConfig.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	final File conf = new File(CONFIGFILEPATH + (USEXML ? ".xml" : ".txt"));
	AdminDialog.this.createConfigFile(conf);
	AdminDialog.this.readConfig(conf);
      }
    });
    options.add(resetConfig);

    final JMenuItem resetAlgoDB = new JMenuItem("Reset algorithm database");
    resetAlgoDB.setMnemonic(KeyEvent.VK_A);
    resetAlgoDB.setSelected(false);
    resetAlgoDB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	final File db = new File(ALGODATABASEPATH + (USEXML ? ".xml" : ".txt"));
	AdminDialog.this.createAlgoDBFile(db);
	AdminDialog.this.readAlgoDB(db);
      }
    });
    options.add(resetAlgoDB);

    final JMenu aboutMenu = new JMenu("About");
    aboutMenu.setMnemonic(KeyEvent.VK_A);

    final JMenuItem about = new JMenuItem("About");
    about.setMnemonic(KeyEvent.VK_E);
    about.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	final AboutDialog dialog = new AboutDialog(AdminDialog.this);
	dialog.setVisible(true);
      }
    });
    aboutMenu.add(about);

    menu.add(aboutMenu);

    final JMenu exitMenu = new JMenu("Exit");
    exitMenu.setMnemonic(KeyEvent.VK_E);
    final JMenuItem exit = new JMenuItem("Exit");
    exit.setMnemonic(KeyEvent.VK_E);
    exit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	AdminDialog.this.exit();
      }
    });
    exitMenu.add(exit);

    menu.add(exitMenu);

    setJMenuBar(menu);
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#initSettings()
   */
  @Override
  protected void initSettings() {
    // EXIT_ON_CLOSE is never reached through the close button, because processWindowEvent handles
    // WINDOW_CLOSING itself without calling super.
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setEnabled(true);
    setFocusable(true);
    setVisible(true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#initStatus()
   */
  @Override
  protected void initStatus() {
    status = new StatusBar("Welcome to FlexiCrypt");
    add(status, BorderLayout.SOUTH);
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#initTabs()
   */
  @Override
  protected void initTabs() {
    tabs = new JTabbedPane();
    // Tabs appear in this order, and each panel is given the tab pane through setTabPane. Both
    // certificate tabs use GenerateCertMainPanel; the user one is built with the extra true
    // argument.
    AbstractMainPanel view = new KeyViewMainPanel(status);
    view.setTabPane(tabs);
    tabs.add("Key Viewer", view);
    AbstractMainPanel imp = new ImportKeyCertMainPanel(status);
    imp.setTabPane(tabs);
    tabs.add("Import key/cert", imp);
    AbstractMainPanel genCACert = new GenerateCertMainPanel(status);
    genCACert.setTabPane(tabs);
    tabs.add("Generate CA certificate", genCACert);
    AbstractMainPanel genUserCert = new GenerateCertMainPanel(status, true);
    genUserCert.setTabPane(tabs);
    tabs.add("Generate user certificate", genUserCert);
    AbstractMainPanel genCRL = new GenerateCRLMainPanel(status);
    genCRL.setTabPane(tabs);
    tabs.add("Generate CRL", genCRL);
    add(tabs, BorderLayout.CENTER);
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#loadingFinished()
   */
  @Override
  public void loadingFinished() {
    // Called by KeyStoreLoadDialog when it finishes or is cancelled, undoing the disabling done in
    // loadKeyStore.
    setEnabled(true);
    setFocusable(true);
    transferFocus();
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#loadKeyStore(boolean)
   */
  @Override
  protected void loadKeyStore(boolean onlyStandardPath) {
    // The status bar is set back to normal mode and this window is disabled. The
    // KeyStoreLoadDialog constructor shows itself, so nothing more is done here.
    status.setStatusMode(StatusBar.NORMALMODE);
    setEnabled(false);
    setFocusable(false);
    new KeyStoreLoadDialog(onlyStandardPath, this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Window#processWindowEvent(java.awt.event.WindowEvent)
   */
  @Override
  protected void processWindowEvent(WindowEvent e) {
    // Closing is only forwarded to exit() and super is not called. The default close operation and
    // the window listeners therefore never see it, and a no answer keeps the window open.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      exit();
    }
    else {
      super.processWindowEvent(e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#saveKeyStore(boolean, boolean)
   */
  @Override
  protected void saveKeyStore(boolean onlyStandardPath, boolean exitAfterSave) {
    status.setStatusMode(StatusBar.NORMALMODE);
    setEnabled(false);
    setFocusable(false);
    // Mirrors loadKeyStore; savingFinished is the matching call that enables the window again.
    new KeyStoreSaveDialog(onlyStandardPath, exitAfterSave, this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#savingFinished()
   */
  @Override
  public void savingFinished() {
    setEnabled(true);
    setFocusable(true);
    transferFocus();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * core.view.AbstractMainDialog#updateLookAndFeel(javax.swing.LookAndFeel
   * )
   */
  @Override
  protected void updateLookAndFeel(LookAndFeel laf) {
    // LookAndFeel does not override equals, so this only matches the very same instance. The fresh
    // instances built by the Motif and Liquid items always go on to be installed.
    if (UIManager.getLookAndFeel().equals(laf)) {
      return;
    }
    try {
      UIManager.setLookAndFeel(laf);
      // Only the menu bar, the tabs and the status bar are refreshed. The null checks cover a call
      // made before the init methods have run.
      if (menu != null) {
	SwingUtilities.updateComponentTreeUI(menu);
      }
      if (tabs != null) {
	SwingUtilities.updateComponentTreeUI(tabs);
      }
      if (status != null) {
	SwingUtilities.updateComponentTreeUI(status);
      }
    }
    catch (final UnsupportedLookAndFeelException e) {
      ExceptionHandler
          .handleException(
              e,
              "Unsupported Look and Feel",
              laf.getName() + "Look and Feel is not supported by your system.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * core.view.AbstractMainDialog#updateLookAndFeel(java.lang.String)
   */
  @Override
  protected void updateLookAndFeel(String laf) {
    // Here the match is by class name, so choosing the look and feel already in use does nothing.
    if (UIManager.getLookAndFeel().getClass().getName().equals(laf)) {
      return;
    }
    try {
      UIManager.setLookAndFeel(laf);
      if (menu != null) {
	SwingUtilities.updateComponentTreeUI(menu);
      }
      if (tabs != null) {
	SwingUtilities.updateComponentTreeUI(tabs);
      }
      if (status != null) {
	SwingUtilities.updateComponentTreeUI(status);
      }
    }
    catch (final Exception e) {
      ExceptionHandler
          .handleException(
              e,
              "Unsupported Look and Feel",
          "The chosen Look and Feel is not supported by your system.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#getDefaultKeyStorePath()
   */
  @Override
  public String getDefaultKeyStorePath() {
    return DEFAULT_KEYSTORE_PATH;
  }

  /*
   * (non-Javadoc)
   * 
   * @see core.view.AbstractMainDialog#getDefaultCRLPath()
   */
  @Override
  public String getDefaultCRLPath() {
    return DEFAULT_CRL_PATH;
  }
}
