package core.view;

import com.birosoft.liquid.LiquidLookAndFeel;
import com.sun.java.swing.plaf.motif.MotifLookAndFeel;

import core.controller.Controller;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.view.panels.keymanagement.KeyManagerMainPanel;
import core.view.panels.main.AbstractMainPanel;
import core.view.panels.main.DecryptMainPanel;
import core.view.panels.main.EncryptMainPanel;
import core.view.panels.main.HashMainPanel;
import core.view.panels.main.PerformanceMainPanel;
import core.view.panels.main.SignMainPanel;
import core.view.panels.main.VerifyMainPanel;
import core.view.panels.main.WipeMainPanel;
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
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This class represents a GUI which allows the user to execute several cryptographic
 * operations like encrypting a set of files with a given key or signing a file with a given key.<br>
 * <p>
 * The GUI basically consists of three parts:<br>
 * <ul>
 * 	<li>The <b>menu</b>, with several options (i.e. for changing the lookSAndFeel,...)</li>
 * 	<li>The <b>status bar</b>, which informs the user about the currently running operation and it's progress</li>
 * 	<li>The <b>tabs</b>, which allow the user to work with different cryptographic tasks like encryption, sign, ...</li>
 * </ul>
 * </p>
 */
public class MainDialog extends AbstractMainDialog {
	/**
	 *	<b>serialVersionUID:</b><br>
	 *  <font size="-1">private static final long <b>serialVersionUID</b> = -2552045829768841013L;</font>
	 *  <p>
	 *  Just the serialVersionUID.<br>
	 *  <i>Type:</i> static long<br>
	 *  <i>Value:</i> -2552045829768841013L
	 *  </p>
	 */
	private static final long serialVersionUID = -2552045829768841013L;

	/**
	 * The default path for the configfile.
	 */
	private static final String CONFIGFILEPATH = "flexicrypt.conf";
	
	/**
	 * The default path for the algorithmdatabase.
	 */
	private static final String ALGODATABASEPATH = "flexicrypt.algo";
	
	/**
	 * The default path for the KeyStore.
	 */
	private static final String DEFAULT_KEYSTORE_PATH = System.getProperty("user.home") + "/.FlexiCrypt.KeyStore";
	
	/**
	 * The default path for the CRLs-files.
	 */
	public static final String DEFAULT_CRL_PATH = System.getProperty("user.home") + "/.FlexiCrypt.crls";
	
	/**
	 * The title of the dialog.
	 */
	private static final String TITLE = "FlexiCrypt";
	
	
	
	/**
	 * This static method returns the single instance of {@link AbstractMainDialog}/{@link MainDialog}.
	 * If the AbstractMainDialog wasn't instantiated yet this is done in this method.<br>
	 * In fact there are no constructors for {@link AbstractMainDialog} which would allow to
	 * actually instantiate this class elsewhere.
	 *
	 * @return The single instance of {@link AbstractMainDialog}/{@link MainDialog}
	 */
	protected static synchronized AbstractMainDialog getMainInstance() {
		// Synchronized, so two concurrent first calls still create only one MainDialog. The
		// constructor is private, so this is the only way to obtain one.
		if(mainDialog == null) {
			mainDialog = new MainDialog();
		}
		return mainDialog;
	}//EOM
	
	/**
	 * The main-constructor of this dialog just initiates it's menu, status bar and tabs
	 * and makes the dialog visible.
	 */
	private MainDialog() {
		super(TITLE);
		
		initMenu();
		// The status bar must exist before initTabs, because every tab panel is built with it. In
		// the reverse order the panels would receive null.
		initStatus();
		initTabs();
		
		if(USEXML) {
			readConfig(new File(CONFIGFILEPATH + ".xml"));
			readAlgoDB(new File(ALGODATABASEPATH + ".xml"));
		}
		else {
			readConfig(new File(CONFIGFILEPATH + ".txt"));
			readAlgoDB(new File(ALGODATABASEPATH + ".txt"));
		}
		initSettings();
		// This runs after initSettings has made the frame visible. It disables the frame until the
		// load dialog reports back through loadingFinished.
		loadKeyStore(true);
	}//EOF
	
