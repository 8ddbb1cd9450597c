/*
 * Stacks a label and file chooser for an input file above a label and file chooser for an output
 * file, each FilePanel starting with the file passed to the constructor. A listener on the open
 * chooser copies a newly chosen input file into the save chooser while the save chooser is still
 * empty, so the output defaults to the input path. The getters and setters pass straight through
 * to the two FilePanel instances.
 */
package core.view.panels.help;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class OpenSavePanel extends JPanel {
	private static final long serialVersionUID = 1413702301242582042L;
	private FilePanel openPanel, savePanel;

	public OpenSavePanel(String openDescription, File openFile, String saveDescription, File saveFile) {
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 10, 2, 10);
		// Everything sits in column 0 on successive rows, so each label is directly above its
		// chooser.
		cons.gridx = 0;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.WEST;
		// The description is embedded in the label text; for example, the description "Plaintext"
		// gives "Open: Plaintext:".
		JLabel openLabel = new JLabel("Open: " + openDescription + ":", JLabel.RIGHT);
		gb.addLayoutComponent(openLabel, cons);
		add(openLabel);
		cons.gridx = 0;
		cons.gridy = 1;
		openPanel = new FilePanel(FilePanel.OPEN, openFile);
		// prefill the save location with the chosen input file if none is set yet
		openPanel.addPropertyChangeListener("file", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// Unset means either no File or a File whose path has length zero, such as new
				// File(""). In both cases the input file is copied over, and an existing save path
				// is never replaced.
				if(OpenSavePanel.this.savePanel.getFile() == null ||
						OpenSavePanel.this.savePanel.getFile().getPath().length() == 0){
					OpenSavePanel.this.savePanel.setFile(OpenSavePanel.this.openPanel.getFile());
				}
				
			}});
		gb.addLayoutComponent(openPanel, cons);
		add(openPanel);
		cons.gridx = 0;
		cons.gridy = 2;
		JLabel saveLabel = new JLabel("Save: " + saveDescription + ":", JLabel.RIGHT);
		gb.addLayoutComponent(saveLabel, cons);
		add(saveLabel);
		cons.gridx = 0;
		cons.gridy = 3;
		savePanel = new FilePanel(FilePanel.SAVE, saveFile);
		gb.addLayoutComponent(savePanel, cons);
		add(savePanel);
		setLayout(gb);
		setBorder(new EtchedBorder());
		setOpaque(true);
	}
	
	public File getOpenFile() {
		return openPanel.getFile();
	}
	
	public void setOpenFile(File f) {
		openPanel.setFile(f);
	}

	public File getSaveFile() {
		return savePanel.getFile();
	}
	
	public void setSaveFile(File f) {
		savePanel.setFile(f);
	}

}
