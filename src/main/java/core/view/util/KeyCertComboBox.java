package core.view.util;

import core.model.KeyStoreProvider;
import core.util.Quicksort;
import core.util.StringTools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;

/**
 * A combobox for all available KeyStore Entries, Keys and Certificates. 
 * It updates itself automatically when a new Entry, Key or Certificate was added to 
 * the KeyStoreProvider or a new Owner was selected chosen and automatically sorts the list.<br>
 * <br>
 * <code>name == null && entryType == 7</code> shows all entries inside the KeyStore.<br>
 * <code>name == "abc" && entryType == 7</code> shows only Entries with the owner "abc" inside the KeyStore.<br>
 * <code>name == "abc" && entryType == 1</code> shows only SecretKeyEntries with the owner "abc" inside the KeyStore.<br>
 * <code>name == null && entryType == 1</code> shows only SecretKeyEntries inside the KeyStore.<br>
 * 
 *
 */
public class KeyCertComboBox extends JComboBox implements Observer, ItemListener {
	
	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = -7061487744881331709L;

	
	/**
	 * Constant to show only SecretKeyEntries
	 */
	public static final int SECRET_ENTRY_TYPE = 1;
	
	/**
	 * Constant to show only TrustedCertificateEntries
	 */
	public static final int CERTIFICATE_ENTRY_TYPE = 2;
	
	/**
	 * Constant to show only PrivateKeyEntries
	 */
	public static final int PRIVATE_AND_CERTIFICATE_ENTRY_TYPE = 4;
	
	
	/**
	 * <code>name</code> is null if all owners shall be displayed, else has a valid
	 * name contained inside the KeyStore and shows only entries with their names.
	 */
	private String name;
	
	/**
	 * <code>entryType</code> is combination of one or more of the static constants
	 * of this class or <code>0</code> to show nothing or <code>7</code> to show all 
	 * keys and certificates.
	 */
	private int entryType;
	
	
	/**
	 * <code>itemToAlias</code> maps items as the have appear in the dropbox to the
	 * alias of the loaded KeyStore.
	 */
	private HashMap<String,String> itemToAlias;
	
		
	/**
	 * The selected object from the JComboBox. Used to check,
	 * if the current and the new value from getSelectedItem are
	 * really the same. Is needed if something changes inside
	 * the KeyStore so we have to update the content of this box
	 * and now if the current selected item is still the same
	 * object of interest or not.
	 */
	private Object oldSelected;
	
	
	/**
	 * If this box has the in its {@link #entryType} {@link #PRIVATE_AND_CERTIFICATE_ENTRY_TYPE},
	 * it may happen that we have more then one corresponding Key for the certificate. (And then need 
	 * to store the selected one inside this object.)
	 */
	private KeyStore.Entry selectedEntry;
	
	
	
