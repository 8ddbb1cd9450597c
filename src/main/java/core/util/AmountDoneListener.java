package core.util;

/**
 * This class implements (amount) observer pattern, it's also possible to use
 * this pattern in progressive updates while function is running
 * 
 *
 */
public interface AmountDoneListener {
	/**
	 * This method is to inform the interested about the update
	 * @param source the source this update came from
	 * @param newAmount the new amountDone [0,1]
	 */
	public void updateAmountDone(Function source, double newAmount);

}
