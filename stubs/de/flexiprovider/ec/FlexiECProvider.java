// Stand-in for the outside JCA provider library: its elliptic curve provider, handing the work
// on to BouncyCastle.
package de.flexiprovider.ec;

import de.flexiprovider.common.StandInProvider;

/**
 * ECDSA key pairs, keys and signatures.
 */
public class FlexiECProvider extends StandInProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the provider "FlexiEC".
	 */
	public FlexiECProvider() {
		super("FlexiEC", "Elliptic curve provider: ECDSA");
		add(BC, "KeyPairGenerator", "ECDSA", "ECDSA");
		add(BC, "KeyFactory", "ECDSA", "ECDSA", "EC");
		for (String md : new String[] { "SHA1", "SHA256", "SHA384", "SHA512" }) {
			add(BC, "Signature", md + "withECDSA", md + "withECDSA");
		}
	}
}
