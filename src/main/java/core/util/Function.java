package core.util;

import java.util.ArrayList;

public abstract class Function {
	/**
	 * One shared instance that completes at once. Listeners added to it stay registered for every
	 * user of it.
	 */
	public static final Function EMPTYFUNCTION = new Function(){

		@Override
		public void run() throws Exception {
			setAmountDone(1.0);
		}

		@Override
		public boolean isRunnable() {
			return true;
		}};
	/**
	 * Creates a function
	 */
	public Function() {
		listeners=new ArrayList<AmountDoneListener>();
		amountDone=0.0;
	}
	
	/**
	 * A abstract method that should implement the realisation of a concatenation
	 * algorithm, it's necessary for data-structures that the all running algorithms call their procedures
	 * over this method
	 * @throws Exception when the method failed or was not runnable
	 */
	public abstract void run() throws Exception;
	/**
	 * Determine if the algorithm is runnable at the time, for example when
	 * it's necessary to read some data, check here if these data are ready, 
	 * this method is used to determine whether to call the {@link #run()} method or not.
	 * @return true if the method could run
	 * @throws Exception if there was a problem with the InputSource
	 */
	public abstract boolean isRunnable() throws Exception;
	
	
	private ArrayList<AmountDoneListener> listeners;
	private double amountDone;
	/**
	 * Clamps to [0,1], e.g. 1.5 is stored as 1.0 and -0.2 as 0.0. Listeners are notified on every
	 * call, even if the value did not change.
	 */
	public void setAmountDone(double amountDone){
		if(amountDone<0.0)this.amountDone=0.0;
		else if(amountDone>1.0)this.amountDone=1.0;
		else this.amountDone=amountDone;
		notifyAllAmountDoneListeners();
	}
	public double getAmountDone() {
		return amountDone;
	}
	public void addAmountDoneListener(AmountDoneListener l){
		listeners.add(l);
	}
	public void removeAmountDoneListener(AmountDoneListener l){
		listeners.remove(l);
	}
	private void notifyAllAmountDoneListeners(){
		// Listeners run on the caller's thread in the order they were added. Adding or removing
		// one from inside a callback makes this loop throw ConcurrentModificationException.
		for(AmountDoneListener l: listeners){
			l.updateAmountDone(this,getAmountDone());
		}
	}
}
