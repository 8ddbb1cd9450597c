/*
 * Builds the verification tab: a file chooser above a VerifyPanel that supplies a key entry and a
 * decrypt-afterwards option. What the chosen file means depends on AbstractMainDialog.USEXML. In
 * XML mode it is the signature file and is verified on its own. Otherwise it is the signed data,
 * its signature is read from the same path plus ".sig", and a certificate from the chosen entry is
 * used. Every failure, including an invalid signature, is raised as an exception after a failure
 * status is set. On success the function switches to the front tab, or passes the signed file to
 * the decryption tab.
 */
package core.view.panels.main;

import core.crypto.Signatures;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.panels.help.VerifyPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class VerifyMainPanel extends AbstractMainPanel {
    private static final long serialVersionUID = 7026347343797427498L;

    private JLabel signedFileLabel;
    private FilePanel signedFilePanel;
    private VerifyPanel verifyPanel;

    public VerifyMainPanel(StatusBar status) {
        super(status);
    }

    @Override
    protected void initDialogView() {
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints cons = new GridBagConstraints();
        cons.insets = new Insets(2, 10, 2, 10);
        cons.fill = GridBagConstraints.HORIZONTAL;
        
        JPanel upperPanel = new JPanel();
        cons.gridx = 0;
        cons.gridy = 0;
        cons.weightx = 0;
        // The label tells the user which file to pick, because run interprets the chosen file
        // differently in the two modes.
        if (AbstractMainDialog.USEXML) {
            signedFileLabel = new JLabel("Open: Signature file (*.sig or *.xmlsig)", JLabel.LEFT);
        }
        else {
            signedFileLabel = new JLabel("Open: Signed file (not *.sig nor *.xmlsig)", JLabel.LEFT);
        }
        // As in the signing tab, constraints go straight to the layout because upperPanel only
        // receives gridbag after its components are added; the layout keeps its own copy, so
        // changing cons afterwards is harmless.
        gridbag.addLayoutComponent(signedFileLabel, cons);
        upperPanel.add(signedFileLabel);

        cons.gridx = 0;
        cons.gridy = 1;
        cons.weightx =0;
        signedFilePanel = new FilePanel(FilePanel.OPEN);
        gridbag.addLayoutComponent(signedFilePanel, cons);
        upperPanel.add(signedFilePanel);

       
        upperPanel.setLayout(gridbag);

        JPanel content = new JPanel();
        cons.gridx = 0;
        cons.gridy = 0;
        gridbag.addLayoutComponent(upperPanel, cons);
        content.add(upperPanel);
        
        cons.gridx = 0;
        // Row 1 of the content panel holds no component and so takes no height, which places
        // verifyPanel directly under upperPanel.
        cons.gridy = 2;
        this.verifyPanel = new VerifyPanel(this);
        gridbag.addLayoutComponent(verifyPanel, cons);
        content.add(verifyPanel);

        content.setBorder(new EtchedBorder());
        content.setLayout(gridbag);
        this.add(content);
    }

    @Override
    protected void initDialogSettings() {
        this.setEnabled(true);
        this.setVisible(true);
    }

    @Override
    protected String getActionName() {
        return "verification";
    }

    public void setFile(File f) {
        signedFilePanel.setFile(f);
    }

    @Override
    protected Function getFunction() {
        
        return new Function() {
            
            @Override
            public boolean isRunnable() throws Exception {
                if (!signedFilePanel.getFile().exists()) {
                    return false;
                }
                else if ((!AbstractMainDialog.USEXML) && verifyPanel.getKey() == null) {
                    return false;
                }
                else {
                    return true;
                }
            }
            
            @Override
            public void run() throws Exception {
                
                status.setText("Verifying signature...");
                try {
                    
                    if (AbstractMainDialog.USEXML) {
                        File sigFile = signedFilePanel.getFile();
                        
                        // The file is checked again because it may have been removed after
                        // isRunnable returned.
                        if (!sigFile.exists()) {
                            throw new FileNotFoundException("The signature-file '" +
                                sigFile.getAbsolutePath() + "' could not be found.");
                        }

                        // verify
                        if(Signatures.verifyXML(sigFile))
                        {
                            StdDialogs.inform("Verification successful", "The signature is valid!");
                        }
                        else
                        {
                            // A false result becomes an exception so that the catch sets the
                            // failure status and the caller sees the failure, just as for a
                            // missing file.
                            throw new SignatureException ("Signature was invalid!");
                        }
                    }
                    else {
                        // For a chosen "/d/report.pdf" the signature is expected at
                        // "/d/report.pdf.sig".
                        File sigFile = new File(signedFilePanel.getFile().getAbsolutePath() + ".sig");
                        
                        if (!sigFile.exists()) {
                            throw new FileNotFoundException("The signature-file '" +
                                sigFile.getAbsolutePath() + "' could not be found.");
                        }
                        
                        // get certificate
                        X509Certificate cert = null;
                        // Both supported entry types yield a certificate; the cast to
                        // X509Certificate throws ClassCastException for any other certificate
                        // type, which the catch reports as a failure.
                        if (verifyPanel.getKey() instanceof KeyStore.TrustedCertificateEntry) {
                            cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) verifyPanel.getKey()).getTrustedCertificate();
                        }
                        else if (verifyPanel.getKey() instanceof KeyStore.PrivateKeyEntry){
                            cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) verifyPanel.getKey()).getCertificate();
                        }
                        else {
                            // Any other entry type, such as a secret key entry, cannot provide a
                            // certificate and ends verification here.
                            throw new CertificateException("Expected a chosen certificate, but was " +
                                 verifyPanel.getKey().getClass().getName() + "!");
                        }
                        
                        // verify
                        if(Signatures.verify(signedFilePanel.getFile(), sigFile, cert))
                        {
                            StdDialogs.inform("Verification successful", "The signature is valid!");
                        }
                        else
                        {
                            throw new SignatureException ("Signature was invalid!");
                        }
                    }
                }
                catch (Exception e) {
                    status.setText("Verification of signature failed");
                    throw e;
                }
                
                // Reached only when no exception was thrown, so this status always follows a valid
                // signature.
                status.setText("Verification of signature was successful");

                if (verifyPanel.isDecryptAfterSelected()) {
                    //go into decryption tab
                    getTabPane().setSelectedIndex(2);
                    
                    //get panel and set encrypted file
                    DecryptMainPanel decryptPanel = (DecryptMainPanel) getTabPane().getComponentAt(2);
                    // This assumes tab 2 holds the DecryptMainPanel. In XML mode the file opened
                    // here is the signature file, so the signed file is its path without ".xmlsig".
                    File signedFile = signedFilePanel.getFile();
                    if (AbstractMainDialog.USEXML) {
                        // The regex strips only a trailing suffix: "/d/a.enc.xmlsig" becomes
                        // "/d/a.enc", and a path without ".xmlsig" at its end is left unchanged.
                        signedFile = new File(signedFile.getAbsolutePath().replaceFirst("\\.xmlsig$", ""));
                    }
                    decryptPanel.setEncryptedFile(signedFile);    
                }
                else {
                    //go to front tab
                    getTabPane().setSelectedIndex(0);
                }
            }
        };
    }
}
