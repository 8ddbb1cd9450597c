/*
 * Lays out the decryption options in a two-column grid: a key owner chooser, a key/certificate
 * chooser filtered by that owner, a verify-after checkbox and a button that starts decryption.
 * Selecting an owner pushes it into the key/certificate box. Pressing the button calls run on the
 * owning DecryptMainPanel, which can read the choices back through isVerifyAfterSelected and
 * getKey.
 */
package core.view.panels.help;

import core.view.panels.main.DecryptMainPanel;
import core.view.util.KeyCertComboBox;
import core.view.util.KeyOwnerComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DecryptPanel extends JPanel {

	private static final long serialVersionUID = -124284509481768830L;

	private static final String DECRYPT_FILE = "Decrypt file";

	private DecryptMainPanel decryptDialog;

	private KeyOwnerComboBox keyOwnerBox;

	private KeyCertComboBox keyCertBox;

	private JCheckBox verifyAfterBox;

	private JButton decryptButton;

	private JLabel keyOwnerLabel;

	private JLabel keyCertLabel;

	private JLabel verifyAfterLabel;

	/**
	 * Creates a new DecryptPanel with the given decryptDialog and other
	 * properties.
	 * 
	 * @param decryptDialog
	 *            the main dialog of the panel
	 */
	public DecryptPanel(DecryptMainPanel decryptDialog) {
		this.decryptDialog = decryptDialog;
		initPanelView();
		initPanelSettings();
	}

	/**
	 * Initialize the view of the panel.
	 */
	private void initPanelView() {

		// Each component is registered with gridbag through addLayoutComponent and then added to
		// the panel, and setLayout is applied only at the end. GridBagLayout clones the
		// constraints when they are registered, which is why the single cons object can be changed
		// and reused for every cell.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

		// Key owner label
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		keyOwnerLabel = new JLabel("Decrypt from:", JLabel.RIGHT);
		gridbag.addLayoutComponent(keyOwnerLabel, cons);
		this.add(keyOwnerLabel);

		// Key owner chooser
		cons.gridx = 1;
		cons.gridy = 0;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		keyOwnerBox = new KeyOwnerComboBox();
		// Remembers the last item it handled, so the key/certificate box is refreshed once per
		// real change. For example, when owner A changes to B, the deselect event for A matches
		// oldOwner and is skipped, while the select event for B differs and triggers the refresh.
		// keyCertBox is created further down, so no item event may fire before then.
		keyOwnerBox.addItemListener(new ItemListener() {
			Object oldOwner = null;

			public void itemStateChanged(ItemEvent event) {
				if (oldOwner == null || !oldOwner.equals(event.getItem())) {
					oldOwner = event.getItem();
					keyCertBox.setOwnerName(keyOwnerBox.getSelectedOwner());
				}
			}
		});
		gridbag.addLayoutComponent(keyOwnerBox, cons);
		this.add(keyOwnerBox);

		// Key/certificate label
		cons.gridx = 0;
		cons.gridy = 1;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		keyCertLabel = new JLabel("Key/Certificate:", JLabel.RIGHT);
		gridbag.addLayoutComponent(keyCertLabel, cons);
		this.add(keyCertLabel);

		// Key/certificate chooser
		cons.gridx = 1;
		cons.gridy = 1;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		keyCertBox = new KeyCertComboBox(5);
		gridbag.addLayoutComponent(keyCertBox, cons);
		this.add(keyCertBox);

		// Verify file after decryption?
		cons.gridx = 0;
		// The rows used are 0, 1, 3 and 4; row 2 holds no component, so the layout gives it no
		// height.
		cons.gridy = 3;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		verifyAfterLabel = new JLabel("Verify file after decryption?",
				JLabel.RIGHT);
		gridbag.addLayoutComponent(verifyAfterLabel, cons);
		this.add(verifyAfterLabel);

		// Verify file after decryption?
		cons.gridx = 1;
		cons.gridy = 3;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		verifyAfterBox = new JCheckBox();
		verifyAfterBox.setSelected(false);
		gridbag.addLayoutComponent(verifyAfterBox, cons);
		this.add(verifyAfterBox);

		// Decrypt file button
		cons.gridx = 0;
		cons.gridy = 4;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		cons.gridx = 1;
		cons.gridy = 4;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		decryptButton = new JButton(DECRYPT_FILE);
		// Clicking hands control to the owning panel's run; this panel performs no decryption
		// itself.
		decryptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				decryptDialog.run();
			}
		});
		gridbag.addLayoutComponent(decryptButton, cons);
		this.add(decryptButton);

		// Initialize layout manager
		this.setLayout(gridbag);

	}

	/**
	 * Initialize the settings of the panel.
	 */
	private void initPanelSettings() {
		this.setOpaque(true);
		// This disables only the panel's own flag; JComponent.setEnabled does not pass down to the
		// children, so the choosers and the button keep their own enabled state.
		this.setEnabled(false);
	}

	/**
	 * Returns true if the verify after decryption checkbox is checked
	 * otherwise false.
	 * 
	 * @return true if verify after decryption is checked
	 */
	public boolean isVerifyAfterSelected() {
		return verifyAfterBox.isSelected();
	}

	/**
	 * Delegates to the key/certificate chooser; any exception raised while reading the selected
	 * entry reaches the caller unchanged.
	 */
	public KeyStore.Entry getKey() throws Exception {
		return keyCertBox.getSelectedKey();
	}

}