	/**
	 * Constructs a new combobox for all Key and Certificate Owners and their corresponding Entries.
	 */
	public KeyCertComboBox() {
		// A null name and entryType 7 (1 | 2 | 4) show every entry of every owner.
		name = null;
		entryType = 7;
		itemToAlias = new HashMap<String,String>();
		oldSelected = null;
		selectedEntry = null;
		
		updateBox();
		
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Constructs a new combobox for only <code>name</code>s Key and Certificate 
	 * Entries which are inside the KeyStore (so if there are e.g. more then one
	 * certificate of one owner name.
	 * 
	 * @param name the name of a owner (not null)
	 */
	public KeyCertComboBox(String name) {
		// Same as the default constructor, but only entries whose owner matches name, ignoring
		// case, are listed.
		this.name = name;
		entryType = 7;
		itemToAlias = new HashMap<String,String>();
		oldSelected = null;
		selectedEntry = null;
		
		updateBox();
		
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Constructs a new combobox for only the Entries which are inside the 
	 * KeyStore with the specific owners name and the defined {@link #entryType}.<br>
	 * If the entry type is a combination of more than one type, only the types
	 * shall be displayed which are one of this combination, print both in that box.
	 * 
	 * @param name the name of a owner (not null)
	 * @param type the selected type the keys are shown
	 */
	public KeyCertComboBox(String name, int type) {
		// type is a bit mask of the constants below. For example, 5 (1 | 4) lists secret key
		// entries and private key entries but no trusted certificates.
		this.name = name;
		entryType = type;
		itemToAlias = new HashMap<String,String>();
		oldSelected = null;
		selectedEntry = null;
		
		updateBox();
		
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Constructs a new combobox fro all Key and Certificate Entries, for
	 * all owners, depending on <code>type</code>.
	 * 
	 * @param type the selected type the keys are shown
	 */
	public KeyCertComboBox(int type) {
		name = null;
		entryType = type;
		itemToAlias = new HashMap<String,String>();
		oldSelected = null;
		selectedEntry = null;
		
		updateBox();
		
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Updates the content of the box. Get called automatically by the constructor, 
	 * if the KeyStoreProvider changes or the {@link #name} is changed by calling
	 * {@link #setOwnerName(String)}.
	 */
	public void updateBox() {
		// for restoring the selection:
		Object selected = getSelectedItem();
		
		// The selection is saved before clearing, because removeAllItems clears the selection too.
		removeAllItems();
		
		ArrayList<String> items = new ArrayList<String>();
		// Any exception ends the scan. Items gathered before the failure are still shown, and
		// later aliases are skipped.
		try {
			Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
			while(aliases.hasMoreElements()) {
				
				// Aliases are read as "owner:type:num". An alias without ':' makes substring
				// throw, which ends the scan through the catch below.
				String next = aliases.nextElement();
				// With entryType 0 every alias is skipped, so the box stays empty.
				if(entryType == 0)
					continue;	// filter out
				
				// filter out items which are are not for the selected name
				String name = next.substring(0, next.indexOf(':'));
				// Both sides are lowercased, so the owner filter ignores case.
				if(this.name != null && !name.toLowerCase().equals(this.name.toLowerCase()))
					continue;	// filter out
				
				// Entry types other than the three KeyStore entry classes pass this filter only
				// when entryType is 7. They are then labelled "unknown".
				KeyStore.Entry entry = KeyStoreProvider.getInstance().getEntry(next);

				
				// now check if the entryType fits, too:
				if(entryType != 7 && !(((entryType & SECRET_ENTRY_TYPE) > 0 && entry instanceof KeyStore.SecretKeyEntry) 
						|| ((entryType & CERTIFICATE_ENTRY_TYPE) > 0 && entry instanceof KeyStore.TrustedCertificateEntry) 
						|| ((entryType & PRIVATE_AND_CERTIFICATE_ENTRY_TYPE) > 0 && entry instanceof KeyStore.PrivateKeyEntry)))
					continue;	// filter out
				
				
				// The text between the first and last ':' is the type, and the text after the last
				// ':' is the number. For example, "abc:x:2" gives owner "abc", type "x" and num
				// "2".
				String type = next.substring(next.indexOf(':') + 1, next.lastIndexOf(':'));
				String num = next.substring(next.lastIndexOf(':') + 1, next.length());
				
				// get the Algorithm name:
				String algo;
				// Certificates are cast to X509Certificate. Any other certificate class throws
				// ClassCastException, which ends the scan.
				if(entry instanceof KeyStore.SecretKeyEntry)
					algo = ((KeyStore.SecretKeyEntry) entry).getSecretKey().getAlgorithm();
				else if(entry instanceof KeyStore.TrustedCertificateEntry)
					algo = ((X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate()).getSigAlgName();
				else if(entry instanceof KeyStore.PrivateKeyEntry)
					algo = ((X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate()).getSigAlgName();
				else 
					algo = "unknown";
				
				// the composition for the view:
				String item = StringTools.firstLetterUpperCaseOfEachWord(name) + ": " + type + ": " + algo + " #" + num;
				
				// Labels map back to aliases. If two aliases yield the same label, the label is
				// listed twice and maps to the later alias. Mappings from earlier refreshes are
				// not removed.
				items.add(item);
				itemToAlias.put(item, next);

			}
		} catch (Exception e) {
			// something went wrong while reading all items, so ignore them. (If there were any...)
		}
		
		// With no items the box stays empty and nothing is selected. With one item, adding it to
		// the empty model selects it.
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
		// Adding to the emptied model selects the first item. The saved selection replaces it only
		// if an equal label is still listed.
		for(int i = 0; i < itemsArray.length; i++)
			addItem(itemsArray[i]);
		
		
		// if possible: restore the old selection:
		if(selected != null)
			setSelectedItem(selected);
		
		// if still nothing is selected, set the selection to the first element:
		if(getItemCount() > 0 && getSelectedIndex() == -1)
			setSelectedIndex(0);
	}
	
	
		
	/**
	 * Returns the selected entry (stored inside the KeyStore) as a SecretKeyEntry. (Only makes sense if an
	 * entry with a SecretKey is selected.)<br>
	 * If this CombBox has one of the entry types: {@link #SECRET_ENTRY_TYPE}, 
	 * {@link #CERTIFICATE_ENTRY_TYPE}, {@link #PRIVATE_AND_CERTIFICATE_ENTRY_TYPE} 
	 * or a combination of them, the currently chosen entry can be retrieved with 
	 * this method and used for signing. Has to be cast by the caller.
	 * 
	 * @return the currently selected entry of this box or null, if this combobox shows nothing 
	 * @throws Exception if there is no matching mapping for the alias -> no such entry exists inside the KeyStore
	 */
	public KeyStore.Entry getSelectedKey() throws Exception {
		// A held selectedEntry takes precedence over the visible selection. itemStateChanged
		// clears it.
		if(selectedEntry != null)
			return selectedEntry;
		
		Object obj = getSelectedItem();
		// The label is looked up in itemToAlias, so only labels added by updateBox resolve to an
		// entry.
		if(obj != null)
			return KeyStoreProvider.getInstance().getEntry(itemToAlias.get(obj));
		else
			return null;
	}
	
	
	
	/**
	 * If this box shows only key/certs/entries etc. of one person, the method
	 * returns the name of this person. If any owner is shown, null is returned.
	 * 
	 * @return the name of the owner whoose items are displayed only here or null
	 * 
	 * @see #setOwnerName(String)
	 */
	public String getOwnerName() {
		return name;
	}
	
	
	
	/**
	 * If only stuff from one specific owner shall be displayed, set the name to
	 * something not null, if for all set it to null. <br>
	 * <code>updateBox()</code> will be called.
	 * 
	 * @param name the new name of the owner whoose stuff will be displayed
	 * @see #getOwnerName()
	 */
	public void setOwnerName(String name) {
		this.name = name;
		// The refresh follows at once. A null name lists entries of all owners.
		updateBox();
	}
	
	
	
	/**
	 * Called by the KeyStoreProvider, if there happen some changes.
	 * Is used for getting a live updated list without pressing the "Reload" button.
	 */
	public void update(Observable o, Object arg) {
		// Only code 0 refreshes this box. arg must not be null, and the algorithm codes 2 to 5 are
		// ignored.
		if(arg.equals(KeyStoreProvider.KEY_UPDATE))
			updateBox();
	}



	/**
	 * If there is a ItemEvent which isn't the same as the ItemEvent which is stored, 
	 * then reset the {@link #selectedEntry}.<br>
	 * If it's the same, do nothing and leave {@link #selectedEntry} as it is. (Never reset it inside this 
	 * method, else you won't have any values for that entry...)<br>
	 * (Basically this is used for the case that has one of the entry types: {@link #SECRET_ENTRY_TYPE}, 
	 * {@link #CERTIFICATE_ENTRY_TYPE}, {@link #PRIVATE_AND_CERTIFICATE_ENTRY_TYPE} 
	 * or a combination of them.)
	 * 
	 * @param ie the new entered ItemEvent
	 * 
	 */
	public void itemStateChanged(ItemEvent ie) {
		// While oldSelected is null, every item event clears selectedEntry. getSelectedKey then
		// falls back to looking up the selected label.
		if(oldSelected == null || !oldSelected.equals(ie))
			selectedEntry = null;
	}
	
}
