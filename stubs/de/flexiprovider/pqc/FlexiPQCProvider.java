// Stand-in for the outside JCA provider library: its post-quantum provider, handing the work on
// to BouncyCastle's post-quantum provider.
package de.flexiprovider.pqc;

import java.security.Provider;

import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.SPHINCS256KeyGenParameterSpec;

import de.flexiprovider.common.StandInProvider;

/**
 * SPHINCS-256 key pairs (size 256: SHA512-256 tree), keys and SHA512 signatures.
 */
public class FlexiPQCProvider extends StandInProvider {

	private static final long serialVersionUID = 1L;

	private static final Provider BCPQC = new BouncyCastlePQCProvider();

	/**
	 * Creates the provider "FlexiPQC".
	 */
	public FlexiPQCProvider() {
		super("FlexiPQC", "Post-quantum provider: SPHINCS-256");
		add(BCPQC, "KeyPairGenerator", "SPHINCS256", SizedKeyPairGenerator.class, () -> new SizedKeyPairGenerator(BCPQC,
				"SPHINCS256", size -> size == 256 ? new SPHINCS256KeyGenParameterSpec(SPHINCS256KeyGenParameterSpec.SHA512_256) : null),
				"SPHINCS256");
		add(BCPQC, "KeyFactory", "SPHINCS256", "SPHINCS256");
		add(BCPQC, "Signature", "SHA512withSPHINCS256", "SHA512withSPHINCS256");
	}
}
