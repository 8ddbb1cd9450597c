package core.crypto.threads;

import core.crypto.Signatures;

import java.util.Set;

/**
 * The main purpose of this Runnable is to collect all the supported Signatures algorithms during
 * startup. However it can be reused elsewhere.
 */
public class SignatureServicesThread implements Runnable {
	
	/**
	 * Null until run() completes; join the thread running this before calling getServices().
	 */
	Set<String> services = null;

	public void run() {
		services = Signatures.getValidServices();
	}
	
	/**
	 * The main use of this method is to collect data after the thread has finished.
	 * @return The collected Signature algorithms
	 */
	public Set<String> getServices() {
		return services;
	}
}
