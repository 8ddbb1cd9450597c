// Stand-in for the outside JCA provider library: RC6 secret key.
package de.flexiprovider.core.rc6;

import de.flexiprovider.common.RawSecretKey;

/**
 * An RC6 secret key.
 */
public class RC6Key extends RawSecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an RC6 key from its raw bytes.
	 */
	public RC6Key(byte[] key) {
		super(key, "RC6");
	}
}
