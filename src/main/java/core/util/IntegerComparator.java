package core.util;

import java.text.Collator;
import java.util.Comparator;

public class IntegerComparator implements Comparator{
	Collator c = null;
	
	public static IntegerComparator getInstance(){
		return IntegerComparatorHolder.instance;
	}
	
	/**
	 * The instance is built on the first getInstance call, and class initialisation guarantees
	 * there is only one.
	 */
	private static class IntegerComparatorHolder{
		private static IntegerComparator instance = new IntegerComparator();
	}
	
	private IntegerComparator(){
		c = Collator.getInstance();
	}
	
	/**
	 * Two Integers compare numerically. Anything else goes to the Collator, which needs Strings,
	 * so an Integer paired with a String throws ClassCastException.
	 */
	public int compare(Object arg0, Object arg1) {
		if(arg0 instanceof Integer && arg1 instanceof Integer){
			if((Integer)arg0<(Integer)arg1)
				return -1;
			else if(((Integer)arg0).intValue()==((Integer)arg1).intValue())
				return 0;
			else
				return 1;
		}else
			return c.compare(arg0, arg1);
	}

}
