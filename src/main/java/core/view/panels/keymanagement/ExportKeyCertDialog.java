/*
 * Shows a dialog that writes either one keystore entry or a CRL to a user-chosen file, and
 * disables the owner frame while the dialog is open. The entry constructor picks an options panel
 * by entry type: a secret key goes to a password-protected XML file, a trusted certificate goes to
 * DER or PEM, and a private key entry goes to PKCS#12 or its certificate alone. Every panel shares
 * the `file` chooser field: the panel builder fills in a default name, radio and checkbox
 * listeners rewrite its extension, and the export action reads it back. Each export wraps the
 * write in a `Function`, passes it to the `Controller`, reports progress on the main status bar,
 * and then closes the dialog.
 */
package core.view.panels.keymanagement;

import codec.x509.X509Crl;

import core.controller.Controller;
import core.crypto.Certificates;
import core.crypto.ExportImport;
import core.util.ExceptionHandler;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.util.StatusBar;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

/**
 A dialog to export a single entry of a keystore.
 @see core.crypto.ExportImport ExportImport
 @see core.crypto.Certificates Certificates
 */
public class ExportKeyCertDialog extends JDialog
{
	
	//for serializable
	private static final long	serialVersionUID	= 1489347305849549606L;
	
	//the owner frame
	private Frame				owner;
	//the standard path where entries are exported
	private String				stdPath	= System.getProperty("user.home");
	/**
	 * The one save-mode file chooser shared by the whole dialog. Each constructor must create it
	 * before any panel builder runs, because the builders and their listeners call `setFile` and
	 * `getFile` on it straight away.
	 */
	private FilePanel			file;
	
	/**
	 * Each certificate in a private key entry's chain must be an `X509Certificate`, or the cast
	 * throws. Any exception raised while building the dialog goes through `close()`, which
	 * re-enables the owner, and is then rethrown to the caller.
	 */
	public ExportKeyCertDialog(Frame owner, String alias, KeyStore.Entry entry)
			throws Exception
	{
		super(owner, "Export entry");
		try
		{
		    //frame disabling
		    this.owner = owner;
		    // Disabling the owner makes the dialog act as modal without calling `setModal`. Every
		    // exit path must go through `close()` to undo this.
		    owner.setEnabled(false);
			owner.setFocusable(false);
			
			JPanel content = new JPanel();
			JPanel options = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			// One `GridBagLayout` and one constraints object serve several panels.
			// `addLayoutComponent` stores a copy of the constraints for each component, so
			// changing `gridx` and `gridy` afterwards does not move components that were already
			// added.
			GridBagConstraints cons = new GridBagConstraints();
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.insets = new Insets(4, 4, 4, 4);
			
			JPanel fPanel = new JPanel();
			cons.gridx = 0;
			cons.gridy = 0;
			JLabel lab = new JLabel("Export to file:", JLabel.LEFT);
			gridbag.addLayoutComponent(lab, cons);
			fPanel.add(lab);
			cons.gridx = 0;
			cons.gridy = 1;
			file = new FilePanel(JFileChooser.SAVE_DIALOG);
			gridbag.addLayoutComponent(file, cons);
			fPanel.add(file);
			// The layout is set only after the children are added. The constraints were already
			// registered through `addLayoutComponent`, so the grid positions still apply.
			fPanel.setLayout(gridbag);
			fPanel.setBorder(new EtchedBorder());
			cons.gridx = 0;
			cons.gridy = 0;
			gridbag.addLayoutComponent(fPanel, cons);
			content.add(fPanel);
			
			//we export different entries differently
			if (entry instanceof KeyStore.SecretKeyEntry)
				options = getSecretKeyPanel(alias, ((KeyStore.SecretKeyEntry) entry)
						.getSecretKey());
			else if (entry instanceof KeyStore.TrustedCertificateEntry)
				options = getCertPanel(alias,
						(X509Certificate) ((KeyStore.TrustedCertificateEntry) entry)
								.getTrustedCertificate());
			else if (entry instanceof KeyStore.PrivateKeyEntry)
			{
				// `getCertificate()` supplies the entry's own certificate, and the full chain is
				// copied separately for a possible PKCS#12 export.
				Certificate[] certChain = ((KeyStore.PrivateKeyEntry) entry)
						.getCertificateChain();
				
				// The chain is copied element by element into a typed array. For example, a chain
				// of three certificates becomes an `X509Certificate[3]`, and any non-X.509 element
				// throws a `ClassCastException`.
				X509Certificate[] chain = new X509Certificate[certChain.length];
				for (int i = 0; i < certChain.length; ++i)
					chain[i] = (X509Certificate) certChain[i];
				
				options = getPrivateWithChainPanel(
						alias,
						((KeyStore.PrivateKeyEntry) entry).getPrivateKey(),
						(X509Certificate) ((KeyStore.PrivateKeyEntry) entry)
								.getCertificate(), chain);
			} else
			{
				// For an entry that is none of the three known types, an error is shown and the
				// dialog is disposed before it is ever shown. The constructor then returns
				// normally instead of throwing.
				ExceptionHandler.handleException(null, "Unknown entry type",
						"The properties of the chosen entry can not be exported.");
				close();
				return;
			}
			
			// `options` now holds the panel built for this entry type. It takes row 1 of
			// `content`, under the file row.
			options.setOpaque(true);
			options.setBorder(new EtchedBorder());
			cons.gridx = 0;
			cons.gridy = 1;
			gridbag.addLayoutComponent(options, cons);
			content.add(options);
			
			content.setLayout(gridbag);
			add(content);
			// The dialog is packed and then centred on the owner, and `setVisible` is called last
			// so that all components exist first.
			setEnabled(true);
			setResizable(false);
			pack();
			setLocationRelativeTo(owner);
			setVisible(true);
		} catch (Exception e)
		{
			// `close()` re-enables the owner before the exception is rethrown, so a failed
			// construction does not leave the main window locked.
			close();
			throw e;
		}
	}
	
