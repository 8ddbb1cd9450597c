package core.view;

import core.controller.Controller;
import core.model.KeyStoreProvider;
import core.util.Function;
import core.view.panels.help.FilePanel;
import core.view.util.StatusBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * This class represents a dialog for saving the currently loaded KeyStore.
 */
public class KeyStoreSaveDialog extends JDialog {
	/**
	 *	<b>serialVersionUID:</b><br>
	 *  <font size="-1">long <b>serialVersionUID</b> = 3666578084315732471L;</font>
	 *  <p>
	 *  Just the serialVersionUID.<br>
	 *  <i>Type:</i> long<br>
	 *  <i>Value:</i> 3666578084315732471L
	 *  </p>
	 */
	private static final long serialVersionUID = 3666578084315732471L;

	/**
	 * Flag for quiting the application after saving the KeyStore.
	 */
	private boolean exitAfterSaving;
	
	/**
	 * Flag for using the standard path to save the KeyStore.
	 */
	private boolean onlyStandardPath;
	
	/**
	 * The keyStores path label.
	 */
	private JLabel keyStoreLabel;
	
	/**
	 * The keyStores path file panel.
	 */
	private FilePanel keyStoreFilePanel;
	
	/**
	 * The password label.
	 */
	private JLabel passLabel;
	
	/**
	 * The password textfield.
	 */
	private JPasswordField pass;
	
	/**
	 * The cancel button.
	 */
	private JButton cancel;
	
	/**
	 * The button for executing the save KeyStore-function.
	 */
	private JButton saveKeyStoreButton;
	
	/**
	 * The {@link AbstractMainDialog} which is used by the JDialog as a "parent".
	 */
	private AbstractMainDialog main;
	
	
	
	/**
	 * This constructor sets the dialogs attributes, calls the method for initializing the dialog and
	 * finally make it visible.
	 * 
	 * @param onlyStandardPath		Flag for the dialog to save the KeyStore to the standard path only.
	 * @param exitAfterSaving		Flag for quiting the application after saving the keystore.
	 * @param main					The {@link AbstractMainDialog} which is used by the JDialog as a "parent".
	 */
	public KeyStoreSaveDialog(boolean onlyStandardPath, boolean exitAfterSaving, AbstractMainDialog main) {
		super(main, "Save KeyStore");
		
		// These fields are set before initDialogView runs, because it reads main for the default
		// path and onlyStandardPath for the enabled state. If they were set afterwards, main would
		// still be null and the path lookup would fail.
		this.exitAfterSaving = exitAfterSaving;
		this.onlyStandardPath = onlyStandardPath;
		this.main = main;
		
		initDialogView();
		
		keyStoreLabel.setEnabled(!onlyStandardPath);
		keyStoreFilePanel.setEnabled(!onlyStandardPath);
		
		// With a null layout, pack has no child sizes to measure, so this fixed preferred size
		// decides the dialog size. It must hold the components placed up to x 342 and y 130.
		setPreferredSize(new Dimension(370, 175));
		pack();
		
		setLocationRelativeTo(main);
		
		setVisible(true);
		setEnabled(true);
	}
	
