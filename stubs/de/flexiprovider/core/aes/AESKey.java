// Stand-in for the outside JCA provider library: AES secret key.
package de.flexiprovider.core.aes;

import de.flexiprovider.common.RawSecretKey;

/**
 * An AES secret key.
 */
public class AESKey extends RawSecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an AES key from its raw bytes.
	 */
	public AESKey(byte[] key) {
		super(key, "AES");
	}
}
