package core.view.util;

import core.model.KeyStoreProvider;
import core.util.Quicksort;

import java.text.Collator;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JComboBox;

/**
 * A combo box for all available Algorithms. It updates itself automatically when a 
 * new Algorithm was added to the KeyStoreProvider and automatically sorts the list.
 * 
 *
 */
public class AlgorithmComboBox extends JComboBox implements Observer {
	
	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = -2389037072185763298L;

	// all registered:
	// -1 means nothing
	// 2 is for key pair generators
	// 3 is for key generators
	// 4 is for MessageDigests
	// 5 is for Signatures

	/**
	 * Shows Key Generators
	 */
	public final static int KEYGEN = 3;
	
	/**
	 * Shows Key Pair Generators
	 */
	public final static int KEYPAIRGEN = 2;
	
	/**
	 * Shows Message Digests
	 */
	public final static int DIGEST = 4;
	
	/**
	 * Shows Signatures
	 */
	public final static int SIGNATURE = 5;
	
	/**
	 * <code>type</code> is for selecting the wanted type to show in this combo box.<br>
	 * Is one of SIGNATURE, KEYGEN, KEYPAIRGEN, DIGEST or -1 (nothing)
	 */
	private int type = -1;

	/**
	 * Constructs a new combo box with the default type <code>-1</code>.
	 */
	public AlgorithmComboBox() {
		// The box is filled before it registers as an observer. With the default type -1 it stays
		// empty until setType is called.
		updateBox();
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Constructs a new combo box with the given type.
	 * 
	 * @param type the type to set for thid object
	 */
	public AlgorithmComboBox(int type) {
		this.type = type;
		updateBox();
		KeyStoreProvider.getInstance().addObserver(this);
	}

	
	
	/**
	 * Updates the content of the box. Get called automatically by the constructor and if the KeyStoreProvider changes.
	 */
	public void updateBox() {
		removeAllItems();
		// Type -1 leaves the box empty. Clearing first means switching to -1 also removes the
		// items of the earlier type.
		if(type == -1)
			return;	// nothing to do
		
		// A type not matched below falls through to an empty set, so the box ends up empty rather
		// than failing.
		Set<String> set;
		if(type == KEYGEN)
			set = KeyStoreProvider.getInstance().getSymmAlgosWithStrenths().keySet();
		else if(type == KEYPAIRGEN)
			set = KeyStoreProvider.getInstance().getAsymmAlgosWithStrenths().keySet();
		else if(type == SIGNATURE)
			set = KeyStoreProvider.getInstance().getSignAlgos();
		else if(type == DIGEST)
			set = KeyStoreProvider.getInstance().getDigestAlgos();
		else
			set = new HashSet<String>();	// W/o this line, we get an error when the given type is unknown
		
		// now sort it:
		String[] stringSet = set.toArray(new String[0]);
		Quicksort qs = new Quicksort();
		// The default-locale Collator orders the names by the user's language rules rather than by
		// raw character codes.
		qs.sort(stringSet, Collator.getInstance());
		
		// now save all inside this combo box:
		for(String s : stringSet)
			addItem(s);
	}
	
	
	
	/**
	 * Returns the type of this object. It is a value between -1 and 5 and 
	 * stands for the shown types.
	 * 
	 * @return the type of this object
	 * 
	 * @see #setType(int)
	 */
	public int getType() {
		return type;
	}
	
	
	
	/**
	 * Sets the type of this object. It has to be between -1 and 5 and 
	 * stands for the shown types.<br>
	 * Automatically invokes the update method of this object so the content 
	 * is up to date with the new type.
	 * 
	 * @param type the new type
	 * @see #getType()
	 */
	public void setType(int type) {
		this.type = type;
		// The refresh follows at once, so a type of -1 or an unknown type empties the box
		// immediately.
		updateBox();
	}

	
	
	/**
	 * Returns the Algorithm name of the selected item.
	 * 
	 * @return the currently selected Algorithm name
	 */
	public String getSelectedAlgorithmName() {
		return (String) getSelectedItem();
	}



	/**
	 * Called by the KeyStoreProvider, if there happen some changes.
	 * Is used for getting a live updated list without pressing the "Reload" button.
	 */
	public void update(Observable o, Object arg) {
		// Refreshes only when the notification code equals this box's own type. arg must not be
		// null. Codes for other algorithm kinds, and the entry code 0, are ignored.
		if( (type == KEYGEN && arg.equals(KEYGEN)) || (type == KEYPAIRGEN && arg.equals(KEYPAIRGEN)) 
				|| (type == SIGNATURE && arg.equals(SIGNATURE)) || (type == DIGEST && arg.equals(DIGEST)) )
			updateBox();
	}
	
}
