package core.crypto.threads;

import core.crypto.Symmetric;

import java.util.HashMap;
import java.util.Set;

/**
 * The main purpose of this Runnable is to collect all the supported Symmetric algorithms during
 * startup. However it can be reused elsewhere.
 */
public class SymmetricServicesThread implements Runnable {
	
	/**
	 * Stays null until run() has completed. Join the thread running this before calling
	 * getServices(), since the field is not volatile.
	 */
	HashMap<String, Set<Integer>> services = null;

	public void run() {
		services = Symmetric.getValidServices();
	}
	
	/**
	 * The main use of this method is to collect data after the thread has finished.
	 * @return The collected Symmetric algorithms with supported key strengths.
	 */
	public HashMap<String, Set<Integer>> getServices() {
		return services;
	}
}
