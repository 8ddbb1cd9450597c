/*
 * Presents a choice of what to benchmark, a key size selection and a Run button, all inside an
 * inner bordered panel laid out with GridBagLayout. Changing the combo box selection enables the
 * key size label and radio buttons for the key-based tests named in the item listener, and
 * disables them for any other choice. The constructor builds the view first and then applies the
 * initial settings, which start with the key size controls disabled. Run calls the owning
 * PerformanceMainPanel, which can read the choices through getSelectedPerf and getKeySize.
 */
package core.view.panels.help;

import core.view.panels.main.PerformanceMainPanel;
import core.view.util.PerformanceComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class PerformancePanel extends JPanel {
  private static final long serialVersionUID = 16845988231676912L;
  private PerformanceMainPanel performanceDialog;
  private PerformanceComboBox perBox;
  private JButton runButton;
  private JLabel performanceBoxLabel;
  private JLabel keyLabel;
  private ButtonGroup keySizeButtons;
  private JRadioButton minKeySizeButton;
  private JRadioButton defaultKeySizeButton;
  private JRadioButton maxKeySizeButton;

  public PerformancePanel(PerformanceMainPanel dialog) {
    performanceDialog = dialog;

    // initPanelView must run first because initPanelSettings uses the label and buttons it
    // creates.
    initPanelView();
    initPanelSettings();
  }

  private void initPanelView() {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();
    // Components go into this inner panel rather than into the outer one, so the border wraps only
    // the form, and the outer panel's default FlowLayout centers it.
    JPanel content = new JPanel();

    cons.insets = new Insets(2, 10, 2, 10);
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridx = 0;
    cons.gridy = 0;

    performanceBoxLabel = new JLabel("Test Performance in:", JLabel.RIGHT);
    gridbag.addLayoutComponent(performanceBoxLabel, cons);
    content.add(performanceBoxLabel);

    cons.gridx = 1;
    cons.gridy = 0;

    perBox = new PerformanceComboBox();
    // key size choice only applies to tests that use keys
    perBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        // Matching is by exact string, so any entry other than these six names leaves the key
        // controls disabled. A JComboBox sends an item event for both the deselected and the
        // selected item, and each time the result follows the current selection, so the repeat
        // does no harm.
        if(perBox.getSelectedPerf().equals("Encryption") || perBox.getSelectedPerf().equals("Decryption") ||
                perBox.getSelectedPerf().equals("Symmetric") ||  perBox.getSelectedPerf().equals("Asymmetric") ||
                perBox.getSelectedPerf().equals("Signing") || perBox.getSelectedPerf().equals("Verifying")) {
          keyLabel.setEnabled(true);
          minKeySizeButton.setEnabled(true);
          defaultKeySizeButton.setEnabled(true);
          maxKeySizeButton.setEnabled(true);
        } else {
          keyLabel.setEnabled(false);
          minKeySizeButton.setEnabled(false);
          defaultKeySizeButton.setEnabled(false);
          maxKeySizeButton.setEnabled(false);
        }
      }
    });

    gridbag.addLayoutComponent(perBox, cons);
    content.add(perBox);

    cons.gridx = 0;
    cons.gridy = 1;

    keyLabel = new JLabel("Key size:", JLabel.RIGHT);
    gridbag.addLayoutComponent(keyLabel, cons);
    content.add(keyLabel);

    // The group makes the three radio buttons mutually exclusive, so getKeySize sees at most one
    // of them selected.
    keySizeButtons = new ButtonGroup();

    cons.gridx = 1;
    cons.gridy = 1;

    minKeySizeButton = new JRadioButton("minimal key size");
    keySizeButtons.add(minKeySizeButton);
    gridbag.addLayoutComponent(minKeySizeButton, cons);
    content.add(minKeySizeButton);

    cons.gridx = 1;
    cons.gridy = 2;

    defaultKeySizeButton = new JRadioButton("default key size");
    keySizeButtons.add(defaultKeySizeButton);
    gridbag.addLayoutComponent(defaultKeySizeButton, cons);
    content.add(defaultKeySizeButton);

    cons.gridx = 1;
    cons.gridy = 3;

    maxKeySizeButton = new JRadioButton("maximal key size");
    keySizeButtons.add(maxKeySizeButton);
    gridbag.addLayoutComponent(maxKeySizeButton, cons);
    content.add(maxKeySizeButton);

    // Default size is preselected, so getKeySize returns 0 unless the user picks another size.
    defaultKeySizeButton.setSelected(true);

    cons.gridx = 1;
    cons.gridy = 4;
    runButton = new JButton("Run");
    runButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (((JButton)e.getSource()).isEnabled())
          performanceDialog.run();
      }
    });

    gridbag.addLayoutComponent(runButton, cons);
    content.add(runButton);

    content.setLayout(gridbag);
    content.setBorder(new EtchedBorder());
    this.add(content);
  }

  private void initPanelSettings() {
    keyLabel.setEnabled(false);
    minKeySizeButton.setEnabled(false);
    defaultKeySizeButton.setEnabled(false);
    maxKeySizeButton.setEnabled(false);

    setOpaque(true);
    // Disables only the outer panel; setEnabled on a JComponent does not propagate to its
    // children.
    setEnabled(false);
  }

  /**
   * Returns the combo box's current entry string, the same value the item listener compares
   * against the test names.
   */
  public String getSelectedPerf() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
    return perBox.getSelectedPerf();
  }

  // -1 = minimal, 0 = default, 1 = maximal key size
  public int getKeySize() {
    // If neither the minimal nor the maximal button is selected, the method falls through to 0.
    // For example, with the default button selected both checks fail and the result is 0.
    if (minKeySizeButton.isSelected())
      return -1;
    if (maxKeySizeButton.isSelected())
      return 1;
    return 0;
  }
}
