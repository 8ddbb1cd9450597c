package core.view.util;

import core.model.KeyStoreProvider;
import core.util.Quicksort;
import core.util.StringTools;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;

/**
 * A combo box for all available KeyStore entry's owners. It updates itself automatically 
 * when a new entry was added to the KeyStoreProvider and automatically sorts the list.
 * 
 *
 */
public class KeyOwnerComboBox extends JComboBox implements Observer {
	
	
	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = -4916834766709242497L;

	
	/**
	 * Constructs a new combo box for the owners and automatically updates itsself.
	 */
	public KeyOwnerComboBox() {
		// The box is filled once before registering, so it has content even before the first
		// notification.
		updateBox();
		
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Updates the content of the box. Get called automatically by the constructor 
	 * and if the KeyStoreProvider changes.
	 */
	public void updateBox() {
		// for restoring the selection:
		Object selected = getSelectedItem();
		
		removeAllItems();
		
		String item;
		ArrayList<String> items = new ArrayList<String>();
		// An exception ends the scan, but the owners collected so far are still listed.
		try {

			Enumeration<String> en = KeyStoreProvider.getInstance().getAllAliases();
			while(en.hasMoreElements()) {
				item = en.nextElement();
				// The owner is the alias part before the first ':'.
				item = item.substring(0, item.indexOf(':'));
				item = StringTools.firstLetterUpperCaseOfEachWord(item);
				
				// Duplicates are dropped after capitalizing. Several aliases of the same owner
				// therefore give one entry, kept in first-seen order until sorted.
				if(!items.contains(item))
					items.add(item);
			}
		} catch (Exception e) {
			// something went wrong while reading all items, so ignore them. (If there were any...)
		}
		
		// With one owner, adding it to the empty model also selects it, so no restore is needed.
		if (items.size() <= 0)
			return;
		else if(items.size() == 1) {	// avoid overhead
			addItem(items.get(0));
			return;
		}
		
		// now sort it:
		String[] itemsArray = items.toArray(new String[0]);
		Quicksort qs = new Quicksort();
		qs.sort(itemsArray, Collator.getInstance());
		// The previous selection is restored if it is still listed. A null or vanished selection
		// ends with the first owner selected.
		for(int i = 0; i < itemsArray.length; i++)
			addItem(itemsArray[i]);
		
		
		// if possible: restore the old selection:
		setSelectedItem(selected);
		
		// if still nothing is selected, set the selection to the first element:
		if(getSelectedIndex() == -1 && getItemCount() > 0)
			setSelectedIndex(0);
	}
	
	
	
	/**
	 * This method returns the currently selected Owner of this Box.
	 * 
	 * @return the currently selected owners name.
	 */
	public String getSelectedOwner() {
		return (String) getSelectedItem();
	}
	
	
	
	/**
	 * Called by the KeyStoreProvider, if there happen some changes.
	 * Is used for getting a live updated list without pressing the "Reload" button.
	 */
	public void update(Observable o, Object arg) {
		// Only code 0 refreshes the owner list. arg must not be null.
		if(arg.equals(KeyStoreProvider.KEY_UPDATE))
			updateBox();
	}
	
	
	
}
