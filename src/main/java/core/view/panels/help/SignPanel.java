/*
 * Collects the inputs for creating a signature: a certificate owner, a certificate entry of the
 * private-key-and-certificate type, a signature algorithm and whether to encrypt afterwards, plus
 * a button that calls run on the owning SignMainPanel. Selecting an owner passes that name to the
 * certificate combo box through setOwnerName. Components sit in a two-column GridBagLayout with
 * labels anchored east and controls anchored west. The run handler can read the results through
 * getKey, getSignAlgo and isEncryptAfterSelected.
 */
package core.view.panels.help;

import core.view.panels.main.SignMainPanel;
import core.view.util.AlgorithmComboBox;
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

public class SignPanel extends JPanel {
  private static final long serialVersionUID = 43170138755525434L;
  public static final int SYMMETRIC = 0;
  public static final int ASYMMETRIC = 1;
  public static final int HYBRID = 2;
  private SignMainPanel signDialog;
  private KeyOwnerComboBox keyOwnerBox;
  private KeyCertComboBox keyCertBox;
  private AlgorithmComboBox signAlgoBox;
  private JCheckBox encryptAfterBox;
  private JButton signButton;
  private JLabel keyOwnerLabel;
  private JLabel certificateLabel;
  private JLabel encryptAfterLabel;

  public SignPanel(SignMainPanel dialog) {
    signDialog = dialog;

    initPanelView();
    initPanelSettings();
  }

  private void initPanelView() {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    // One constraints object is reused for every component; addLayoutComponent copies it each
    // time, so the later changes affect only the components that follow.
    cons.insets = new Insets(2, 10, 2, 10);
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridx = 0;
    cons.gridy = 0;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;

    keyOwnerLabel = new JLabel("Certificate owner:", JLabel.RIGHT);
    gridbag.addLayoutComponent(keyOwnerLabel, cons);
    add(keyOwnerLabel);

    cons.gridx = 1;
    cons.gridy = 0;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    keyOwnerBox = new KeyOwnerComboBox();
    // The listener reads keyCertBox, which is assigned a few rows later. Item events from the
    // user's selection only arrive after construction, by which point the field is set.
    keyOwnerBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        keyCertBox.setOwnerName(keyOwnerBox.getSelectedOwner());
      }
    });

    gridbag.addLayoutComponent(keyOwnerBox, cons);
    add(keyOwnerBox);

    cons.gridx = 0;
    cons.gridy = 1;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;

    certificateLabel = new JLabel("Certificate with private key:", JLabel.RIGHT);
    gridbag.addLayoutComponent(certificateLabel, cons);
    add(certificateLabel);

    cons.gridx = 1;
    cons.gridy = 1;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    // Restricted to entries that pair a private key with a certificate, matching the label,
    // because a signature has to be created with a private key.
    keyCertBox = new KeyCertComboBox(KeyCertComboBox.PRIVATE_AND_CERTIFICATE_ENTRY_TYPE);
    gridbag.addLayoutComponent(keyCertBox, cons);
    add(keyCertBox);

    cons.gridx = 0;
    cons.gridy = 2;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;
    JLabel lab = new JLabel("Signature algorithm:", JLabel.RIGHT);
    gridbag.addLayoutComponent(lab, cons);
    add(lab);
    cons.gridx = 1;
    cons.gridy = 2;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;
    signAlgoBox = new AlgorithmComboBox(AlgorithmComboBox.SIGNATURE);
    gridbag.addLayoutComponent(signAlgoBox, cons);
    add(signAlgoBox);

    cons.gridx = 0;
    cons.gridy = 3;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;

    encryptAfterLabel = new JLabel("Encrypt file after signing?", JLabel.RIGHT);
    gridbag.addLayoutComponent(encryptAfterLabel, cons);
    add(encryptAfterLabel);

    cons.gridx = 1;
    cons.gridy = 3;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    // Starts unselected, so isEncryptAfterSelected returns false unless the user ticks it.
    encryptAfterBox = new JCheckBox();
    gridbag.addLayoutComponent(encryptAfterBox, cons);
    add(encryptAfterBox);

    // Row 4, column 1 puts the button under the controls with nothing in the label column.
    cons.gridx = 1;
    cons.gridy = 4;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    signButton = new JButton("Create signature");
    signButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // run is called only when the button is enabled at the moment of the event.
        if (((JButton)e.getSource()).isEnabled())
          signDialog.run();
      }
    });

    gridbag.addLayoutComponent(signButton, cons);
    add(signButton);
    setLayout(gridbag);

  }

  private void initPanelSettings() {
    setOpaque(true);
    // Disables only the panel itself; JComponent.setEnabled does not disable the child controls.
    setEnabled(false);
  }

  /**
   * Forwards the entry chosen in the certificate box. Any exception thrown by that box reaches the
   * caller as a checked Exception.
   */
  public KeyStore.Entry getKey() throws Exception {
    return keyCertBox.getSelectedKey();
  }

  public boolean isEncryptAfterSelected() {
    return encryptAfterBox.isSelected();
  }

  /**
   * Returns the algorithm name currently selected in the signature combo box.
   */
  public String getSignAlgo() {
    return signAlgoBox.getSelectedAlgorithmName();
  }
}
