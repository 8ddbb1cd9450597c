/*
 * Decryption tab: an OpenSavePanel picks the ciphertext input and plaintext output, and a
 * DecryptPanel picks the key. The Function built by getFunction chooses the method from the key
 * entry type and, for private keys, from the input file's first bytes. It deletes the output file
 * on any failure, then moves to the Verify tab or the key overview tab.
 */
package core.view.panels.main;

import core.crypto.Asymmetric;
import core.crypto.Hybrid;
import core.crypto.Symmetric;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.DecryptPanel;
import core.view.panels.help.OpenSavePanel;
import core.view.panels.keymanagement.KeyManagerMainPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.zip.ZipInputStream;

import javax.crypto.SecretKey;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class DecryptMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = 7026347343797427498L;
	
	private OpenSavePanel openSavePanel;
	private DecryptPanel decryptPanel;

	public DecryptMainPanel(StatusBar status) {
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
		cons.anchor = GridBagConstraints.NORTH;
		// The open side is the ciphertext and the save side the plaintext, which is why
		// setPlainFile and setEncryptedFile below map to save and open.
		openSavePanel = new OpenSavePanel("Ciphertextfile", null,
				"Plaintextfile", null);
		gridbag.addLayoutComponent(openSavePanel, cons);
		content.add(openSavePanel);

		cons.gridx = 0;
		cons.gridy = 1;
		cons.anchor = GridBagConstraints.NORTH;
		decryptPanel = new DecryptPanel(this);
		gridbag.addLayoutComponent(decryptPanel, cons);
		content.add(decryptPanel);

		content.setLayout(gridbag);
		content.setBorder(new EtchedBorder());
		add(content);
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "decryption";
	}

	public void setPlainFile(File file) {
		openSavePanel.setSaveFile(file);
	}

	public void setEncryptedFile(File file) {
		openSavePanel.setOpenFile(file);
	}

	@Override
	protected Function getFunction() {
		// Each call builds a fresh Function that reads the panels' current file and key selections
		// only when run or isRunnable executes, not when it is built.
		return new Function() {
			@Override
			public void run() throws Exception {
				try {
					// A secret key entry means symmetric decryption; progress goes 0, 0.1 and 0.2
					// before the long call, and 1.0 only after it.
					if (decryptPanel.getKey() instanceof KeyStore.SecretKeyEntry) {
						setAmountDone(0.0d);
						status.setText("Fetching key ...");
						KeyStore.SecretKeyEntry skey = (KeyStore.SecretKeyEntry) decryptPanel
								.getKey();
						setAmountDone(0.1d);
						status.setText("Reading symmetric key ...");
						SecretKey key = skey.getSecretKey();
						setAmountDone(0.2d);
						status.setText("Decrypting ...");
						Symmetric.decrypt(openSavePanel.getOpenFile(),
								openSavePanel.getSaveFile(), key, 512);
						status.setText("... done");
						// Cancellation is checked only after the whole decryption returns, so an
						// interrupt turns a finished result into a failure, and the catch below
						// deletes the output file.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException(
									"User canceled file decryption");
						}
						setAmountDone(1.0d);
						status.setText("Decrypted successfull!");
					} else if (decryptPanel.getKey() instanceof KeyStore.PrivateKeyEntry) {
						status.setText("Reading input file ...");
						ZipInputStream zis = new ZipInputStream(new FileInputStream(openSavePanel.getOpenFile()));
						// Any file with at least one zip entry is taken as a hybrid XML-zip
						// container, a file starting with Hybrid.FILE_HEADER as the binary hybrid
						// format of -noXML. Anything else is taken as plain asymmetric ciphertext.
						// The probe streams are closed before the file is opened again for
						// decryption, and also when the probe fails.
						boolean isZip;
						try {
							isZip = zis.getNextEntry() != null;
						} catch (Exception e) {
							zis.close();
							throw e;
						}
						if(isZip) {
							//ist zip-file
							status.setText("Decrypting hybrid file ...");
							zis.close();
							// The XML-zip path gets no key from the panel; only the binary and
							// plain asymmetric paths pass the private key.
							Hybrid.decryptXMLZIP(openSavePanel.getOpenFile(), openSavePanel.getSaveFile());
							status.setText("Hybrid file decrypted ...");
						}
						else {
							zis.close();
							DataInputStream dis = new DataInputStream(new FileInputStream(openSavePanel.getOpenFile()));
							// The length test keeps readInt from hitting end of file on inputs
							// shorter than four bytes; such files fall to plain asymmetric
							// decryption.
							boolean isBinaryHybrid = openSavePanel.getOpenFile().length() >= 4 && dis.readInt() == Hybrid.FILE_HEADER;
							dis.close();
							if (isBinaryHybrid) {
								status.setText("Decrypting hybrid file ...");
								Hybrid.decryptBinarySimple(((KeyStore.PrivateKeyEntry) decryptPanel.getKey()).getPrivateKey(),
										openSavePanel.getOpenFile(), openSavePanel.getSaveFile());
								status.setText("Hybrid file decrypted ...");
							} else {
								status.setText("Decrypting asymmetric file ...");
								Asymmetric.decrypt(openSavePanel.getOpenFile(),
										openSavePanel.getSaveFile(),
										((KeyStore.PrivateKeyEntry) decryptPanel.getKey())
												.getPrivateKey(),512);
								status.setText("Asymmetric file decrypted ...");
							}
						}
						// This is the same late cancellation check as in the symmetric branch,
						// applied after whichever private-key method ran.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException(
									"User canceled file decryption");
						}
					}
				} catch (Exception e) {
					// Any exception, including the cancellation, lands here: the partial or
					// complete output is deleted and the exception is passed on to the caller.
					status.setText("Decryption of '" + openSavePanel.getOpenFile().getName() + "' failed");
					openSavePanel.getSaveFile().delete();
					throw e;
				}
				// This is reached only when the try finished without exception; the success dialog
				// comes before the tab switch.
				status.setText("'" + openSavePanel.getOpenFile().getName() + "' successful decrypted");
				StdDialogs.inform(
						"Decryption","'" + openSavePanel.getOpenFile().getName() + "' successful decrypted");
				// Tab order is fixed: index 4 must be a VerifyMainPanel and index 0 a
				// KeyManagerMainPanel, or these casts fail. In XML mode the Verify tab opens the
				// signature file, the decrypted file's path plus ".xmlsig".
				if (decryptPanel.isVerifyAfterSelected()) {
					// goto Verify
					getTabPane().setSelectedIndex(4);
					((VerifyMainPanel) getTabPane().getComponentAt(4))
							.setFile(AbstractMainDialog.USEXML ? new File(openSavePanel
									.getSaveFile().getAbsolutePath() + ".xmlsig") : openSavePanel.getSaveFile());
				} else {
					// goto Overview
					getTabPane().setSelectedIndex(0);
					((KeyManagerMainPanel) getTabPane().getComponentAt(0)).showView();
				}
			}

			@Override
			public boolean isRunnable() throws Exception {
				// The Function is runnable only when the input exists, a key is chosen, and input
				// and output differ; File.equals compares path names, so two different spellings
				// of the same file still pass.
				if (openSavePanel.getOpenFile().exists()
						&& decryptPanel.getKey() != null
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
