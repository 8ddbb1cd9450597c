/*
 * Shows a fixed-size, non-resizable information window owned by the main dialog. The window has a
 * logo across the top row, and below it a key image on the left with a description panel filling
 * the rest. The constructor takes the title from the owner's CA flag, builds the content pane
 * through lazily created getters and centres the window on the screen. The caller then makes it
 * visible.
 */
package core.view;

import core.view.panels.help.AboutDescriptionPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  private JPanel           jContentPane           = null;

  private JLabel           flexiCryptLogo         = null;

  private JLabel           keyLogo                = null;

  private AboutDescriptionPanel aboutDescriptionPanel = null;

  /**
   * The owner must be non-null, because its isCA() result is read before anything else, and a CA
   * owner gets the CA title. The dialog is not shown here; the caller calls setVisible, as the
   * admin About menu item does.
   */
  public AboutDialog(AbstractMainDialog owner) {
    super(owner);
    setTitle((owner.isCA()) ? "About FlexiCrypt CA" : "About FlexiCrypt");
    initialize();
    // Passing null centres the dialog on the screen rather than over the owner.
    setLocationRelativeTo(null);
  }

  /**
   * This method initializes this
   *
   * @return void
   */
  private void initialize() {
    this.setSize(572, 407);
    this.setResizable(false);
    this.setContentPane(getJContentPane());
  }

  /**
   * This method initializes jContentPane
   *
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Built only once; later calls return the same panel. Row 0 holds the logo across both
    // columns. In row 1 the key image has weightx 0, so it keeps its 159 by 157 preferred width,
    // while the description has weight 1 both ways and takes all spare space.
    if (jContentPane == null) {
      final GridBagConstraints descriptionConstraints = new GridBagConstraints();
      descriptionConstraints.gridx = 1;
      descriptionConstraints.weightx = 1.0D;
      descriptionConstraints.weighty = 1.0D;
      descriptionConstraints.fill = GridBagConstraints.BOTH;
      descriptionConstraints.gridy = 1;
      final GridBagConstraints keyLogoConstraints = new GridBagConstraints();
      keyLogoConstraints.gridx = 0;
      keyLogoConstraints.fill = GridBagConstraints.BOTH;
      keyLogoConstraints.weighty = 1.0D;
      keyLogoConstraints.weightx = 0.0D;
      keyLogoConstraints.gridy = 1;
      keyLogo = new JLabel();
      keyLogo.setText("");
      keyLogo.setBackground(Color.white);
      keyLogo.setForeground(Color.black);
      keyLogo.setEnabled(true);
      keyLogo.setPreferredSize(new Dimension(159, 157));
      // getResource returns null if the image is not on the class path, so both images must be
      // packaged under /resources.
      keyLogo.setIcon(new ImageIcon(getClass()
          .getResource("/resources/dom-schluessel.gif")));
      final GridBagConstraints logoConstraints = new GridBagConstraints();
      logoConstraints.gridx = 0;
      logoConstraints.gridwidth = 2;
      logoConstraints.fill = GridBagConstraints.HORIZONTAL;
      logoConstraints.gridy = 0;
      flexiCryptLogo = new JLabel();
      flexiCryptLogo.setText("");
      flexiCryptLogo.setIcon(new ImageIcon(getClass().getResource(
          "/resources/flexicrypt_logo.jpg")));
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      jContentPane.add(flexiCryptLogo, logoConstraints);
      jContentPane.add(keyLogo, keyLogoConstraints);
      jContentPane.add(getAboutDescriptionPanel(), descriptionConstraints);
    }
    return jContentPane;
  }

  /**
   * This method initializes aboutDescriptionPanel
   *
   * @return core.view.panels.help.AboutDescriptionPanel
   */
  private AboutDescriptionPanel getAboutDescriptionPanel() {
    if (aboutDescriptionPanel == null) {
      aboutDescriptionPanel = new AboutDescriptionPanel();
    }
    return aboutDescriptionPanel;
  }

}