	/**
	 * Builds a dialog that exports a CRL. It offers no options, only a file chooser and Cancel and
	 * Export buttons laid out with the same shared grid scheme. The constructor does not pass
	 * `owner` to the `JDialog` super constructor, but keeps it for disabling, restoring and
	 * centring.
	 */
	public ExportKeyCertDialog(Frame owner, final X509Crl crl, String subj)
			throws Exception
	{
		try
		{
		    //frame disabling
		    this.owner = owner;
			owner.setEnabled(false);
			owner.setFocusable(false);
			
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.insets = new Insets(4, 4, 4, 4);
			
			JPanel fPanel = new JPanel();
			cons.gridx = 0;
			cons.gridy = 0;
			JLabel lab = new JLabel("Export to file:", JLabel.LEFT);
			gridbag.addLayoutComponent(lab, cons);
			fPanel.add(lab);
			cons.gridx = 0;
			cons.gridy = 1;
			file = new FilePanel(JFileChooser.SAVE_DIALOG);
			gridbag.addLayoutComponent(file, cons);
			fPanel.add(file);
			fPanel.setBorder(new EtchedBorder());
			fPanel.setLayout(gridbag);
			
			// The default file name is the given subject plus `.crl` in the home directory. For
			// example, subject "ca" gives "<home>/ca.crl", which the user can still edit.
			file.setFile(new File(System.getProperty("user.home") + "/"
					+ subj + ".crl"));
			
			JPanel butts = new JPanel();
			cons.gridx = 0;
			cons.gridy = 0;
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancelling only updates the status text and closes. Nothing is written.
					AbstractMainDialog.getInstance().getStatus().setText(
							"User canceled export");
					close();
				}
			});
			gridbag.addLayoutComponent(cancel, cons);
			butts.add(cancel);
			cons.gridx = 1;
			cons.gridy = 0;
			JButton exportCRL = new JButton("Export CRL");
			exportCRL.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// `isRunnable` always returns true, so the `Controller` has no precondition to
					// check here.
					Function f = new Function()
					{
						public boolean isRunnable() throws Exception
						{
							return true;
						}
						
						public void run() throws Exception
						{
							AbstractMainDialog.getInstance().getStatus().setText(
									"Exporting CRL...");
							try
							{
								// The file is read from the chooser when `run()` executes, so the
								// export uses whatever path is in the panel at that moment.
								Certificates.writeCRLtoFile(crl, file
										.getFile());
								AbstractMainDialog.getInstance().getStatus().setText(
										"CRL succesfully exported");
							} catch (Exception ex)
							{
								AbstractMainDialog.getInstance().getStatus().setText(
										"CRL exporting failed");
								// After the failure status is set, the exception is rethrown so
								// that it leaves `run()` and reaches whatever invoked the
								// function.
								throw ex;
							}
						}
					};
					// The dialog closes right after the function is handed to the `Controller`,
					// whether or not the write succeeds. The outcome is reported only on the
					// status bar.
					Controller.getInstance().executeFunction(f);
					close();
				}
			});
			gridbag.addLayoutComponent(exportCRL, cons);
			butts.add(exportCRL);
			butts.setLayout(gridbag);
			butts.setBorder(new EtchedBorder());
			
			JPanel content = new JPanel();
			cons.gridx = 0;
			cons.gridy = 0;
			gridbag.addLayoutComponent(fPanel, cons);
			content.add(fPanel);
			cons.gridx = 0;
			cons.gridy = 1;
			gridbag.addLayoutComponent(butts, cons);
			content.add(butts);
			
			content.setLayout(gridbag);
			add(content);
			setEnabled(true);
			setResizable(false);
			pack();
			setLocationRelativeTo(owner);
			setVisible(true);
		} catch (Exception e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * The window's close box is routed through `close()` so the owner gets re-enabled. Passing
	 * `WINDOW_CLOSING` to `super` would skip that step, and every other window event goes to
	 * `super` unchanged.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			close();
		else
			super.processWindowEvent(e);
	}
	
	/**
	 * This is the single exit path shared by the Cancel buttons, the export buttons, the window
	 * close box and failed construction. It gives the owner back its enabled state, focusability
	 * and focus, then disposes the dialog.
	 */
	private void close()
	{
		owner.setEnabled(true);
	    owner.setFocusable(true);
	    owner.transferFocus();
		// `dispose` comes last, after the owner is usable again.
		dispose();
	}
	
	/**
	 * Swaps only the last extension of the chosen file's name for the given one, e.g.
	 * "/home/u/foo.pem" becomes "/home/u/foo.cer". A name without one just gets it appended.
	 */
	private void setFileExtension(String extension)
	{
		// This requires the chooser to already hold a file. It works on the absolute path, so a
		// relative name gains its full directory.
		String f = file.getFile().getAbsolutePath();
		// The pattern only matches a final dot followed by characters that are not dots or path
		// separators. For example, "/h/a.tar.gz" becomes "/h/a.tar" plus the extension, while
		// "/h/.rc" loses its whole name and becomes "/h/" plus the extension.
		file.setFile(new File(f.replaceFirst("\\.[^./\\\\]*$", "") + extension));
	}
	
	/*
	 * @return A panel with options for secret key export
	 */
	private JPanel getSecretKeyPanel(String alias, final SecretKey secretKey)
	{
		//the standard path for export with an editable file name
		file.setFile(new File(stdPath + "/"
				+ alias.substring(0, alias.indexOf(':')) + ".sKey"));
		
		// The alias must contain a ':'. The default name is the text before the first colon plus
		// `.sKey`, so alias "k1:x" gives "k1.sKey", and an alias without a colon makes `substring`
		// throw.
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		
		// The row counter for the grid. Row 0 holds the password and row 1 holds the buttons.
		int line = 0;
		//input field for password
		cons.gridx = 0;
		cons.gridy = line;
		JLabel lab = new JLabel("Password:", JLabel.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		final JPasswordField pass = new JPasswordField();
		gridbag.addLayoutComponent(pass, cons);
		p.add(pass);
		
		line++;
		//the buttons
		cons.gridx = 0;
		cons.gridy = line;
		JButton close = new JButton("Cancel");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AbstractMainDialog.getInstance().getStatus().setText(
						"User canceled export");
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);
		cons.gridx = 1;
		cons.gridy = line;
		JButton export = new JButton("Export secret key");
		export.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The password is read from the field when the function runs and is passed on as
				// typed. This panel does not require it to be non-empty.
				Function f = new Function()
				{
					public boolean isRunnable() throws Exception
					{
						return true;
					}
					
					public void run() throws Exception
					{
						try
						{
							AbstractMainDialog.getInstance().getStatus()
									.setStatusMode(StatusBar.NORMALMODE);
							AbstractMainDialog.getInstance().getStatus().setText(
									"Exporting entry...");
							//export the key
							ExportImport.writeSecretKeyXML(secretKey, file
									.getFile(), pass.getPassword());
						} catch (Exception ex)
						{
							AbstractMainDialog.getInstance().getStatus().setText(
									"Entry exporting failed");
							throw ex;
						}
						AbstractMainDialog.getInstance().getStatus().setText(
								"Entry successfully exported");
					}
				};
				// As with the other exports, the dialog closes as soon as the function is handed
				// over, and success or failure shows only on the status bar.
				Controller.getInstance().executeFunction(f);
				close();
			}
		});
		gridbag.addLayoutComponent(export, cons);
		p.add(export);
		
		p.setLayout(gridbag);
		
		return p;
	}
	
	/*
	 * @return A panel with options for certificate export
	 */
	private JPanel getCertPanel(String alias, final X509Certificate cert)
			throws CertificateEncodingException, NoSuchAlgorithmException
	{
		//the standard certificate name
		String name = alias.substring(0, alias.indexOf(':'));
		//the editable default certificate name
		file.setFile(new File(stdPath + "/" + name + ".cer"));
		
		// The alias again needs a ':', because the text before it names the default `.cer` file.
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		
		int line = 0;
		//two radio buttons for the format selection
		cons.gridx = 0;
		cons.gridy = line;
		JLabel lab = new JLabel("Export format:", JLabel.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		final JRadioButton der = new JRadioButton("DER");
		der.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Both buttons in the group fire an item event when the selection changes. The
				// `isSelected` check ensures that only the newly selected format renames the file.
				if (der.isSelected())
				{
					setFileExtension(".cer");
				}
			}
		});
		gridbag.addLayoutComponent(der, cons);
		p.add(der);
		
		line++;
		cons.gridx = 1;
		cons.gridy = line;
		final JRadioButton pem = new JRadioButton("PEM");
		pem.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (pem.isSelected())
				{
					setFileExtension(".pem");
				}
			}
		});
		gridbag.addLayoutComponent(pem, cons);
		p.add(pem);
		line++;
		
		ButtonGroup buttons = new ButtonGroup();
		buttons.add(der);
		buttons.add(pem);
		// The listeners are attached before this call, so selecting DER fires one and sets `.cer`.
		// That matches the default name already set.
		der.setSelected(true);
		
		//the buttons
		cons.gridx = 0;
		cons.gridy = line;
		JButton close = new JButton("Cancel");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AbstractMainDialog.getInstance().getStatus().setText(
						"User canceled export");
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);
		cons.gridx = 1;
		cons.gridy = line;
		JButton export = new JButton("Export certificate");
		export.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				
				Function f = new Function()
				{
					public boolean isRunnable() throws Exception
					{
						return true;
					}
					
					public void run() throws Exception
					{
						AbstractMainDialog.getInstance().getStatus()
								.setStatusMode(StatusBar.NORMALMODE);
						AbstractMainDialog.getInstance().getStatus().setText(
								"Exporting entry...");
						// The written format depends on which radio button is selected when the
						// function runs, not when the button was clicked.
						try
						{
							if (der.isSelected())
								ExportImport.writeCertificateDER(cert, file
										.getFile());
							else if (pem.isSelected())
								ExportImport.writeCertificateBase64(cert, file
										.getFile());
						} catch (Exception ex)
						{
							AbstractMainDialog.getInstance().getStatus().setText(
									"Entry exporting failed");
							throw ex;
						}
						AbstractMainDialog.getInstance().getStatus().setText(
								"Entry successfully exported");
					}
				};
				Controller.getInstance().executeFunction(f);
				close();
			}
		});
		gridbag.addLayoutComponent(export, cons);
		p.add(export);
		
		p.setLayout(gridbag);
		
		return p;
	}
	
	/*
	 * @return A panel with options for export of a key entry including the
	 * certificate chain
	 */
	private JPanel getPrivateWithChainPanel(final String alias,
			final PrivateKey privateKey, final X509Certificate cert,
			final X509Certificate[] chain)
	{
		// The alias must contain a ':'. For example, "me:1" yields a default file of
		// "<home>/me.p12".
		String name = alias.substring(0, alias.indexOf(':'));
		file.setFile(new File(stdPath + "/" + name + ".p12"));
		
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		
		cons.gridx = 0;
		cons.gridy = 0;
		JLabel lab = new JLabel("Export private key?", JLabel.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 0;
		final JCheckBox privKey = new JCheckBox();
		// The private key is exported by default. For that reason, the format controls start
		// disabled and the password controls start enabled.
		privKey.setSelected(true);
		gridbag.addLayoutComponent(privKey, cons);
		p.add(privKey);
		
		cons.gridx = 0;
		cons.gridy = 1;
		final JLabel exp = new JLabel("Export format:", JLabel.RIGHT);
		exp.setEnabled(false);
		gridbag.addLayoutComponent(exp, cons);
		p.add(exp);
		cons.gridx = 1;
		cons.gridy = 1;
		final JRadioButton der = new JRadioButton("DER");
		der.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (der.isSelected())
				{
					setFileExtension(".cer");
				}
			}
		});
		// DER and PEM only apply to a certificate-only export, so they stay disabled until the
		// checkbox is cleared.
		der.setEnabled(false);
		gridbag.addLayoutComponent(der, cons);
		p.add(der);
		
		cons.gridx = 1;
		cons.gridy = 2;
		final JRadioButton pem = new JRadioButton("PEM");
		pem.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (pem.isSelected())
				{
					setFileExtension(".pem");
				}
			}
		});
		pem.setEnabled(false);
		gridbag.addLayoutComponent(pem, cons);
		p.add(pem);
		
		ButtonGroup buttons = new ButtonGroup();
		buttons.add(der);
		buttons.add(pem);
		// Selecting DER fires its listener even though the button is disabled, renaming the file
		// to ".cer". The end of this method restores ".p12" afterwards.
		der.setSelected(true);
		
		cons.gridx = 0;
		cons.gridy = 3;
		final JLabel passLab = new JLabel("Password:", JLabel.RIGHT);
		gridbag.addLayoutComponent(passLab, cons);
		p.add(passLab);
		cons.gridx = 1;
		cons.gridy = 3;
		final JPasswordField pass = new JPasswordField();
		gridbag.addLayoutComponent(pass, cons);
		p.add(pass);
		
		// This listener is attached after `der.setSelected(true)`, so the initial selection does
		// not trigger it.
		privKey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// certOnly is true when the private key is NOT exported. Only then can the
				// certificate format be chosen, and the extension follows the selected format.
				boolean certOnly = !privKey.isSelected();
				// When the key is exported, the format controls are disabled and the file becomes
				// a PKCS#12 `.p12` file. When it is not, the extension follows the selected
				// format, so clearing the box with DER selected turns "me.p12" into "me.cer".
				exp.setEnabled(certOnly);
				der.setEnabled(certOnly);
				pem.setEnabled(certOnly);
				if (certOnly)
					if (der.isSelected())
					{
						setFileExtension(".cer");
					}else if (pem.isSelected())
					{
						setFileExtension(".pem");
					}
				// The password only protects the PKCS#12 file, so it is enabled exactly when the
				// private key is included.
				if (privKey.isSelected())
				{
					setFileExtension(".p12");
					passLab.setEnabled(true);
					pass.setEnabled(true);
				} else
				{
					passLab.setEnabled(false);
					pass.setEnabled(false);
				}
			}
		});
		
		cons.gridx = 0;
		cons.gridy = 4;
		JButton close = new JButton("Cancel");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AbstractMainDialog.getInstance().getStatus().setText(
						"User canceled export");
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);
		cons.gridx = 1;
		cons.gridy = 4;
		JButton export = new JButton("Export certificate");
		export.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A PKCS#12 export needs a non-empty password. If there is none, an error is
				// shown, nothing is queued and the dialog stays open.
				if (privKey.isSelected()
						&& (pass.getPassword() == null || pass.getPassword().length <= 0))
				{
					ExceptionHandler.handleException(null,
							"Password is missing", "Please enter a password.");
					return;
				}
				Function f = new Function()
				{
					public boolean isRunnable() throws Exception
					{
						return true;
					}
					
					public void run() throws Exception
					{
						AbstractMainDialog.getInstance().getStatus()
								.setStatusMode(StatusBar.NORMALMODE);
						AbstractMainDialog.getInstance().getStatus().setText(
								"Exporting entry...");
						try
						{
							// The checkbox takes precedence: when it is set, the DER and PEM
							// buttons are ignored even though one of them stays selected.
							if (privKey.isSelected())
								ExportImport.exportPKCS12DER(privateKey, cert,
										chain, file.getFile(), pass
												.getPassword());
							else if (der.isSelected())
								ExportImport.writeCertificateDER(cert, file
										.getFile());
							else if (pem.isSelected())
								ExportImport.writeCertificateBase64(cert, file
										.getFile());
						} catch (Exception ex)
						{
							AbstractMainDialog.getInstance().getStatus().setText(
									"Entry exporting failed");
							throw ex;
						}
						AbstractMainDialog.getInstance().getStatus().setText(
								"Entry successfully exported");
					}
				};
				// The dialog is disposed right after handing off the function, so the password
				// field and file chooser are read after `close()` has already run.
				Controller.getInstance().executeFunction(f);
				close();
			}
		});
		gridbag.addLayoutComponent(export, cons);
		p.add(export);
		
		file.setFile(new File(stdPath + "/" + name + ".p12"));
		
		p.setLayout(gridbag);
		
		return p;
	}
	
}