	/**
	 * Opens up a dialog for the user to confirm the chosen action.
	 * If he really wants to quit the program this method saves the
	 * config file to the filesystem, offers to save the KeyStore and quits the program.<br>
	 * If not nothing happens (apart from closing the dialog).
	 */
	protected void exit() {
		if(StdDialogs.confirm("Exit?", "Do you really want to exit FlexiCrypt?") == JOptionPane.OK_OPTION) {
			//first alter configuration (save it to the filesystem)
			if(USEXML) {
				saveConfigFile(new File(CONFIGFILEPATH + ".xml"));
				saveAlgoDBFile(new File(ALGODATABASEPATH + ".xml"));
			}
			else {
				saveConfigFile(new File(CONFIGFILEPATH + ".txt"));
				saveAlgoDBFile(new File(ALGODATABASEPATH + ".txt"));
			}
			if(StdDialogs.confirm("Save?", "Do you want to save the KeyStore now?") == JOptionPane.OK_OPTION) {
				// Exiting is left to the save dialog. If the user cancels there or the save fails,
				// the application keeps running. Only a cancel re-enables the main frame.
				saveKeyStore(true, true);
			}
			else {		//if user doesn't want to save the KeyStore only force exit program
				Controller.getInstance().killAll();
				System.exit(0);
			}
		}
	}
	
	/**
	 * This method returns the status bar. Needed for the tab panels.
	 *
	 * @return		The status bar.
	 */
	public StatusBar getStatus(){
		return status;
	}//EOF

