// Stand-in for the outside JCA provider library: common base of the four providers, which
// register chosen BouncyCastle services under the program's algorithm names.
package de.flexiprovider.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A provider whose services are all registered in the constructor, so that its contents, and
 * with them {@link #hashCode()}, are the same on every run.
 */
public abstract class StandInProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/**
	 * BouncyCastle's provider, used for look-ups only and never installed.
	 */
	protected static final Provider BC = new BouncyCastleProvider();

	/**
	 * Creates an empty provider.
	 */
	protected StandInProvider(String name, String info) {
		super(name, "1.0", info);
	}

	/**
	 * Registers the service of bc for bcNames[0] as type.name, with the names and aliases (OIDs
	 * included) that bc has for every one of bcNames.
	 */
	protected void add(Provider bc, String type, String name, String... bcNames) {
		putService(new Service(this, type, name, bc.getService(type, bcNames[0]).getClassName(),
				aliases(bc, type, name, bcNames), null));
	}

	/**
	 * Registers type.name with instances from make (of class impl) and the aliases of bcNames.
	 */
	protected void add(Provider bc, String type, String name, Class<?> impl, Supplier<Object> make, String... bcNames) {
		putService(new Service(this, type, name, impl.getName(), aliases(bc, type, name, bcNames), null) {
			@Override
			public Object newInstance(Object parameter) {
				return make.get();
			}
		});
	}

	private static List<String> aliases(Provider bc, String type, String name, String... bcNames) {
		TreeSet<String> aliases = new TreeSet<String>();
		String prefix = "Alg.Alias." + type + ".";
		for (String bcName : bcNames) {
			String canonical = bc.getService(type, bcName).getAlgorithm();
			aliases.add(canonical);
			for (Object key : bc.keySet()) {
				if (((String) key).startsWith(prefix) && canonical.equals(bc.get(key))) {
					aliases.add(((String) key).substring(prefix.length()));
				}
			}
		}
		aliases.removeIf(a -> a.equalsIgnoreCase(name));
		return new ArrayList<String>(aliases);
	}

	/**
	 * A key pair generator of bc whose {@code initialize(int)} goes through a parameter spec;
	 * sizes for which the spec function gives null are refused.
	 */
	protected static class SizedKeyPairGenerator extends KeyPairGeneratorSpi {

		private final KeyPairGenerator kpg;
		private final IntFunction<AlgorithmParameterSpec> spec;

		/**
		 * Wraps bc's generator for algorithm.
		 */
		public SizedKeyPairGenerator(Provider bc, String algorithm, IntFunction<AlgorithmParameterSpec> spec) {
			try {
				kpg = KeyPairGenerator.getInstance(algorithm, bc);
			} catch (NoSuchAlgorithmException e) {
				throw new ProviderException(e);
			}
			this.spec = spec;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			AlgorithmParameterSpec s = spec.apply(keysize);
			if (s == null) {
				throw new InvalidParameterException("unsupported key size: " + keysize);
			}
			try {
				kpg.initialize(s, random);
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidParameterException(e.getMessage());
			}
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			kpg.initialize(params, random);
		}

		@Override
		public KeyPair generateKeyPair() {
			return kpg.generateKeyPair();
		}
	}
}
