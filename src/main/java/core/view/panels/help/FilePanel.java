package core.view.panels.help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

/**
 * A FilePanel consists of a text field and a browse button. The text field
 * displays the path of the current file. The button opens a file chooser dialog.
 */
public class FilePanel extends JPanel {
	
	private static final long serialVersionUID = -1125208240208562694L;

	/**
	 * Open method for the fileDialog.
	 */
	public static final int OPEN = JFileChooser.OPEN_DIALOG;
	
	/**
	 * Save method for the fileDialog.
	 */
	public static final int SAVE = JFileChooser.SAVE_DIALOG;
	
	/**
	 * The path field.
	 */
	private JTextField filePath;
	
	/**
	 * The browse button.
	 */
	private JButton browse;
	
	/**
	 * The file.
	 */
	private File file = null;
	
	/**
	 * The dialog method.
	 */
	private int method;
	
	/**
	 * The filter.
	 */
	private FileFilter filter = null;
	
	/**
	 * Constructs an instance of a FilePanel, which handles the file
	 * dialog window with the given method.
	 *
	 * @param method the method for the dialog window
	 */
	public FilePanel(int method) {
		this.method = method;
		// initialPanelView must run before initialPanelSettings, because the overridden setEnabled
		// dereferences filePath and browse.
		initialPanelView();
		initialPanelSettings();
	}
	
	/**
	 * Constructs an instance of a FilePanel, which handles the file
	 * dialog window with the given method and sets the file.
	 *
	 * @param method the method for the dialog window
	 */
	public FilePanel(int method, File file) {
		this.method = method;
		initialPanelView();
		initialPanelSettings();
		// setFile runs last because it writes to the text field. Since the filter is set first in
		// the filtered constructor, the given file also gets the extension check.
		setFile(file);
	}
	
	/**
	 * Constructs an instance of a FilePanel, which handles the file
	 * dialog window with the given method and applies a filter.
	 *
	 * @param method the method for the dialog window
	 */
	public FilePanel(int method, FileFilter filter) {
		this.method = method;
		this.filter = filter;
		initialPanelView();
		initialPanelSettings();
	}
	
	/**
	 * Constructs an instance of a FilePanel, which handles the file
	 * dialog window with the given method and sets the file and a filter.
	 *
	 * @param method the method for the dialog window
	 */
	public FilePanel(int method, File file, FileFilter filter) {
		this.method = method;
		this.filter = filter;
		initialPanelView();
		initialPanelSettings();
		setFile(file);
	}
	
	/**
	 * Creates the gui for this panel.
	 */
	private void initialPanelView() {
		
		// Create the path field
		filePath = new JTextField();
		filePath.setLocation(5, 5);
		filePath.setPreferredSize(new Dimension(230, 20));
		add(filePath, BorderLayout.WEST);
		
		// Create the browse button
		browse = new JButton("Browse...");
		browse.setBounds(140, 5, 50, 25);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Reading the text field first lets a path typed by hand become the chooser's
				// starting selection.
				updateFileFromTextField();
				if (getFile() != null) {
				  chooser.setSelectedFile(getFile());
				}
				if (getFilter() != null) {
					chooser.setFileFilter(getFilter());
				}
				// The panel is disabled while the dialog is open and re-enabled afterwards,
				// whether the user approved or cancelled.
				setEnabled(false);
				setFocusable(false);
				
				// If method is neither OPEN nor SAVE, no dialog opens and the file stays
				// unchanged.
				int returnVal = -1;

				// Show the correct dialog
				if (method == OPEN) {
					returnVal = chooser.showOpenDialog(FilePanel.this);
				}
				else if (method == SAVE) {
					returnVal = chooser.showSaveDialog(FilePanel.this);
				}
				
				// Set the selected file if
				// a file was selected
				if (returnVal == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					setFile(chooser.getSelectedFile());
				}
				
				setEnabled(true);
				setFocusable(true);
			}
		});
		add(browse, BorderLayout.EAST);
		
		setBorder(new EtchedBorder());
		
	}

	/**
	 * Creates the default settings for this panel.
	 */
	private void initialPanelSettings() {
		setOpaque(true);
		setVisible(true);
		setEnabled(true);
	}
	
	/**
	 * Sets the file.
	 * 
	 * @param file the new file
	 */
	public void setFile(File file) {
		this.file = file;
		ensureExtension();
		if(file != null) {
			// this.file is shown rather than the parameter, so the text includes any appended
			// extension. An empty path stays empty rather than showing the working directory.
			filePath.setText(this.file.getPath().length() == 0 ? "" : this.file.getAbsolutePath());
			filePath.setToolTipText(filePath.getText());
		}
		else {
			// setFile(null) clears the field, so the old path is not read back.
			filePath.setText("");
			filePath.setToolTipText(null);
		}
		// The old and new values always differ, so listeners are notified on every call, even when
		// the file did not change.
		firePropertyChange("file", false, true);
	}
	
	/**
	 * Returns the file.
	 * 
	 * @return the current file
	 */
	public File getFile() {
		// A path typed since the last setFile is applied first, which may fire a "file" property
		// change.
		updateFileFromTextField();
		return file;
	}
	
	/**
	 * Appends ".keystore" to the file if its path is not empty and the filter does not accept it.
	 */
	private void ensureExtension() {
		if(filter != null && file != null && file.getPath().length() > 0 && !filter.accept(file)) {
			// For example, with a filter that rejects "/tmp/data", the file becomes
			// "/tmp/data.keystore". The field then shows the extended path, so the next comparison
			// matches and the extension is not appended again.
			file = new File(file.getAbsolutePath() + ".keystore");
		}
	}
	
	/**
	 * Returns the filter.
	 * 
	 * @return the current filter
	 */
	private FileFilter getFilter() {
		return filter;
	}

	/**
	 * Sets the file from the path given in the text field if no file is set
	 * or the path differs from the current file.
	 */
	protected void updateFileFromTextField() {
		// If the path has changed, then
		// update the file
		if (file == null || !filePath.getText().equals(file.getPath().length() == 0 ? "" : file.getAbsolutePath())) {
			setFile(new File(filePath.getText()));
		}
	}
	
	/**
	 * Sets the enabled property for this panel.
	 * 
	 * @param b true or false
	 */
	@Override
	public void setEnabled(boolean b) {
		// The panel's own enabled flag is never changed; the enabled state lives only in the two
		// children.
		filePath.setEnabled(b);
		browse.setEnabled(b);
	}
	
	/**
	 * Returns the enabled property for this panel.
	 * 
	 * @return true if this panel is enabled otherwise false
	 */
	@Override
	public boolean isEnabled() {
		// Reports true only when both the field and the button are enabled.
		if (filePath.isEnabled() && browse.isEnabled()) {
			return true;
		}
		return false;
	}

}
