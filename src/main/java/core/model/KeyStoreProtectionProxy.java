package core.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlException;
import java.security.KeyStoreException;

/**
 * The Class KeyStoreProtectionProxy is a proxy invocation handler for the KeyStoreInterface
 * object which offers the possibility for a readonly access.
 */

class KeyStoreProtectionProxy implements InvocationHandler {
	private KeyStoreInterface ks;
	/**
	 * Static, so the mode applies to every proxy and survives dropInstance().
	 */
	private static boolean readOnly = false;
	private static KeyStoreInterface proxy = null;

	/**
	 * Cached after the first call. keyStoreType is ignored until dropInstance() clears the cache.
	 */
	public static KeyStoreInterface getInstance(String keyStoreType) throws KeyStoreException {
		if(proxy != null){ return proxy; }
		// KeyStoreInterface is package-private, so the proxy needs a class loader from this
		// package.
		proxy = (KeyStoreInterface) Proxy.newProxyInstance(KeyStoreProvider.getInstance().getClass().getClassLoader(),
		new Class[] {KeyStoreInterface.class}, new KeyStoreProtectionProxy(keyStoreType));
		return proxy;
	}
	
	/**
	 * Used to clear out the KeyStoreProtectionProxy singleton. 
	 * This is needed in that situation where a new KeyStore will be 
	 * created and no longer needs it's old protection proxy.
	 */
	public static void dropInstance(){
		proxy = null;
	}


	private KeyStoreProtectionProxy (String keyStoreType) throws KeyStoreException {
		ks = FakeKeyStore.getInstanceFromProviders(keyStoreType);		
	}

	/* (non-Javadoc)
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (hasAccessPermission(proxy, method, args)) {
			try {
				return method.invoke(ks, args);
			} catch (InvocationTargetException e) {
				// The key store's own exception, e.g. a wrong password, reaches the caller as is.
				throw e.getCause();
			}
		}
		else {
			throw new AccessControlException("access denied");
		}
	}

	/**
	 * In case of readOnly mode methods whose names contain set or delete are not permitted to be called.
	 *
	 * @param proxy the proxy
	 * @param method the method
	 * @param args the args
	 * @return true, if successful
	 * @throws AccessControlException the access control exception
	 */
	private static boolean hasAccessPermission(Object proxy, Method method, Object[] args)
	throws AccessControlException {
		// Matches by substring, so setKeyEntry, setEntry, setCertificateEntry and deleteEntry are
		// blocked, while load, store and clear stay allowed. The AccessControlException is
		// unchecked and reaches the caller as is.
		if (readOnly && (method.getName().contains("set") || method.getName().contains("delete"))) {
			throw new AccessControlException("Read-only access permitted. No access to " + method.getName() +
			"() in the class java.security.KeyStore!");
		}
		return true;
	}

	/**
	 * Checks if is read only.
	 *
	 * @return true, if is read only
	 */
	public static boolean isReadOnly(){
		return readOnly;
	}

	/**
	 * Sets the read only.
	 *
	 * @param b true, if set readOnly mode
	 */
	public static void setReadOnly(boolean b) {
		readOnly = b;
	}
}
