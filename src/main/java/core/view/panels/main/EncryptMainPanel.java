/*
 * Encryption tab: an OpenSavePanel picks the plaintext input and ciphertext output, and an
 * EncryptPanel picks the key, hybrid mode, algorithm and strength. The Function from getFunction
 * tests the key entry type and the hybrid flag in a fixed order to choose symmetric, hybrid or
 * asymmetric encryption. It deletes the output on failure, shows a success dialog, and then moves
 * to the Sign tab or the key overview.
 */
package core.view.panels.main;

import core.crypto.Asymmetric;
import core.crypto.Hybrid;
import core.crypto.Symmetric;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.EncryptPanel;
import core.view.panels.help.OpenSavePanel;
import core.view.panels.keymanagement.KeyManagerMainPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class EncryptMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = 7026347343797427498L;

	private OpenSavePanel openSavePanel;
	private EncryptPanel encryptPanel;

	public EncryptMainPanel(StatusBar status) {
		super(status);
	}

	@Override
	protected void initDialogView() {
		JPanel content = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

		cons.gridx = 0;
		cons.gridy = 0;
		// The open side is the plaintext and the save side the ciphertext, the reverse of the
		// decryption tab.
		openSavePanel = new OpenSavePanel("Plaintextfile", null,
				"Ciphertextfile", null);
		gridbag.addLayoutComponent(openSavePanel, cons);
		content.add(openSavePanel);

		cons.gridx = 0;
		cons.gridy = 1;
		encryptPanel = new EncryptPanel(this);
		gridbag.addLayoutComponent(encryptPanel, cons);
		content.add(encryptPanel);

		content.setBorder(new EtchedBorder());
		content.setLayout(gridbag);
		add(content);
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "encryption";
	}

	public void setPlainFile(File file) {
		openSavePanel.setOpenFile(file);
	}

	public void setEncryptedFile(File file) {
		openSavePanel.setSaveFile(file);
	}

	@Override
	protected Function getFunction() {
		// Each call builds a new Function that reads the panels' selections at run time, not when
		// it is built.
		return new Function() {
			@Override
			public void run() throws Exception {
				// Branch order matters: a certificate or private key entry goes to hybrid only
				// when hybrid is selected, and falls to the plain asymmetric branches otherwise;
				// any other entry type ends in the Unknown key exception.
				if (encryptPanel.getKey() instanceof KeyStore.SecretKeyEntry) {
					setAmountDone(0.0d);
					status.setText("Encrypting "
							+ openSavePanel.getOpenFile().getName()
							+ " symmetric...");
					try {
						status.setText("Fetching key ...");
						KeyStore.SecretKeyEntry skey = (KeyStore.SecretKeyEntry) encryptPanel
								.getKey();
						status.setText("Fetching secret key ...");
						SecretKey key = skey.getSecretKey();
						status.setText("Encrypting ...");
						Symmetric.encrypt(openSavePanel.getOpenFile(),
								openSavePanel.getSaveFile(), key, 512);
						status.setText("... done");
					} catch (Exception e) {
						status.setText("Symmetric encryption of "
								+ openSavePanel.getOpenFile().getName()
								+ " failed");	
						// The output is removed on failure so no partial ciphertext stays behind,
						// then the exception is passed on.
						openSavePanel.getSaveFile().delete();
						throw e;
					}

					status.setText("Symmetric encryption of "
							+ openSavePanel.getOpenFile().getName()
							+ " was succesful");
					StdDialogs.inform("Encryption",
							"Symmetric encryption of "
									+ openSavePanel.getOpenFile().getName()
									+ " was succesful");
					// Progress jumps from 0.0 to 1.0 here; no intermediate steps are reported for
					// the symmetric case.
					setAmountDone(1.0d);
				} else if ( (encryptPanel.getKey() instanceof KeyStore.TrustedCertificateEntry
						|| encryptPanel.getKey() instanceof KeyStore.PrivateKeyEntry)
						&& encryptPanel.isHybridSelected()) { //Hybrid
					
					status.setText("Encrypting "
							+ openSavePanel.getOpenFile().getName()
							+ " hybrid...");
					try {
						
						// Both entry types end up as a Certificate: the trusted certificate
						// itself, or the certificate stored with the private key, so encrypting to
						// one's own key pair uses its public half.
						Certificate cert = null;
						if (encryptPanel.getKey() instanceof KeyStore.TrustedCertificateEntry) {
							status.setText("Fetching Certificate ...");
							KeyStore.TrustedCertificateEntry certEntry = (KeyStore.TrustedCertificateEntry) encryptPanel
									.getKey();
							cert = certEntry.getTrustedCertificate();
						}
						else {
							status.setText("Fetching Private Key ...");
							KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) encryptPanel
									.getKey();
							cert = privateEntry.getCertificate();
						}
						// USEXML is a global switch: XML-zip mode needs the certificate as an
						// X509Certificate in a one-element recipient array, while binary mode
						// needs only its public key.
						if (AbstractMainDialog.USEXML) {
							status.setText("Using XML-Zip ...");						
							X509Certificate[] recieverCerts = new X509Certificate [1]; 
							recieverCerts[0] = (X509Certificate)cert;
							Hybrid.encryptXMLZIP(
											recieverCerts, 
											openSavePanel.getOpenFile(),
											openSavePanel.getSaveFile(),	
											encryptPanel.getHybridAlgorithm(),
											encryptPanel.getSymStrength());
							status.setText("... done");
						}
						else {
							status.setText("Using binary simple ...");
							Hybrid.encryptBinarySimple(
									cert.getPublicKey(),
									openSavePanel.getOpenFile(),
									openSavePanel.getSaveFile(),
									encryptPanel.getHybridAlgorithm(),
									encryptPanel.getSymStrength());
						status.setText("... done");
						}
					} catch (Exception e) {
						status.setText("Hybrid encryption of "
								+ openSavePanel.getOpenFile().getName()
								+ " failed");
						openSavePanel.getSaveFile().delete();
						throw e;
					}

					// The hybrid branch never calls setAmountDone, so progress stays where it was.
					status.setText("Hybrid encryption of "
							+ openSavePanel.getOpenFile().getName()
							+ " was succesful");
					StdDialogs.inform("Encryption",
							"Hybrid encryption of "
									+ openSavePanel.getOpenFile().getName()
									+ " was succesful");
					
				} else if (encryptPanel.getKey() instanceof KeyStore.TrustedCertificateEntry) {
					setAmountDone(0.0d);
					status.setText("Encrypting "
							+ openSavePanel.getOpenFile().getName()
							+ " asymmetric...");
					try {
						status.setText("Fetching certificate ...");
						KeyStore.TrustedCertificateEntry certEntry = (KeyStore.TrustedCertificateEntry) encryptPanel
								.getKey();
						status.setText("Fetching public key ...");
						// Without hybrid, a trusted certificate's public key is used directly for
						// asymmetric encryption, with the same 512 argument as the symmetric path.
						PublicKey key = certEntry.getTrustedCertificate()
								.getPublicKey();
						status.setText("Encrypting asymmetric ...");
						Asymmetric.encrypt(openSavePanel.getOpenFile(),
								openSavePanel.getSaveFile(), key, 512);
						status.setText("... done");
					} catch (Exception e) {
						status.setText("Asymmetric encryption of "
								+ openSavePanel.getOpenFile().getName()
								+ " failed");
						openSavePanel.getSaveFile().delete();
						throw e;
					}

					status.setText("Asymmetric encryption of "
							+ openSavePanel.getOpenFile().getName()
							+ " was succesful");
					StdDialogs.inform("Encryption",
							"Asymmetric encryption of "
									+ openSavePanel.getOpenFile().getName()
									+ " was succesful");
					setAmountDone(1.0d);
				} else if (encryptPanel.getKey() instanceof KeyStore.PrivateKeyEntry) {
					setAmountDone(0.0d);
					status.setText("Encrypting "
							+ openSavePanel.getOpenFile().getName()
							+ " asymmetric...");
					try {
						KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) encryptPanel
								.getKey();
						setAmountDone(0.1d);
						status.setText("Fetching public key ...");
						// For a private key entry the public key comes from its stored
						// certificate; the private key itself is not used for encryption.
						PublicKey key = privateEntry.getCertificate().getPublicKey();
						status.setText("Encrypting asymmetric ...");
						Asymmetric.encrypt(openSavePanel.getOpenFile(),
								openSavePanel.getSaveFile(), key, 512);
						status.setText("... done");
					} catch (Exception e) {
						status.setText("Asymmetric encryption of "
								+ openSavePanel.getOpenFile().getName()
								+ " failed");
						openSavePanel.getSaveFile().delete();
						throw e;
					}

					status.setText("Asymmetric encryption of "
							+ openSavePanel.getOpenFile().getName()
							+ " was succesful");
					StdDialogs.inform("Encryption",
							"Asymmetric encryption of "
									+ openSavePanel.getOpenFile().getName()
									+ " was succesful");
					setAmountDone(1.0d);
				} else {
					// A null key also reaches this branch, since null matches no instanceof test.
					throw new Exception("Unknown key");
				}
				// Cancellation is checked once, after the chosen branch and its success dialog; an
				// interrupt here leaves the ciphertext in place and only skips the tab switch
				// below.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException(
							"User canceled file encryption.");
				}
				// Tab order is fixed here as well: index 3 must be a SignMainPanel and index 0 a
				// KeyManagerMainPanel, and the new ciphertext is handed to Sign.
				if (encryptPanel.isSignAfterSelected()) {
					// goto Sign
					getTabPane().setSelectedIndex(3);
					((SignMainPanel) getTabPane().getComponentAt(3))
							.setFile(openSavePanel.getSaveFile());
				} else {
					// goto Overview
					getTabPane().setSelectedIndex(0);
					((KeyManagerMainPanel) getTabPane().getComponentAt(0)).showView();
				}
			}

			@Override
			public boolean isRunnable() throws Exception {
				// These are the same checks as for decryption plus one: with hybrid selected, an
				// algorithm must be chosen. For example, with hybrid on and getHybridAlgo
				// returning null, the result is false even with a valid file and key.
				if (openSavePanel.getOpenFile().exists()
						&& encryptPanel.getKey() != null
						&& (!encryptPanel.isHybridSelected() || encryptPanel
								.getHybridAlgo() != null)
						&& !openSavePanel.getOpenFile().equals(
								openSavePanel.getSaveFile())) {
					return true;
				} else {
					return false;
				}
			}
		};
	}
}
