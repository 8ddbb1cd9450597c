/*
 * Hash tab: a HashPanel supplies the file and the algorithm name, and the Function from
 * getFunction digests the file. It shows one formatting of the bytes in the panel and puts another
 * on the system clipboard.
 */
package core.view.panels.main;

import core.crypto.Digest;
import core.util.Function;
import core.util.StringTools;
import core.view.panels.help.HashPanel;
import core.view.util.StatusBar;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.HashMap;

public class HashMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = -2566797259442976488L;

	/**
	 * Maps algorithm names to digest sizes in bytes, for example SHA256 to 32; it is filled in the
	 * constructor.
	 */
	private HashMap<String, Integer> standardDigestLength = new HashMap<String, Integer>();

	private HashPanel hashPanel;

	/**
	 * The map is filled after super returns, so initDialogView cannot see these entries.
	 */
	public HashMainPanel(StatusBar status) {
		super(status);
		standardDigestLength.put("MD4", 16);
		standardDigestLength.put("MD5", 16);
		standardDigestLength.put("RIPEMD128", 16);
		standardDigestLength.put("RIPEMD160", 20);
		standardDigestLength.put("SHA", 20);
		standardDigestLength.put("SHA256", 32);
		standardDigestLength.put("SHA384", 48);
		standardDigestLength.put("SHA512", 64);
	}

	@Override
	protected void initDialogView() {
		hashPanel = new HashPanel(this);
		hashPanel.setEnabled(true);
		add(hashPanel);
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "hashvalue computation";
	}

	@Override
	protected Function getFunction() {
		return new Function() {
			@Override
			public void run() throws Exception {
				status.setText("Computing message digest...");
				try {
					// Empty files are rejected; the exception is thrown inside the try, so it also
					// clears the panel text before being passed on.
					if (hashPanel.getFile().length() > 0) {
						byte[] digest = Digest.getDigest(
								hashPanel.getFile(),
								MessageDigest.getInstance(hashPanel
										.getAlgorithm()));
						// The box format is for display, and the dotted format is for the
						// clipboard copy.
						String hashSimple = StringTools
								.getFormatedStringOfBytes(digest, "box");

						String hashClipboard = StringTools
								.getFormatedStringOfBytes(digest, "dotted");
						hashPanel.setText(hashSimple);
						StringSelection stringSelection = new StringSelection(
								hashClipboard);
						Clipboard clipboard = Toolkit.getDefaultToolkit()
								.getSystemClipboard();
						clipboard.setContents(stringSelection, stringSelection);
						status.setText("Mesage digest succesful computed and copied to system-clipboard");
					} else {
						throw new IllegalArgumentException("Filelength is zero!");
					}
				} catch (Exception e) {
					hashPanel.setText("");
					status.setText("Message digest computation failed");
					throw e;
				}
			}

			@Override
			public boolean isRunnable() throws NoSuchAlgorithmException,
					UnrecoverableEntryException, KeyStoreException {
				// isRunnable does not check the file length, so an empty existing file passes here
				// and fails only in run.
				if (hashPanel.getFile().exists()
						&& hashPanel.getAlgorithm() != null) {
					return true;
				} else {
					return false;
				}
			}
		};
	}
}
