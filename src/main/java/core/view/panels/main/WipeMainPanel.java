/*
 * Overwrites and deletes a file chosen in a WipePanel, using the iteration count selected there.
 * The Function is runnable only when the file exists and an iteration count is selected. run
 * rejects empty files, calls Wipe.wipe, then informs the user, setting a failure status and
 * rethrowing on any exception.
 */
package core.view.panels.main;

import core.crypto.Wipe;
import core.util.Function;
import core.view.panels.help.WipePanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class WipeMainPanel extends AbstractMainPanel {
    private static final long serialVersionUID = -2566797259442976488L;
    private WipePanel wipePanel;

    public WipeMainPanel(StatusBar status) {
        super(status);
    }
  
    @Override
    protected void initDialogView() {
        this.wipePanel = new WipePanel(this);
        this.wipePanel.setEnabled(true);
        this.add(wipePanel);       
    }

    @Override
    protected void initDialogSettings() {
        this.setEnabled(true);
        this.setVisible(true);
    }

    @Override
    protected String getActionName() {
        return "wipe a file";
    }

    @Override
    protected Function getFunction() {
        return new Function() {
            
            @Override
            public boolean isRunnable() throws NoSuchAlgorithmException, UnrecoverableEntryException,
            KeyStoreException {

                // Both conditions are required: a missing file or an unselected iteration count
                // makes the function not runnable.
                if(!wipePanel.getFile().exists() 
                        || !wipePanel.iterationSelected()) {
                    return false;
                } 
                else {
                    return true;
                }
            }
            
            @Override
            public void run() throws Exception {
                
                status.setText("Deleting file ...");
                try {
                    // check File length before wipe
                    // File.length() returns 0 for a missing file as well, so a file removed after
                    // isRunnable also ends up here. Empty files are never wiped.
                    if (wipePanel.getFile().length() <= 0)
                    {
                        throw new IllegalArgumentException("Filelength is zero!");
                    }
                    
                    // wipe File
                    Wipe.wipe(wipePanel.getFile(), wipePanel.getIterationCount());
                 
                    //show dialog to inform user about successfull deletion
                    StdDialogs.inform("Wipe", "Successfull deleted " +
                            wipePanel.getFile().getName() + " after performing " +
                            wipePanel.getIterationCount() + " Iterations" +
                            " of overwriting with random data.");
                    
                    status.setText("File deleted successfull.");
                 }
                 catch ( Exception e) {
                     // Failures from the length check and from Wipe.wipe both end here and are
                     // rethrown to the caller after the status is updated.
                     status.setText("File deletion failed");
                     throw e;
                 }
            }
        };
    }
}
