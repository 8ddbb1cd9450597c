package core.crypto.threads;

import core.crypto.Digest;

import java.util.Set;

/**
 * The main purpose of this Runnable is to collect all the supported Digest algorithms during
 * startup. However it can be reused elsewhere.
 */
public class DigestServicesThread implements Runnable {
	
	/**
	 * Null until run() completes; join the thread running this before calling getServices().
	 */
	Set<String> services = null;

	public void run() {
		services = Digest.getValidServices();
	}
	
	/**
	 * The main use of this method is to collect data after the thread has finished.
	 * @return The collected Digest algorithms
	 */
	public Set<String> getServices() {
		return services;
	}
}
