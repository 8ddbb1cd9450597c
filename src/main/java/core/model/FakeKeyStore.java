/*
 * Hands out one shared KeyStore built straight from a provider's KeyStore service, held in a
 * static field so that every later lookup returns that same object until clear() resets it.
 * getInstanceFromProviders tries the installed providers in order, and getInstanceFromProvider
 * does the lookup for a single provider. Once an instance exists, both methods return it whatever
 * type is asked for.
 */
package core.model;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import sun.security.jca.GetInstance;
import sun.security.jca.GetInstance.Instance;

/**
 * The Class FakeKeyStore implements an unmodified KeyStore.
 * This can be used to get around the security of KeyStoreProtectionProxy.
 */
public class FakeKeyStore extends KeyStore implements KeyStoreInterface {
	private static FakeKeyStore fakeKS = null;
	
	public static FakeKeyStore getInstanceFromProviders(String type) throws KeyStoreException {
		if(fakeKS != null) { return fakeKS; }
		Provider[] providers = Security.getProviders();
		// The counter advances only when a provider throws, and the first success returns at once,
		// so with providers A, B and C where only B offers the type, B's instance is returned
		// after A fails.
		for(int i = 0; i < providers.length;) {
			try {
				return getInstanceFromProvider(type, providers[i]);
			} catch (KeyStoreException e) {
				fakeKS = null;
				i++;
			}
		}
		// not found
		throw new KeyStoreException(type + " not found");
	}
	
	public static FakeKeyStore getInstanceFromProvider(String type, Provider provider) throws KeyStoreException {
		if(fakeKS != null) { return fakeKS; }
		if(provider == null) {
			throw new IllegalArgumentException("Illegal provider");
		}
		try {
			Provider.Service service = provider.getService("KeyStore", type);
			Instance inst = GetInstance.getInstance(service, KeyStoreSpi.class);
			// The casts take the KeyStoreSpi from the first slot of the instance array and its
			// Provider from the second.
			fakeKS = new FakeKeyStore((KeyStoreSpi)inst.toArray()[0], (Provider)inst.toArray()[1], type);
			return fakeKS;
		} catch (NoSuchAlgorithmException nsae) {
			throw new KeyStoreException(type + " not found");
		} catch (NullPointerException npe) {
			throw new KeyStoreException(type + " not found");
		}
	}
	

	private FakeKeyStore(KeyStoreSpi keyStoreSpi, Provider provider,
			String type) {
		super(keyStoreSpi, provider, type);
	}
	
	/**
	 * Clears the FakeKeyStore so that a new one can be generated.
	 */
	public void clear(){
		// The cache is static, so this resets it for all callers and lets the next lookup build a
		// new key store.
		fakeKS = null;
	}
	/**
	 * @see KeyStore#getInstance(String, Provider)
	 */
	public static KeyStore getInstance(String type, Provider provider) throws KeyStoreException {
		return getInstanceFromProvider(type, provider);
	}

	/**
	 * @see KeyStore#getInstance(String)
	 */
	public static KeyStore getInstance(String type) throws KeyStoreException {
		return getInstanceFromProviders(type);
	}
}
