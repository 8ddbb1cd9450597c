// Stand-in for the outside JCA provider library: secret key generator that hands the work on to
// BouncyCastle and returns the provider's own key class.
package de.flexiprovider.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.function.Function;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates 128, 192 or 256 bit keys with BouncyCastle and wraps their bytes in a key class
 * with a public {@code (byte[])} constructor.
 */
class SecretKeyGeneratorSpi extends KeyGeneratorSpi {

	private final KeyGenerator generator;
	private final Function<byte[], SecretKey> make;

	SecretKeyGeneratorSpi(Provider bc, String algorithm, Function<byte[], SecretKey> make) {
		try {
			generator = KeyGenerator.getInstance(algorithm, bc);
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e);
		}
		this.make = make;
	}

	@Override
	protected void engineInit(SecureRandom random) {
		generator.init(random);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		generator.init(params, random);
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		if (keysize != 128 && keysize != 192 && keysize != 256) {
			throw new InvalidParameterException("unsupported key size: " + keysize);
		}
		generator.init(keysize, random);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		return make.apply(generator.generateKey().getEncoded());
	}
}
