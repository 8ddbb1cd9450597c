/*
 * Lets the user either create a new KeyStore or load one from a file with a password, in a
 * non-modal window over the main dialog. The constructor lays out absolutely positioned controls,
 * shows itself and then sets the initial enabled state. The button hands a Function to the
 * Controller, and its run discards the provider's KeyStore before creating or loading. On success
 * the main window is re-enabled and the dialog closed. Cancel and the close button also re-enable
 * the main window, but they report failure in the status bar.
 */
package core.view;

import core.controller.Controller;
import core.model.KeyStoreProvider;
import core.util.Function;
import core.view.panels.help.FilePanel;
import core.view.util.StatusBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class KeyStoreLoadDialog extends JDialog {

  private static final long serialVersionUID = 3666578084315732471L;

  /**
   * When true, the file label and chooser stay disabled, so only the default KeyStore path can be
   * used.
   */
  private boolean           isOnlyStandardPath;

  private JLabel            createNewLabel;

  private JCheckBox         createNewBox;

  private JLabel            keyStoreLabel;

  private FilePanel         keyStoreFilePanel;

  private JLabel            passLabel;

  private JPasswordField    pass;

  private JButton           cancel;

  private JButton           loadCreateKeyStoreButton;

  private AbstractMainDialog main;

  public KeyStoreLoadDialog(boolean onlyStandardPath, AbstractMainDialog main) {
    super(main, "Load/Create KeyStore");
    isOnlyStandardPath = onlyStandardPath;
    this.main = main;

    initDialogView();
    setPreferredSize(new Dimension(370, 205));
    pack();
    setLocationRelativeTo(main);
    setVisible(true);
    setEnabled(true);
    // Runs after setVisible to apply the load-mode enabled states and button text; the check box
    // starts unselected, so this matches it.
    setCreateNewKeyStoreLook(false);
  }

  protected void initDialogView() {
    // Null layout: every control is placed by setBounds, sized for the 370 by 205 preferred size
    // set in the constructor.
    setLayout(null);

    createNewLabel = new JLabel("Create a new KeyStore?", SwingConstants.LEFT);
    createNewLabel.setBounds(5, 5, 140, 20);
    add(createNewLabel);

    createNewBox = new JCheckBox();
    createNewBox.setBounds(160, 5, 20, 20);
    createNewBox.setSelected(false);
    createNewBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
	setCreateNewKeyStoreLook(e.getStateChange() == ItemEvent.SELECTED);
      }
    });
    add(createNewBox);

    keyStoreLabel = new JLabel("Open: KeyStore", SwingConstants.LEFT);
    keyStoreLabel.setBounds(5, 30, 150, 20);
    keyStoreLabel.setEnabled(!isOnlyStandardPath);
    add(keyStoreLabel);

    // The chooser starts at the main window's default KeyStore path, filtered to KeyStore files.
    keyStoreFilePanel = new FilePanel(FilePanel.OPEN, new File(
        main.getDefaultKeyStorePath()),
        KeyStoreProvider.KEYSTOREFILEFILTER);
    keyStoreFilePanel.setBounds(5, 50, 350, 40);
    keyStoreFilePanel.setEnabled(!isOnlyStandardPath);
    add(keyStoreFilePanel);

    passLabel = new JLabel("Please enter password: ", SwingConstants.LEFT);
    passLabel.setBounds(5, 100, 140, 20);
    add(passLabel);

    pass = new JPasswordField();
    pass.setBounds(160, 100, 182, 20);
    add(pass);

    cancel = new JButton("Cancel");
    cancel.setBounds(5, 130, 140, 25);
    // Cancel never runs the Function, so the provider is left as it was; it re-enables the main
    // window and reports failure.
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	main.loadingFinished();
	main.getStatus().setStatusMode(StatusBar.EXCEPTIONMODE);
	main.getStatus().setText("KeyStore loading failed");
	dispose();
      }
    });
    add(cancel);

    loadCreateKeyStoreButton = new JButton("Load KeyStore");
    loadCreateKeyStoreButton.setBounds(160, 130, 182, 25);
    loadCreateKeyStoreButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	// A new Function is built on each click and registered with the status bar before the
	// Controller executes it.
	final Function f = getFunction();
	main.getStatus().setFunc(f);
	Controller.getInstance().executeFunction(f);
      }
    });
    add(loadCreateKeyStoreButton);

    main.getStatus().setText(
        "Please choose wether to create a new or load a KeyStore.");
  }

  private void setCreateNewKeyStoreLook(boolean isCreateNew) {
    // Create mode disables the file chooser and the password. The file chooser is also kept
    // disabled whenever isOnlyStandardPath is set, whatever the mode.
    keyStoreLabel.setEnabled(!isOnlyStandardPath && !isCreateNew);
    keyStoreFilePanel.setEnabled(!isOnlyStandardPath && !isCreateNew);
    passLabel.setEnabled(!isCreateNew);
    pass.setEnabled(!isCreateNew);

    if (isCreateNew) {
      loadCreateKeyStoreButton.setText("Create new KeyStore");
    }
    else {
      loadCreateKeyStoreButton.setText("Load KeyStore");
    }
  }

  protected Function getFunction() {
    return new Function() {

      @Override
      public void run() throws Exception {
	setAmountDone(0.0);
	try {
	  main.getStatus().setText("Loading KeyStore...");
	  final KeyStoreProvider provider = KeyStoreProvider.getInstance();
	  // The current KeyStore is discarded before the new one is created or loaded.
	  provider.discard();
	  setAmountDone(0.3);
	  if (createNewBox.isSelected()) {
	    provider.create();
	  }
	  else {
	    provider.load(keyStoreFilePanel.getFile(), pass.getPassword());
	  }
	  main.getStatus().setText("KeyStore loaded successful");
	}
	catch (final Exception e) {
	  main.getStatus().setText("KeyStore loading failed");
	  throw e;
	}
	// The window is re-enabled and the dialog closed on the Swing thread, which may still be
	// rebuilding the key viewer for the new KeyStore.
	SwingUtilities.invokeLater(new Runnable() {
	  public void run() {
	    main.loadingFinished();
	    KeyStoreLoadDialog.this.dispose();
	  }
	});
	setAmountDone(1.0);
      }

      @Override
      public boolean isRunnable() {
	// Create mode is always runnable. Loading needs a file that exists and can be read, and a
	// non-empty password; a missing file, for example, returns false.
	if (!createNewBox.isSelected()
	    && (!keyStoreFilePanel.getFile().exists()
	        || !keyStoreFilePanel.getFile().canRead()
	        || pass.getPassword() == null || pass.getPassword().length <= 0)) {
	  return false;
	}
	return true;
      }
    };
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Window#processWindowEvent(java.awt.event.WindowEvent)
   */
  @Override
  public void processWindowEvent(WindowEvent e) {
    // Closing the window counts as Cancel; super still runs afterwards.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      main.loadingFinished();
      main.getStatus().setStatusMode(StatusBar.EXCEPTIONMODE);
      main.getStatus().setText("KeyStore loading failed");
      dispose();
    }
    super.processWindowEvent(e);
  }
}
