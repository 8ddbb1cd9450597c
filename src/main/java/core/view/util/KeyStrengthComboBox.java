package core.view.util;

import core.model.KeyStoreProvider;
import core.util.IntegerComparator;
import core.util.Quicksort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JComboBox;

/**
 * A combo box for all available key sizes. It updates itself automatically when a 
 * new Key Generator was added/removed to the KeyStoreProvider and automatically sorts the list.
 * 
 *
 */
public class KeyStrengthComboBox extends JComboBox implements Observer {
	
	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = 5059172479031591690L;

	/**
	 * <code>algorithmName</code> shows the monitored algorithm name.
	 */
	private String algorithmName;
	

	/**
	 * Constructs a new combo box with an empty algorithm name.
	 */
	public KeyStrengthComboBox() {
		// An empty name matches no algorithm key in normal use, so the box shows only "default".
		algorithmName = "";
		updateBox();
		KeyStoreProvider.getInstance().addObserver(this);
	}
	
	
	
	/**
	 * Constructs a new combo box with the given Algorithm name and automatically adds all possible
	 * strengths for this algorithm.
	 * 
	 * @param algorithm the name of the algorithm
	 */
	public KeyStrengthComboBox(String algorithm) {
		algorithmName = algorithm;
		updateBox();
		KeyStoreProvider.getInstance().addObserver(this);
	}

	
	
	/**
	 * Updates the content of the box. Is called automatically  by the constructor, 
	 * now and it the KeyStoreProvider changes.
	 */
	@SuppressWarnings("unchecked")
	public void updateBox() {
		// for restoring the selection:
		Object selected = getSelectedItem();
		
		removeAllItems();
		
		ArrayList<Integer> items = new ArrayList<Integer>();
		// Strengths from the asymmetric and symmetric maps are merged. A name present in both
		// contributes both sets, and duplicates can appear.
		HashMap<String, Set<Integer>> map = KeyStoreProvider.getInstance().getAsymmAlgosWithStrenths();
		if(map.containsKey(algorithmName)) {
			Iterator<Integer> it = map.get(algorithmName).iterator();
			while(it.hasNext())
				items.add(it.next());
		}

		map = KeyStoreProvider.getInstance().getSymmAlgosWithStrenths();
		if(map.containsKey(algorithmName)) {
			Iterator<Integer> it = map.get(algorithmName).iterator();
			while(it.hasNext())
				items.add(it.next());
		}
		
		
		// With no known strengths, "default" is the only item and becomes selected.
		if (items.size() <= 0) {
			addItem("default");
			return;
		} 	
		// now sort it:
		Quicksort qs = new Quicksort();
		Integer[] array = items.toArray(new Integer[0]);
		// Integers are compared by value, so 512 sorts before 1024. As text, "1024" would come
		// first.
		qs.sort(array, IntegerComparator.getInstance());
		
		// "default" always comes first, so the box mixes one String with Integer items.
		addItem("default");
		// now save all inside this combo box:
		for(Integer s : array)
			addItem(s);
		
		// if possible: restore the old selection:
		if(selected != null)
			setSelectedItem(selected);
		
		// if still nothing is selected, set the selection to the first element:
		if(getItemCount() > 0 && getSelectedIndex() == -1)
			setSelectedIndex(0);
	}
	
	
	/**
	 * Returns the selected key strength as an int.
	 * If "default" is set as the currently selected element of this box, -1 is returned.
	 * 
	 * @return the currently selected key strength
	 */
	public int getSelectedStrenght() {
		// updateBox always leaves at least "default" listed and selected, so getSelectedItem is
		// not null after a refresh. "default" maps to -1.
		if(getSelectedItem().equals("default")) return -1;
		
		// Integer items come from the strength maps. The String branch covers text items, which
		// are parsed as decimal numbers.
		if (getSelectedItem() instanceof Integer)
			return ((Integer) getSelectedItem()).intValue();
		else if (getSelectedItem() instanceof String)
			return Integer.parseInt((String) getSelectedItem());
		
		return -1;	// should never reach this point!
	}
	
	
	
	/**
	 * Returns the Algorithm name for which the sizes are available.
	 * 
	 * @return the Algorithm name
	 */
	public String getAlgorithmName() {
		return algorithmName;
	}
	
	
	
	/**
	 * Sets the Algorithm name of this object and automatically invokes the 
	 * update method of this object so the content is up to date with the new 
	 * content.
	 */
	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
		updateBox();
	}
	
	
	/**
	 * Returns the smallest key strength of this box that is at least minStrength. The strengths
	 * follow the first item, "default", in ascending order.
	 * 
	 * @param minStrength the minimal strength
	 * @return the found key strength, or -1 if no listed strength is large enough
	 */
	public int getNextBestStrength(int minStrength) {
		for (int i = 1; i < getItemCount(); i++)
			if ((Integer) getItemAt(i) >= minStrength)
				return (Integer) getItemAt(i);
	
		return -1;
	}



	/**
	 * Called by the KeyStoreProvider, if there happen some changes.
	 * Is used for getting a live updated list without pressing the "Reload" button.
	 */
	public void update(Observable o, Object arg) {
		// Any change to key pair generators (2), key generators (3), digests (4) or signatures (5)
		// refreshes the box. Code 0 is ignored.
		if(arg.equals(KeyStoreProvider.ASYMMETRIC_ALGO_UPDATE) || arg.equals(KeyStoreProvider.SYMMETRIC_ALGO_UPDATE) 
				|| arg.equals(KeyStoreProvider.SIGNATURE_ALGO_UPDATE) || arg.equals(KeyStoreProvider.DIGEST_ALGO_UPDATE) ) {
			updateBox();
		}
	}

}