	/**
	 * This method initializes the menu and it's entries.
	 * The main purpose of this method is to keep the menu
	 * code and the rest of the class separately
	 */
	protected void initMenu() {
		menu = new JMenuBar();
		
		//Create KeyStore menu to allow loading and saving of different KeyStore files
		JMenu keyStoreMenu = new JMenu("Load/Save");
		keyStoreMenu.setMnemonic(KeyEvent.VK_L);
		
		JMenuItem loadKeyStore = new JMenuItem("Load KeyStore");
		loadKeyStore.setMnemonic(KeyEvent.VK_L);
		loadKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadKeyStore(true);
			}
		});
		
		JMenuItem loadFromKeyStore = new JMenuItem("Load KeyStore from");
		loadFromKeyStore.setMnemonic(KeyEvent.VK_O);
		loadFromKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadKeyStore(false);
			}
		});
		
		JMenuItem saveKeyStore = new JMenuItem("Save KeyStore");
		saveKeyStore.setMnemonic(KeyEvent.VK_S);
		saveKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveKeyStore(true, false);
			}
		});
		
		JMenuItem saveAsKeyStore = new JMenuItem("Save KeyStore as");
		saveAsKeyStore.setMnemonic(KeyEvent.VK_A);
		saveAsKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveKeyStore(false, false);
			}
		});
		
		keyStoreMenu.add(loadKeyStore);
		keyStoreMenu.add(loadFromKeyStore);
		keyStoreMenu.add(saveKeyStore);
		keyStoreMenu.add(saveAsKeyStore);
		menu.add(keyStoreMenu);
		
		//Create options menu
		JMenu options = new JMenu("Options");
		options.setMnemonic(KeyEvent.VK_O);
		
		JMenu looks = new JMenu("Look & Feels");
		looks.setMnemonic(KeyEvent.VK_L);
		
		ButtonGroup LFs = new ButtonGroup();
		ArrayList<Integer> usedKeys = new ArrayList<Integer>();
		
		//add system L&F always
		JRadioButtonMenuItem sysLF = new JRadioButtonMenuItem("System Look and Feel");
		sysLF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		});
		sysLF.setMnemonic(KeyEvent.VK_S);
		// Mnemonics already taken are collected in usedKeys and passed to findFreeKey for each
		// later item.
		usedKeys.add(KeyEvent.VK_S);
		LFs.add(sysLF);
		looks.add(sysLF);
		LAFtoMenuItem.put(UIManager.getSystemLookAndFeelClassName(), sysLF);
		
		//add any JVM installed L&F
		UIManager.LookAndFeelInfo[] LFInfos = UIManager.getInstalledLookAndFeels();
		usedKeys.add(0);
		for(int i = 0;i < LFInfos.length;i++) {
			// Declared final so the listener can still read this entry after the loop has moved
			// on.
			final UIManager.LookAndFeelInfo lafi = LFInfos[i];
			JRadioButtonMenuItem lafItem = new JRadioButtonMenuItem(lafi.getName() + " Look and Feel");
			int key = findFreeKey(usedKeys, lafItem.getText());
			lafItem.setMnemonic(key);
			usedKeys.add(key);
			lafItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateLookAndFeel(lafi.getClassName());
				}
			});
			LFs.add(lafItem);
			looks.add(lafItem);
			LAFtoMenuItem.put(lafi.getClassName(), lafItem);
		}
		
		//add extra L&Fs (might not be supported by system, but this doesn't matter on adding, only on setting)
		JRadioButtonMenuItem motifItem = new JRadioButtonMenuItem("CDE/Motif Look and Feel");
		int key = findFreeKey(usedKeys, motifItem.getText());
		motifItem.setMnemonic(key);
		usedKeys.add(key);
		motifItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				updateLookAndFeel(new MotifLookAndFeel());
			}
		});
		LFs.add(motifItem);
		looks.add(motifItem);
		// Keyed by class name, the same form UIManager uses for the installed looks, so every
		// entry is found with one kind of key.
		LAFtoMenuItem.put(MotifLookAndFeel.class.getName(), motifItem);

		JRadioButtonMenuItem liq = new JRadioButtonMenuItem("Liquid Look and Feel");
		liq.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLookAndFeel(new LiquidLookAndFeel());
			}
		});
		key = findFreeKey(usedKeys, liq.getText());
		liq.setMnemonic(key);
		usedKeys.add(key);
		LFs.add(liq);
		looks.add(liq);
		LAFtoMenuItem.put(LiquidLookAndFeel.class.getName(), liq);

		//add L&F Menu to Options
		options.add(looks);
		//add options menu to menubar
		menu.add(options);
		
		keyStoreReadOnly = new JCheckBoxMenuItem("KeyStore readOnly");
		keyStoreReadOnly.setMnemonic(KeyEvent.VK_R);
		keyStoreReadOnly.setSelected(false);
		keyStoreReadOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The read-only state is pushed to KeyStoreProvider on every toggle. The item
				// starts unchecked.
				KeyStoreProvider.getInstance().setReadOnly(keyStoreReadOnly.isSelected());
			}
		});
		options.add(keyStoreReadOnly);
		
		JMenuItem resetConfig = new JMenuItem("Reset config");
		resetConfig.setMnemonic(KeyEvent.VK_C);
		resetConfig.setSelected(false);
		resetConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File conf = new File(CONFIGFILEPATH + (USEXML ? ".xml" : ".txt"));
				createConfigFile(conf);
				readConfig(conf);
			}
		});
		options.add(resetConfig);
		
		JMenuItem resetAlgoDB = new JMenuItem("Reset algorithm database");
		resetAlgoDB.setMnemonic(KeyEvent.VK_A);
		resetAlgoDB.setSelected(false);
		resetAlgoDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File db = new File(ALGODATABASEPATH + (USEXML ? ".xml" : ".txt"));
				createAlgoDBFile(db);
				readAlgoDB(db);
			}
		});
		options.add(resetAlgoDB);
		
		//Create About menu
		JMenu aboutMenu = new JMenu("About");
		aboutMenu.setMnemonic(KeyEvent.VK_A);
		JMenuItem about = new JMenuItem("About");
		about.setMnemonic(KeyEvent.VK_E);
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AboutDialog dialog = new AboutDialog(MainDialog.this);
				dialog.setVisible(true);
			}
		});
		aboutMenu.add(about);
		menu.add(aboutMenu);
		
		//Create Exit menu to allow saving the KeyStore and exit the program
		JMenu exitMenu = new JMenu("Exit");
		exitMenu.setMnemonic(KeyEvent.VK_E);
		JMenuItem exit = new JMenuItem("Exit");
		exit.setMnemonic(KeyEvent.VK_E);
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		exitMenu.add(exit);
		menu.add(exitMenu);
		
		setJMenuBar(menu);
	}//EOM

	/**
	 * This method just makes the box visible and sets some default properties.
	 */
	protected void initSettings() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		setEnabled(true);
		setFocusable(true);
		
		setVisible(true);
	}
	
	/**
	 * This method instantiates this frames status bar and adds
	 * it to the main frames "south" position.
	 */
	protected void initStatus() {
		status = new StatusBar("Welcome to FlexiCrypt");
		add(status, BorderLayout.SOUTH);
	}

	/**
	 * This method initializes all the tabs and adds them to the
	 * tab-pane, which once gets added to the MainDialog itself.
	 * The different tabs all get the {@link StatusBar}.
	 * 
	 * @see KeyManagerMainPanel
	 * @see EncryptMainPanel
	 * @see DecryptMainPanel
	 * @see HashMainPanel
	 */
	protected void initTabs() {
		JTabbedPane tabs = new JTabbedPane();
		
		//add the KeyManagementPanel Tab
		tabs.addTab("KeyManager", null, new KeyManagerMainPanel(status), "Shows, generates, imports, etc. keys and certificates for you");
		
		//add the EncryptionPanel Tab
		AbstractMainPanel enc = new EncryptMainPanel(status);
		// Each panel receives the tab pane before it is added to it.
		enc.setTabPane(tabs);
		tabs.addTab("Encryption", null, enc, "Allows you to encrypt files");
		
		//add the DecryptionPanel Tab
		AbstractMainPanel dec = new DecryptMainPanel(status);
		dec.setTabPane(tabs);
		tabs.addTab("Decryption", null, dec, "Allows you to decrypt files");
		
		//add the SignPanel Tab
		AbstractMainPanel sign = new SignMainPanel(status);
		sign.setTabPane(tabs);
		tabs.addTab("Sign", null, sign, "Allows you to sign files");
		
		//add the VerifyPanel Tab
		AbstractMainPanel verify = new VerifyMainPanel(status);
		verify.setTabPane(tabs);
		tabs.addTab("Verify", null, verify, "Allows you to verify signed files");
		
		//add the HashPanel Tab
		AbstractMainPanel hash = new HashMainPanel(status);
		hash.setTabPane(tabs);
		tabs.addTab("Hash computation", null, hash, "Allows you to compute hashvalues of files");
		
		//add the WipePanel Tab
		AbstractMainPanel wipe = new WipeMainPanel(status);
		wipe.setTabPane(tabs);
		tabs.addTab("Wipe files", null, wipe, "Allows you delete files confidential");
		
		//add the PerformancePanel Tab
		AbstractMainPanel perf = new PerformanceMainPanel(status);
		perf.setTabPane(tabs);
		tabs.addTab("Performance tests", null, perf, "Allows you compare different algorithms");
		
		//save the tabs and add them to the MainDialog
		this.tabs = tabs;
		add(this.tabs, BorderLayout.CENTER);
	}

	/**
	 * This method enables and focus's the view.
	 * The idea is that after loading the keystore is
	 * canceled, finished or done, this method
	 * enables and focuses the box once more.
	 */
	public void loadingFinished() {
		// This is the counterpart of loadKeyStore: it undoes the disabling and passes focus on.
		setEnabled(true);
		setFocusable(true);
		transferFocus();
	}//EOF
	
	/**
	 * This method instantiates a new {@link KeyStoreLoadDialog}.
	 * The dialog asks the user to enter a path to a existing keyStore
	 * and a password to load it.
	 * 
	 * @param onlyStandardPath		If true the dialog will only accept the default path.
	 * 								If false the dialog allows the user to choose a path.
	 * 
	 * @see KeyStoreLoadDialog
	 */
	protected void loadKeyStore(boolean onlyStandardPath) {
		status.setStatusMode(StatusBar.NORMALMODE);
		// The frame stays disabled and unfocusable until loadingFinished is called, so every way
		// out of the load dialog has to call it.
		setEnabled(false);
		setFocusable(false);
		
		new KeyStoreLoadDialog(onlyStandardPath, this);
	}//EOF

	/**
	 * This method check, if the just emerged windowEvent was triggered by closing the dialog.<br>
	 * If this was the case the dialog should be quit with the {@link MainDialog#exit()}-method.<br>
	 * Otherwise the call to super processes the windowEvent normally.
	 * 
	 * @param e	The window event which should be processed.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// WINDOW_CLOSING is not passed on to super, so the EXIT_ON_CLOSE set in initSettings never
		// fires. The frame stays open unless the user confirms in exit(), which ends the process
		// itself.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			exit();
		}
		else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * This method instantiates a new {@link KeyStoreSaveDialog}.
	 * The dialog asks the user to enter a path where he wants to save the keyStore
	 * and a password to save it.
	 *
	 * @param onlyStandardPath	If true the dialog will only accept the default path.
	 * 							If false the dialog allows the user to choose a path.
	 * @param exitAfterSave		If true the application quits after the keyStore was saved.
	 */
	protected void saveKeyStore(boolean onlyStandardPath, boolean exitAfterSave) {
		status.setStatusMode(StatusBar.NORMALMODE);
		// Saving works the same way: savingFinished undoes this and must be reached on every path
		// that leaves the application running.
		setEnabled(false);
		setFocusable(false);
		
		new KeyStoreSaveDialog(onlyStandardPath, exitAfterSave, this);
	}//EOM

	/**
	 * This method enables the box once more.
	 * It has to be called every time some one saved a keyStore or canceled saving...
	 * 
	 * @see MainDialog#loadingFinished()
	 */
	public void savingFinished() {
		setEnabled(true);
		setFocusable(true);
		transferFocus();
	}

	/**
	 * This method sets the new UI look and feel...
	 * The method itself just sets the UI. In order to let
	 * the change take full effect the frames component views
	 * need to have been updated as well (exception: menu
	 * gets updated as is tab-pane and status bar).
	 * 
	 * @param laf	The new look and feel.
	 */
	protected void updateLookAndFeel(LookAndFeel laf) {
		// This compares against a LookAndFeel instance. The Motif and Liquid menu items pass a new
		// instance on each click.
		if(UIManager.getLookAndFeel().equals(laf)) {
			return;
		}
		try {
			UIManager.setLookAndFeel(laf);
			// Only the menu bar, tab pane and status bar are refreshed, and each only if it has
			// already been built.
			if(menu != null) {
				SwingUtilities.updateComponentTreeUI(menu);
			}
			if(tabs != null) {
				SwingUtilities.updateComponentTreeUI(tabs);
			}
			if(status != null) {
				SwingUtilities.updateComponentTreeUI(status);
			}
		} catch(UnsupportedLookAndFeelException e) {
			ExceptionHandler.handleException(e, "Unsupported Look and Feel", laf.getName() + "Look and Feel is not supported by your system.");
		}
	}
	
	/**
	 * This method sets the new UI look and feel...
	 * The method itself just sets the UI. In order to let
	 * the change take full effect the frames component views
	 * need to have been updated as well (exception: menu
	 * gets updated as is tab-pane and status bar).
	 * 
	 * @param laf	The new look and feel as string.
	 */
	protected void updateLookAndFeel(String laf) {
		// This compares class names, so choosing the look and feel already in use does nothing.
		if(UIManager.getLookAndFeel().getClass().getName().equals(laf)) {
			return;
		}
		try {
			UIManager.setLookAndFeel(laf);
			if(menu != null){
				SwingUtilities.updateComponentTreeUI(menu);
			}
			if(tabs != null) {
				SwingUtilities.updateComponentTreeUI(tabs);
			}
			if(status != null) {
				SwingUtilities.updateComponentTreeUI(status);
			}
		} catch(Exception e) {
			ExceptionHandler.handleException(e, "Unsupported Look and Feel", "The chosen Look and Feel is not supported by your system.");
		}
	}//EOM

	/**
	 * This method returns the default path for the KeyStore-file, which is {@link MainDialog#DEFAULT_KEYSTORE_PATH}.
	 * 
	 * @return	The default path for the KeyStore-file.
	 */
	public String getDefaultKeyStorePath() {
		return DEFAULT_KEYSTORE_PATH;
	}//EOM

	/**
	 * This method returns the default path for the CRLs-files, which is {@link MainDialog#DEFAULT_CRL_PATH}.
	 * 
	 * @return	The default path for the CRLs-files.
	 */
	public String getDefaultCRLPath() {
		return DEFAULT_CRL_PATH;
	}//EOM
}
