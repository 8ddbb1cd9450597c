/*
 * Builds the signing tab: a file chooser for the input file above a SignPanel that supplies the
 * private key entry, the algorithm and an encrypt-afterwards option. The Function from getFunction
 * is runnable only when the file exists and a key is chosen. run writes a signature next to the
 * input, either as XML with the chosen algorithm or in plain form, then switches tabs. When asked,
 * it hands the input file to the encryption tab. Status text tracks each step, and a failure
 * status is set before any exception is rethrown.
 */
package core.view.panels.main;

import core.crypto.Signatures;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.panels.help.SignPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.security.KeyStore;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class SignMainPanel extends AbstractMainPanel {

    private static final long serialVersionUID = 7026347343797427498L;
    private JLabel fileLabel;
    private FilePanel filePanel;
    private SignPanel signPanel;

    public SignMainPanel(StatusBar status) {
        super(status);
    }

    @Override
    protected void initDialogView() {
        // One GridBagLayout serves both the upper panel and the outer content panel; it stores its
        // own copy of the constraints per component, so reusing and changing cons between calls
        // does not alter components already registered.
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints cons = new GridBagConstraints();
        cons.insets = new Insets(2, 10, 2, 10);
        cons.fill = GridBagConstraints.HORIZONTAL;

        // add what file to sign
        JPanel upperPanel = new JPanel();
        cons.gridx = 0;
        cons.gridy = 0;
        this.fileLabel = new JLabel("Open: File to sign:", JLabel.LEFT);
        // Constraints are registered directly on the layout because the panel still has its
        // default layout when components are added; once setLayout installs gridbag, these
        // recorded constraints take effect.
        gridbag.addLayoutComponent(this.fileLabel, cons);
        upperPanel.add(this.fileLabel);

        cons.gridx = 0;
        cons.gridy = 1;
        this.filePanel = new FilePanel(FilePanel.OPEN);
        gridbag.addLayoutComponent(this.filePanel, cons);
        upperPanel.add(filePanel);

        upperPanel.setLayout(gridbag);

        JPanel content = new JPanel();

        // add file panel
        cons.gridx = 0;
        cons.gridy = 0;
        gridbag.addLayoutComponent(upperPanel, cons);
        content.add(upperPanel);

        //add sign panel
        cons.gridx = 0;
        cons.gridy = 1;
        this.signPanel = new SignPanel(this);
        gridbag.addLayoutComponent(this.signPanel, cons);
        content.add(this.signPanel);

        content.setLayout(gridbag);
        content.setBorder(new EtchedBorder());
        this.add(content);                
    }

    @Override
    protected void initDialogSettings() {
        this.setEnabled(true);
        this.setVisible(true);
    }

    @Override
    protected String getActionName() {
        return "signing";
    }

    public void setFile(File f) {
        this.filePanel.setFile(f);
    }

    @Override
    protected Function getFunction() {
        return new Function() {
            @Override
            public boolean isRunnable() throws Exception {
                // Both checks are needed: signing cannot proceed without an existing input file or
                // without a selected key entry.
                if(filePanel.getFile().exists()
                   && signPanel.getKey() != null){
                    
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public void run() throws Exception {
                
                status.setText("Creating signature...");
                try {
                
                    if (AbstractMainDialog.USEXML) {
                        status.setText("Signing ... (XML)");
                        // XML mode writes to the input path plus ".xmlsig" and passes the
                        // algorithm chosen in SignPanel; for "/d/report.pdf" the output is
                        // "/d/report.pdf.xmlsig".
                        Signatures.signXML(
                                filePanel.getFile(),
                                new File(filePanel.getFile().getAbsolutePath() + ".xmlsig"),
                                (KeyStore.PrivateKeyEntry) signPanel.getKey(),
                                signPanel.getSignAlgo());
                        status.setText("done ...");
                    }
                    else {
                        status.setText("Signing plain ... (plain)");
                        // Plain mode writes "/d/report.pdf.sig" for the same input and takes no
                        // algorithm from the panel.
                        Signatures.sign(
                                filePanel.getFile(),
                                new File(filePanel.getFile().getAbsolutePath() + ".sig"),
                                (KeyStore.PrivateKeyEntry) signPanel.getKey());
                        status.setText("... done");
                    }
                }
                catch (Exception e) {
                    status.setText("Creating signature failed"); 
                    // Rethrowing skips the success message and the tab switch below, so those run
                    // only after signing returned normally.
                    throw e;
                }
                
                // show success message
                status.setText("Signature succesful created");
                StdDialogs.inform("Sign", "Signature succesful created");
                
                // if user wants to, encrypt the signed file afterwards
                if (signPanel.isEncryptAfterSelected()) {
                    
                    //go into encryption tab
                    getTabPane().setSelectedIndex(1);
                    
                    //get panel and set plain file
                    EncryptMainPanel encryptPanel = (EncryptMainPanel) getTabPane().getComponentAt(1);
                    // The original input file, not the signature file, becomes the plain file of
                    // the encryption tab, which is cast from the component at index 1.
                    encryptPanel.setPlainFile(filePanel.getFile()); 
                    
                } else {
                    
                    //go to front tab
                    getTabPane().setSelectedIndex(0);
                }
            }
        };
    }
}
