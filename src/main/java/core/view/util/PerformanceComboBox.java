package core.view.util;

import javax.swing.JComboBox;

/**
 * A combo box which shows some base Algorithms like hashing for
 * measuring the performance of them.
 * 
 *
 */
public class PerformanceComboBox extends JComboBox {
	

	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = 15553857998542416L;

	/**
	 * Constructs a new combo box and adds all the listed Algorithms to it.
	 */
	public PerformanceComboBox() {
		super();
		
		// The insertion order sets the display order, and the first label starts out selected.
		// getSelectedPerf returns these exact strings, so renaming a label changes what callers
		// receive.
		addItem("Hash computation (quick)");
		addItem("Hash computation");
		addItem("Asymmetric");
		addItem("Symmetric");
		addItem("Encryption");
		addItem("Decryption");
		addItem("Signing");
		addItem("Verifying");
		addItem("Key Generation");
		addItem("Key Pair Generation");
	}
	
	
	
	/**
	 * Returns the currently selected performance algorithm.
	 * 
	 * @return the selected Algorithm or <code>null</code>
	 */
	public String getSelectedPerf() {
		return (String) getSelectedItem();
	}
	
}
