/*
 * Collects encryption settings in a two-column grid: the recipient owner, a key or certificate of
 * that owner, whether to encrypt hybrid with a chosen symmetric algorithm and strength, and
 * whether to sign afterwards. A button calls run on the owning EncryptMainPanel. Item listeners
 * chain the choosers together: the owner filters the key/certificate box, the type of the selected
 * entry decides whether the hybrid options are available, the hybrid checkbox enables the
 * algorithm and strength controls, and the chosen algorithm sets the strengths offered. The
 * getters at the end expose these choices to the caller.
 */
package core.view.panels.help;

import core.util.ExceptionHandler;
import core.view.panels.main.EncryptMainPanel;
import core.view.util.AlgorithmComboBox;
import core.view.util.KeyCertComboBox;
import core.view.util.KeyOwnerComboBox;
import core.view.util.KeyStrengthComboBox;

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

public class EncryptPanel extends JPanel {

	private static final long serialVersionUID = 43170138755525434L;

	public static final int SYMMETRIC = 0;

	public static final int ASYMMETRIC = 1;

	public static final int HYBRID = 2;

	private EncryptMainPanel encryptDialog;

	private KeyOwnerComboBox keyOwnerBox;

	private KeyCertComboBox keyCertBox;

	private JCheckBox signAfterBox;

	private JCheckBox hybridBox;

	private JLabel hybridAlgoLabel;

	private AlgorithmComboBox hybridAlgoBox;

	private JLabel hybridStrengthLabel;

	private KeyStrengthComboBox hybridStrengthBox;

	private JButton encryptButton;

	private JLabel keyOwnerLabel;

	private JLabel keyCertLabel;

	private JLabel hybridLabel;

	private JLabel signAfterLabel;


	/**
	 * Creates a new EncryptPanel with the given encryptDialog and other
	 * properties.
	 * 
	 * @param encryptDialog
	 *            the main dialog of the panel
	 */
	public EncryptPanel(EncryptMainPanel encryptDialog) {
		this.encryptDialog = encryptDialog;
		initPanelView();
		initPanelSettings();
	}

