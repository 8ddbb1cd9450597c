// Stand-in for the outside JCA provider library: base of its secret key classes.
package de.flexiprovider.common;

import javax.crypto.SecretKey;

/**
 * A secret key given by its raw bytes. Subclasses fix the algorithm and have a public
 * {@code (byte[])} constructor.
 */
public abstract class RawSecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte[] key;
	private final String algorithm;

	/**
	 * Creates a key of the algorithm from a copy of the bytes.
	 */
	protected RawSecretKey(byte[] key, String algorithm) {
		this.key = key.clone();
		this.algorithm = algorithm;
	}

	/**
	 * Returns the algorithm name.
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Returns "RAW".
	 */
	public String getFormat() {
		return "RAW";
	}

	/**
	 * Returns a copy of the key bytes.
	 */
	public byte[] getEncoded() {
		return key.clone();
	}
}
