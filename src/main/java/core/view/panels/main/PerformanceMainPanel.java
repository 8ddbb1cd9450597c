/*
 * Runs one crypto benchmark chosen in a PerformancePanel and reports its progress on the shared
 * status bar. initDialogView creates the panel and stores it in a field, and the Function from
 * getFunction reads that field when it runs, so the view must be built before the function runs.
 * run maps the selected label to a single Performance.measure call. It sets a "Measuring" status
 * before the call and a "Measured" status after it. On any exception it sets a failure status and
 * rethrows.
 */
package core.view.panels.main;

import core.crypto.Performance;
import core.util.Function;
import core.view.panels.help.PerformancePanel;
import core.view.util.StatusBar;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class PerformanceMainPanel extends AbstractMainPanel {

    private static final long serialVersionUID = 564575427454767347L;
    /**
     * Created in initDialogView; supplies the chosen test label and the key size that run reads.
     */
    private PerformancePanel performancePanel;

    public PerformanceMainPanel(StatusBar status) {
        super(status);
    }

    @Override
    protected void initDialogView() {
        this.performancePanel = new PerformancePanel(this);
        this.add(this.performancePanel);
    }

    @Override
    protected void initDialogSettings() {
        this.setEnabled(true);
        this.setVisible(true);
    }

    @Override
    protected String getActionName() {
        return "performance testing";
    }
    
    @Override
    protected Function getFunction() {
        return new Function() {
            
            @Override
            public boolean isRunnable() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
                // Unconditionally runnable: unlike the other tabs there is no file or key to check
                // before a benchmark.
                return true;
            }
            
            @Override
            public void run() throws Exception {
                
                // get selected performance measurement
                String selected = PerformanceMainPanel.this.performancePanel.getSelectedPerf();
                
                try {
                    // Labels are compared with equals, so a label that matches no branch runs
                    // nothing and leaves the status bar unchanged; a null selection throws
                    // NullPointerException here, which the catch below reports as a failed test.
                    if (selected.equals("Hash computation (quick)")) {
                        status.setText("Measuring hash algorithms (quick)...");
                        // The quick variant differs from the full hash test below only in passing
                        // 2500 instead of 7500 as the first argument.
                        Performance.measureHash(2500);
                        status.setText("Measured hash algorithms(quick)");
                    }
                    else if (selected.equals("Hash computation")) {
                        status.setText("Measuring hash algorithms...");
                        Performance.measureHash(7500);
                        status.setText("Measured hash algorithms");
                    }
                    else if (selected.equals("Asymmetric")) {
                        status.setText("Measuring asymmetric algorithms...");
                        // The asymmetric, symmetric, encryption, decryption, signing and verifying
                        // tests take the key size from the panel, while the first argument is a
                        // fixed count whose meaning is left to Performance.
                        Performance.measureAsymmetric(1500, performancePanel.getKeySize());
                        status.setText("Measured asymmetric algorithms");
                    }
                    else if (selected.equals("Symmetric")) {
                        status.setText("Measuring symmetric algorithms...");
                        Performance.measureSymmetric(2500, performancePanel.getKeySize());
                        status.setText("Measured symmetric algorithms");
                    }
                    else if (selected.equals("Encryption")) {
                        status.setText("Measuring encryption algorithms (asymmetric & symmetric)...");
                        Performance.measureEncrypt(1500, performancePanel.getKeySize());
                        status.setText("Measured encryption algorithms (asymmetric & symmetric)");
                    }
                    else if (selected.equals("Decryption")) {
                        status.setText("Measuring decryption algorithms  (asymmetric & symmetric)...");
                        Performance.measureDecrypt(1500, performancePanel.getKeySize());
                        status.setText("Measured decryption algorithms  (asymmetric & symmetric)");
                    }
                    else if (selected.equals("Signing")) {
                        status.setText("Measuring sign algorithms...");
                        Performance.measureSign(1024, performancePanel.getKeySize());
                        status.setText("Measured sign algorithms");
                    }
                    else if (selected.equals("Verifying")) {
                        status.setText("Measuring verification algorithms...");
                        Performance.measureVerify(1024, performancePanel.getKeySize());
                        status.setText("Measured verification algorithms");
                    }
                    else if (selected.equals("Key Generation")) {
                        status.setText("Measuring key generation (symmetric)...");
                        // Key and key pair generation ignore the panel's key size and pass fixed
                        // values, 256 here and 512 below.
                        Performance.measureKeyGeneration(256);
                        status.setText("Measured key generation (symmetric)");
                    }
                    else if (selected.equals("Key Pair Generation")) {
                        status.setText("Measuring key pair generation (asymmetric)...");
                        Performance.measureKeyPairGeneration(512);
                        status.setText("Measured key pair generation (aymmetric)");
                    }
                }
                catch (Exception e)
                {
                    // The status is set before rethrowing so the bar does not keep a stale
                    // "Measuring..." text after a failure; handling the exception itself is left
                    // to the caller.
                    status.setText("Performance test failed!");
                    throw e;
                }
            }
        };
    }
}
