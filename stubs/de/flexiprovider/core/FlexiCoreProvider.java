// Stand-in for the outside JCA provider library: its core provider, handing the work on to
// BouncyCastle.
package de.flexiprovider.core;

import java.security.Security;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.function.Function;

import javax.crypto.SecretKey;

import de.flexiprovider.common.StandInProvider;
import de.flexiprovider.core.aes.AESKey;
import de.flexiprovider.core.rc6.RC6Key;
import de.flexiprovider.core.serpent.SerpentKey;
import de.flexiprovider.core.twofish.TwofishKey;

/**
 * Message digests, block ciphers with their key generators, RSA and DSA.
 */
public class FlexiCoreProvider extends StandInProvider {

	private static final long serialVersionUID = 1L;

	// Lets the JDK's JCEKS key store read back this provider's secret key classes.
	static {
		if (System.getProperty("jceks.key.serialFilter") == null) {
			System.setProperty("jceks.key.serialFilter",
					"de.flexiprovider.**;" + Security.getProperty("jceks.key.serialFilter"));
		}
	}

	/**
	 * Creates the provider "FlexiCore".
	 */
	public FlexiCoreProvider() {
		super("FlexiCore", "Core provider: digests, block ciphers, RSA, DSA");
		for (String md : new String[] { "MD4", "MD5", "RIPEMD128", "RIPEMD160", "SHA1", "SHA256", "SHA384", "SHA512" }) {
			add(BC, "MessageDigest", md, md);
		}
		addBlockCipher("AES", AESKey::new);
		addBlockCipher("RC6", RC6Key::new);
		addBlockCipher("Serpent", SerpentKey::new);
		addBlockCipher("Twofish", TwofishKey::new);

		add(BC, "KeyPairGenerator", "RSA", SizedKeyPairGenerator.class, () -> new SizedKeyPairGenerator(BC, "RSA",
				size -> size < 512 ? null : new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4)), "RSA");
		add(BC, "KeyFactory", "RSA", "RSA");
		add(BC, "Cipher", "RSA", BlockwiseCipherSpi.class, () -> new BlockwiseCipherSpi(BC));
		for (String md : new String[] { "MD5", "SHA1", "SHA256", "SHA384", "SHA512" }) {
			add(BC, "Signature", md + "withRSA", md + "withRSA");
		}

		add(BC, "KeyPairGenerator", "DSA", "DSA");
		add(BC, "KeyFactory", "DSA", "DSA");
		add(BC, "Signature", "SHA1withDSA", "SHA1withDSA");
		add(BC, "Signature", "SHA256withDSA", "SHA256withDSA");
	}

	// Key generator and cipher (modes with a zero default IV) of one algorithm.
	private void addBlockCipher(String algorithm, Function<byte[], SecretKey> key) {
		add(BC, "KeyGenerator", algorithm, SecretKeyGeneratorSpi.class, () -> new SecretKeyGeneratorSpi(BC, algorithm, key));
		add(BC, "Cipher", algorithm, ZeroIvCipherSpi.class, () -> new ZeroIvCipherSpi(BC, algorithm));
	}
}