	/**
	 * This method initializes the views components and adds them to the view in the right order.
	 * The size of the components is set by concrete values instead of using layout-managers.
	 */
	protected void initDialogView() {										
		setLayout(null);
		
		keyStoreLabel = new JLabel("Save: KeyStore", JLabel.LEFT);
		keyStoreLabel.setBounds(5, 5, 150, 20);
		keyStoreLabel.setEnabled(!onlyStandardPath);
		add(keyStoreLabel);
		
		keyStoreFilePanel = new FilePanel(JFileChooser.SAVE_DIALOG, new File(main.getDefaultKeyStorePath()), KeyStoreProvider.KEYSTOREFILEFILTER);
		keyStoreFilePanel.setBounds(5, 25, 350, 40);
		keyStoreFilePanel.setEnabled(!onlyStandardPath);
		add(keyStoreFilePanel);
		
		passLabel = new JLabel("Please enter password: ", JLabel.LEFT);
		passLabel.setBounds(5, 75, 140, 20);
		add(passLabel);
		
		pass = new JPasswordField();
		pass.setBounds(160, 75, 182, 20);
		add(pass);
		
		cancel = new JButton("Do not save");
		cancel.setBounds(5, 105, 140, 25);
		cancel.addActionListener(new ActionListener() {					//ActionListener for cancel-button
			public void actionPerformed(ActionEvent e) {
				// The main frame was disabled before this dialog opened, so cancelling must
				// re-enable it through savingFinished. The window-close path does the same, and
				// the two should stay in sync.
				main.savingFinished();
				main.getStatus().setStatusMode(StatusBar.EXCEPTIONMODE);
				main.getStatus().setText("KeyStore saving failed");
				dispose();
			}
		});
		add(cancel);
		
		saveKeyStoreButton = new JButton("Save KeyStore");
		saveKeyStoreButton.setBounds(160, 105, 182, 25);
		saveKeyStoreButton.addActionListener(new ActionListener() {		//ActionListener for save keyStore-button
			public void actionPerformed(ActionEvent e) {
				Function f = getFunction();
				main.getStatus().setFunc(f);
				Controller.getInstance().executeFunction(f);
			}
		});
		add(saveKeyStoreButton);
	}//EOM
	
	/**
	 * This method only returns the name of the "save KeyStore" action.
	 * 
	 * @return The name of the "save Keystore" action - i.e. "KeyStore saving".
	 */
	protected String getActionName() {
		return "KeyStore saving";
	}//EOM
	
	/**
	 * This method returns the actual function for the save KeyStore-button.
	 * The function saves the keystore to the standard path or the chosen keyStore-file path
	 * with the given password and is run as a framework "job".
	 * 
	 * @return The actual function for the "save KeyStore"-button.
	 */
	protected Function getFunction() {
		return new Function() {
			public void run() throws Exception {
				// Progress is reported as a fraction: 0 before saving, 0.80 once the file is
				// written, and 1.00 after the dialog is closed.
				setAmountDone(0);
				try {
					if(onlyStandardPath) {
						// With onlyStandardPath the file panel is ignored and the default KeyStore
						// path is used.
						KeyStoreProvider.getInstance().save(new File(main.getDefaultKeyStorePath()), pass.getPassword());
						main.getStatus().setText("KeyStore saved successful");
					}
					else {
						KeyStoreProvider.getInstance().save(keyStoreFilePanel.getFile(), pass.getPassword());
						main.getStatus().setText("KeyStore saved successful");
					}
				} catch(Exception e) {
					main.getStatus().setText("KeyStore saving failed");
					throw e;
				}
				setAmountDone(0.80);
				if(exitAfterSaving) {						//if this dialog should quit the application after saving the keyStore
					// With exitAfterSaving the process ends here, so the dispose and the final
					// progress update below run only when the application keeps going.
					Controller.getInstance().killAll();
					System.exit(0);
				}
				else {
					main.savingFinished();
				}
				KeyStoreSaveDialog.this.dispose();
				setAmountDone(1.00);
			}
			public boolean isRunnable() {
				// Only a zero-length password makes the function not runnable. A password made of
				// spaces still counts as given.
				if(pass.getPassword().length > 0) {		//if the password is not empty run this dialog
					return true;
				}
				else {									//if the password is empty do NOT run this dialog
					return false;
				}
			}
		};
	}//EOM

	/**
	 * This method check, if the just emerged windowEvent was triggered by closing the dialog.<br>
	 * If this was the case the dialog should be disposed and the frames saving-routine should be
	 * automatically canceled (i.e. set focus to the main {@link AbstractMainDialog}...).
	 * The call to super processes the windowEvent normally.
	 * 
	 * @param e	The window event which should be processed.
	 */
	public void processWindowEvent(WindowEvent e) {
		// Closing the window counts as "Do not save": the main frame is re-enabled and the status
		// shows the failure. The event still goes on to super for the normal close handling.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			main.savingFinished();
			main.getStatus().setStatusMode(StatusBar.EXCEPTIONMODE);
			main.getStatus().setText("KeyStore saving failed");
			dispose();
		}
		super.processWindowEvent(e);
	}
}
