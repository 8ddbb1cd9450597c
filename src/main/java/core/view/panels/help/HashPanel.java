/*
 * Builds a bordered form with a file chooser, a digest algorithm selector, a read-only area for
 * the result and a button, laid out in two GridBagLayout columns. Pressing the button calls run on
 * the HashMainPanel given at construction. getFile, getAlgorithm, setText and getText expose the
 * form's state to that caller, so the computed value is written back through setText.
 */
package core.view.panels.help;

import core.view.panels.main.HashMainPanel;
import core.view.util.AlgorithmComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

public class HashPanel extends JPanel {
  private static final long serialVersionUID = 9151974127405253696L;
  /**
   * Owner that receives the run request when the compute button is pressed; kept in a field so the
   * anonymous listener can reach it.
   */
  private HashMainPanel hashDialog;
  private AlgorithmComboBox algoBox;
  private JButton runButton;
  private JLabel fileLabel;
  private JLabel algoBoxLabel, hashLabel;
  private FilePanel file;
  private JTextArea text;

  public HashPanel(HashMainPanel hash) {
    this.hashDialog = hash;
    initPanelView();
  }

  /**
   * One constraints object is changed and reused for every component, which works because
   * addLayoutComponent stores a copy of the constraints for each component.
   */
  private void initPanelView() {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    // Insets are 10 pixels left and right and 2 above and below. Labels in column 0 anchor east
    // and controls in column 1 anchor west, so each label sits against its control.
    cons.insets = new Insets(2, 10, 2, 10);
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridx = 0;
    cons.gridy = 0;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;

    fileLabel = new JLabel("File", JLabel.RIGHT);
    gridbag.addLayoutComponent(fileLabel, cons);
    add(fileLabel);

    cons.gridx = 1;
    cons.gridy = 0;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    file = new FilePanel(FilePanel.OPEN);
    gridbag.addLayoutComponent(file, cons);
    add(file);

    cons.gridx = 0;
    cons.gridy = 1;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;
    algoBoxLabel = new JLabel("Algorithm:", JLabel.RIGHT);
    gridbag.addLayoutComponent(algoBoxLabel, cons);
    add(algoBoxLabel);

    cons.gridx = 1;
    cons.gridy = 1;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    algoBox = new AlgorithmComboBox(AlgorithmComboBox.DIGEST);
    gridbag.addLayoutComponent(algoBox, cons);
    add(algoBox);

    cons.gridx = 0;
    cons.gridy = 2;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.EAST;
    hashLabel = new JLabel("Hashvalue:", JLabel.RIGHT);
    gridbag.addLayoutComponent(hashLabel, cons);
    add(hashLabel);

    cons.gridx = 1;
    cons.gridy = 2;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    // Five rows by thirty columns with wrapping, so a long result breaks across lines. It stays
    // enabled but not editable, so the text can be selected but not typed over.
    text = new JTextArea(5, 30);
    text.setLineWrap(true);
    text.setEnabled(true);
    text.setEditable(false);
    gridbag.addLayoutComponent(text, cons);
    add(text);

    // Row 3 uses only column 1, which puts the button beneath the result area with no label beside
    // it.
    cons.gridx = 1;
    cons.gridy = 3;
    cons.weightx = 0;
    cons.anchor = GridBagConstraints.WEST;

    runButton = new JButton("Compute hashvalue");
    runButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // run is called only when the button that fired the event is enabled at that moment.
        if (((JButton)e.getSource()).isEnabled())
          hashDialog.run();
      }
    });

    gridbag.addLayoutComponent(runButton, cons);
    add(runButton);
    // The layout is installed after the components are added. Their constraints are already held
    // by the gridbag object, so none are lost.
    setLayout(gridbag);
    setBorder(new EtchedBorder());
  }

  /**
   * Returns the name selected in the digest combo box; the body only forwards that value.
   */
  public String getAlgorithm() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
    return algoBox.getSelectedAlgorithmName();
  }

  public File getFile() {
    return file.getFile();
  }

  public void setText(String text) {
    this.text.setText(text);
  }

  public String getText() {
    return this.text.getText();
  }
}
