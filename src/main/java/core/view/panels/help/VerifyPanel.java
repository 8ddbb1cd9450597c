/*
 * Builds the verification form in one of two shapes, chosen by AbstractMainDialog.USEXML. One
 * shape is three explanatory labels; the other is an owner combo box and a certificate combo box,
 * where choosing an owner passes the name to the certificate box. Both shapes then add a
 * decrypt-after checkbox and a button that calls run on the owning VerifyMainPanel. Rows are
 * advanced with cons.gridy++, so the trailing rows land beneath whichever branch ran.
 */
package core.view.panels.help;

import core.view.AbstractMainDialog;
import core.view.panels.main.VerifyMainPanel;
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

public class VerifyPanel extends JPanel {
	private static final String VERIFY_FILE = "Verify signature";
	private static final long serialVersionUID = 43170138755525434L;
	public static final int SYMMETRIC = 0;
	public static final int ASYMMETRIC = 1;
	public static final int HYBRID = 2;
	private VerifyMainPanel verifyDialog;
	private KeyOwnerComboBox ownerBox;
	private KeyCertComboBox keyBox;
	private JButton verifyButton;
	private JLabel ownerBoxLabel;
	private JLabel keyBoxLabel;
	private JLabel decryptAfter;
	private JLabel[] xmlSigLabel;
	private JCheckBox decryptAfterBox;

	public VerifyPanel(VerifyMainPanel dialog) {
		this.verifyDialog = dialog;
		initPanelView();
		initPanelSettings();
	}

	private void initPanelView() {
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;
		// The flag is read once at construction; changing USEXML later does not rebuild an
		// existing panel.
		if (AbstractMainDialog.USEXML) {
			cons.gridx = 0;
			cons.gridy = 0;
			xmlSigLabel = new JLabel[3];
			xmlSigLabel[0] = new JLabel("The recipient is stored inside the XML-Signature and will be", JLabel.CENTER);
			xmlSigLabel[1] = new JLabel("read from your KeyStore.\nVerification will fail if you don't have the", JLabel.CENTER);
			xmlSigLabel[2] = new JLabel("appropriate Key Pair or if the file or signature was tampered.", JLabel.CENTER);
			gridbag.addLayoutComponent(xmlSigLabel[0], cons);
			// Each increment puts the next line of text on its own row, leaving gridy at 2 after
			// the third label.
			cons.gridy++;
			gridbag.addLayoutComponent(xmlSigLabel[1], cons);
			cons.gridy++;
			gridbag.addLayoutComponent(xmlSigLabel[2], cons);
			add(xmlSigLabel[0]);
			add(xmlSigLabel[1]);
			add(xmlSigLabel[2]);
		} else {

			cons.gridx = 0;
			cons.gridy = 0;
			ownerBoxLabel = new JLabel("Certificate owner:", JLabel.RIGHT);
			gridbag.addLayoutComponent(ownerBoxLabel, cons);
			add(ownerBoxLabel);
			cons.gridx = 1;
			cons.gridy = 0;
			ownerBox = new KeyOwnerComboBox();
			ownerBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					// Passes the chosen owner name to the certificate box. keyBox is assigned
					// below, but by the time the user changes the owner the field is set.
					keyBox.setOwnerName(ownerBox.getSelectedOwner());
				}
			});
			gridbag.addLayoutComponent(ownerBox, cons);
			add(ownerBox);
			cons.gridx = 0;
			cons.gridy = 1;
			keyBoxLabel = new JLabel("Certificate:", JLabel.RIGHT);
			gridbag.addLayoutComponent(keyBoxLabel, cons);
			add(keyBoxLabel);
			cons.gridx = 1;
			cons.gridy = 1;
			keyBox = new KeyCertComboBox(6);
			gridbag.addLayoutComponent(keyBox, cons);
			add(keyBox);
		}

		// In the XML branch gridy is 2, so the checkbox row becomes 3 and the button row 4. In the
		// other branch gridy is 1, so they become 2 and 3.
		cons.gridx = 0;
		cons.gridy++;

		decryptAfter = new JLabel("Decrypt file after verification?", JLabel.RIGHT);
		gridbag.addLayoutComponent(decryptAfter, cons);
		add(decryptAfter);

		cons.gridx = 1;

		decryptAfterBox = new JCheckBox();
		// Starts explicitly unchecked, so isDecryptAfterSelected returns false until the user
		// ticks it.
		decryptAfterBox.setSelected(false);
		gridbag.addLayoutComponent(decryptAfterBox, cons);
		add(decryptAfterBox);

		cons.gridx = 1;
		cons.gridy++;

		verifyButton = new JButton(VERIFY_FILE);
		verifyButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// run is invoked only if the button is enabled when the event is handled.
				if (((JButton) e.getSource()).isEnabled())
					verifyDialog.run();
			}
		});
		gridbag.addLayoutComponent(verifyButton, cons);
		add(verifyButton);

		setLayout(gridbag);

	}

	private void initPanelSettings() {

		setOpaque(true);
		// Disables only this panel; the child controls keep their own enabled state.
		setEnabled(false);
	}

	/**
	 * Has a combo box to read only when USEXML was false at construction, since keyBox is assigned
	 * only in that branch.
	 */
	public KeyStore.Entry getKey() throws Exception {
		return keyBox.getSelectedKey();
	}

	public boolean isDecryptAfterSelected() {
		return decryptAfterBox.isSelected();
	}

}