	/**
	 * Initialize the view of the panel.
	 */
	private void initPanelView() {

		// GridBagLayout clones the constraints when each component is registered, so cons is
		// reused for every cell; setLayout is applied only after all components are added.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

		// Key owner label
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		keyOwnerLabel = new JLabel("Encrypt for:", JLabel.RIGHT);
		gridbag.addLayoutComponent(keyOwnerLabel, cons);
		this.add(keyOwnerLabel);

		// Key owner chooser
		cons.gridx = 1;
		cons.gridy = 0;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		keyOwnerBox = new KeyOwnerComboBox();
		// Tracks the last item it handled, so an owner change refreshes the key/certificate box
		// only once; the deselect event, whose item equals the remembered owner, is skipped.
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

		// Key/certificate chooser
		cons.gridx = 0;
		cons.gridy = 1;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		keyCertLabel = new JLabel("Key/Certificate:", JLabel.RIGHT);
		gridbag.addLayoutComponent(keyCertLabel, cons);
		this.add(keyCertLabel);
		cons.gridx = 1;
		cons.gridy = 1;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		keyCertBox = new KeyCertComboBox();
		// Hybrid is offered only when the selected entry is a private key or a trusted
		// certificate. For any other entry, such as a secret key, every hybrid control is disabled
		// and the checkbox is cleared. Setting the checkbox also fires its own listener, which
		// puts the algorithm and strength controls into the same state. Exceptions go to
		// ExceptionHandler instead of propagating out of the listener. The hybrid fields are
		// assigned further down, so they must exist before any key/certificate event arrives.
		keyCertBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					boolean hybridPossible = keyCertBox.getSelectedKey() instanceof KeyStore.PrivateKeyEntry
							|| keyCertBox.getSelectedKey() instanceof KeyStore.TrustedCertificateEntry;
					hybridBox.setEnabled(hybridPossible);
					hybridBox.setSelected(hybridPossible);
					hybridAlgoBox.setEnabled(hybridPossible);
					hybridStrengthBox.setEnabled(hybridPossible);
					hybridAlgoLabel.setEnabled(hybridPossible);
					hybridLabel.setEnabled(hybridPossible);
					hybridStrengthLabel.setEnabled(hybridPossible);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		});
		gridbag.addLayoutComponent(keyCertBox, cons);
		this.add(keyCertBox);

		// Encrypt hybrid
		cons.gridx = 0;
		cons.gridy = 2;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		hybridLabel = new JLabel("Encrypt hybrid (faster)?", JLabel.RIGHT);
		gridbag.addLayoutComponent(hybridLabel, cons);
		this.add(hybridLabel);
		cons.gridx = 1;
		cons.gridy = 2;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		hybridBox = new JCheckBox();
		// Starts checked but disabled, so hybrid encryption stays unavailable until the
		// key/certificate listener sees a suitable entry.
		hybridBox.setSelected(true);
		hybridBox.setEnabled(false);
		// Enables or disables the algorithm and strength controls and their labels to match the
		// checkbox; hybridLabel stays as it is because it belongs to the checkbox itself.
		hybridBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				boolean hybridSelected = hybridBox.isSelected();
				hybridAlgoLabel.setEnabled(hybridSelected);
				hybridAlgoBox.setEnabled(hybridSelected);
				hybridStrengthLabel.setEnabled(hybridSelected);
				hybridStrengthBox.setEnabled(hybridSelected);
			}
		});
		gridbag.addLayoutComponent(hybridBox, cons);
		this.add(hybridBox);

		// Choose hybrid algorithm for accelerated encryption
		cons.gridx = 0;
		cons.gridy = 3;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		hybridAlgoLabel = new JLabel("Sym. hybrid algorithm", JLabel.RIGHT);
		gridbag.addLayoutComponent(hybridAlgoLabel, cons);
		this.add(hybridAlgoLabel);
		cons.gridx = 1;
		cons.gridy = 3;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		hybridAlgoBox = new AlgorithmComboBox();
		// The type is set before the listener below is added, so any selection change it may cause
		// does not reach that listener while hybridStrengthBox is still null.
		hybridAlgoBox.setType(AlgorithmComboBox.KEYGEN);
		hybridAlgoBox.setEnabled(false);
		// Passes each newly selected algorithm to the strength box so that the offered strengths
		// follow the algorithm; repeated events for the same item are skipped by comparing them
		// with oldItem.
		hybridAlgoBox.addItemListener(new ItemListener() {
			private Object oldItem = null;

			public void itemStateChanged(ItemEvent ie) {
				if (oldItem == null || !oldItem.equals(ie.getItem())) {
					oldItem = ie.getItem();
					hybridStrengthBox.setAlgorithmName(hybridAlgoBox
							.getSelectedAlgorithmName());
				}
			}
		});
		gridbag.addLayoutComponent(hybridAlgoBox, cons);
		this.add(hybridAlgoBox);

		// Choose hybrid key strength
		cons.gridx = 0;
		cons.gridy = 4;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		hybridStrengthLabel = new JLabel("Strenght:", JLabel.RIGHT);
		gridbag.addLayoutComponent(hybridStrengthLabel, cons);
		this.add(hybridStrengthLabel);
		cons.gridx = 1;
		cons.gridy = 4;
		cons.anchor = GridBagConstraints.WEST;
		// Must be created after hybridAlgoBox, because getHybridAlgorithm reads that box's current
		// selection to seed the strengths.
		hybridStrengthBox = new KeyStrengthComboBox(getHybridAlgorithm());
		hybridStrengthBox.setEnabled(false);
		// Editable, so a strength can be typed in as well as picked from the list.
		hybridStrengthBox.setEditable(true);
		gridbag.addLayoutComponent(hybridStrengthBox, cons);
		this.add(hybridStrengthBox);

		// Sign file after encryption?
		cons.gridx = 0;
		cons.gridy = 5;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.EAST;
		signAfterLabel = new JLabel("Sign file after encryption?",
				JLabel.RIGHT);
		gridbag.addLayoutComponent(signAfterLabel, cons);
		this.add(signAfterLabel);
		cons.gridx = 1;
		cons.gridy = 5;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		signAfterBox = new JCheckBox();
		gridbag.addLayoutComponent(signAfterBox, cons);
		this.add(signAfterBox);

		// Encrypt file button
		cons.gridx = 1;
		cons.gridy = 6;
		cons.weightx = 0.0;
		cons.anchor = GridBagConstraints.WEST;
		encryptButton = new JButton("Encrypt file");
		encryptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				encryptDialog.run();
			}
		});
		gridbag.addLayoutComponent(encryptButton, cons);
		this.add(encryptButton);

		// Initialize layout manager
		this.setLayout(gridbag);

	}

	/**
	 * Initialize the settings of the panel.
	 */
	private void initPanelSettings() {
		this.setOpaque(true);
		// Disables only the panel's own flag; the children keep their own enabled state.
		this.setEnabled(false);
	}

	/**
	 * Reads the owner chooser, not the key/certificate chooser that getKey uses, and returns null
	 * whenever the selected owner item is not a KeyStore.Entry.
	 */
	public KeyStore.Entry getSelectedKey() {
		if (keyOwnerBox.getSelectedItem() instanceof KeyStore.Entry) {
			return (KeyStore.Entry) keyOwnerBox.getSelectedItem();
		} else {
			return null;
		}
	}

	public boolean isSignAfterSelected() {
		return signAfterBox.isSelected();
	}

	/**
	 * Delegates to the key/certificate chooser; exceptions from it reach the caller.
	 */
	public KeyStore.Entry getKey() throws Exception {
		return keyCertBox.getSelectedKey();
	}

	public boolean isHybridSelected() {
		return hybridBox.isSelected();
	}

	/**
	 * This method and getHybridAlgorithm both return the algorithm name selected in the hybrid
	 * algorithm box.
	 */
	public String getHybridAlgo() {
		return hybridAlgoBox.getSelectedAlgorithmName();
	}

	public String getHybridAlgorithm() {
		return hybridAlgoBox.getSelectedAlgorithmName();
	}

	/**
	 * Returns the strength from the hybrid strength box, whether or not the hybrid checkbox is
	 * checked.
	 */
	public int getSymStrength() {
		return hybridStrengthBox.getSelectedStrenght();
	}

}
