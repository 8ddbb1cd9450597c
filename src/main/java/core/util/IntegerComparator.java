/*
 * Orders two Integers numerically and hands any other pair to the default-locale Collator, which
 * compares strings by locale rules. The single instance is built lazily through the holder class
 * on the first getInstance call.
 */
package core.util;

import java.text.Collator;
import java.util.Comparator;

public class IntegerComparator implements Comparator{
	Collator c = null;
	
	public static IntegerComparator getInstance(){
		return IntegerComparatorHolder.instance;
	}
	
	private static class IntegerComparatorHolder{
		private static IntegerComparator instance = new IntegerComparator();
	}
	
	private IntegerComparator(){
		c = Collator.getInstance();
	}
	
	public int compare(Object o1, Object o2) {
		if(o1 instanceof Integer && o2 instanceof Integer){
			if((Integer)o1<(Integer)o2)
				return -1;
			else if(((Integer)o1).intValue()==((Integer)o2).intValue())
				return 0;
			else
				return 1;
		}else
			return c.compare(o1, o2);
	}

}
