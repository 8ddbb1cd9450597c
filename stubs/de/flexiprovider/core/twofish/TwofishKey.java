// Stand-in for the outside JCA provider library: Twofish secret key.
package de.flexiprovider.core.twofish;

import de.flexiprovider.common.RawSecretKey;

/**
 * A Twofish secret key.
 */
public class TwofishKey extends RawSecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a Twofish key from its raw bytes.
	 */
	public TwofishKey(byte[] key) {
		super(key, "Twofish");
	}
}
