package core.crypto.threads;

import core.crypto.Asymmetric;

import java.util.HashMap;
import java.util.Set;

/**
 * The main purpose of this Thread is to collect all the supported Asymmetric algorithms during
 * startup. However it can be reused elsewhere.
 */
public class AsymmetricServicesThread extends Thread {
	
	/**
	 * Stays null until run() has completed. Read it only after join(), since the field is not
	 * volatile.
	 */
	HashMap<String, Set<Integer>> services = null;

	@Override
	public void run() {
		services = Asymmetric.getValidServices();
	}
	
	/**
	 * The main use of this method is to collect data after the thread has finished.
	 * @return The collected Asymmetric algorithms with supported key strengths
	 */
	public HashMap<String, Set<Integer>> getServices() {
		// Returns null if run() has not finished or has not been started.
		return services;
	}
}
