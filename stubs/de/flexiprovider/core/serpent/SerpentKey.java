// Stand-in for the outside JCA provider library: Serpent secret key.
package de.flexiprovider.core.serpent;

import de.flexiprovider.common.RawSecretKey;

/**
 * A Serpent secret key.
 */
public class SerpentKey extends RawSecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a Serpent key from its raw bytes.
	 */
	public SerpentKey(byte[] key) {
		super(key, "Serpent");
	}
}
