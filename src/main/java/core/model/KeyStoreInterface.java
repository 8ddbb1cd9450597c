/*
 * Lists public KeyStore operations with the same signatures, so FakeKeyStore meets every one
 * except clear() through the methods it inherits from KeyStore. KeyStoreProtectionProxy can then
 * create a dynamic proxy of this type and forward each call to that key store. The interface is
 * package-private, so only code in core.model can use it.
 */
package core.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * The Interface KeyStoreInterface is used to be able to create a real KeyStore wrapped in a KeyStoreProtectionProxy and a FakeKeyStore which implements an unmodified
 * KeyStore at the same time.
 */
interface KeyStoreInterface {
	public Provider getProvider();
	public String getType();
	public Key getKey(String alias, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;
	public Certificate[] getCertificateChain(String alias) throws KeyStoreException;
	public Certificate getCertificate(String alias) throws KeyStoreException;
	public Date getCreationDate(String alias) throws KeyStoreException;
	/**
	 * Both setKeyEntry forms, setEntry, setCertificateEntry and deleteEntry have names that
	 * contain set or delete, so the protection proxy refuses them in read-only mode.
	 */
	public void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException;
	public void setKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException;
	public KeyStore.Entry getEntry(String alias, KeyStore.ProtectionParameter protParam) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException;
	public void setEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException;
	public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException;
	public void deleteEntry(String alias) throws KeyStoreException;
	public Enumeration aliases() throws KeyStoreException;
	public boolean containsAlias(String alias) throws KeyStoreException;
	public int size() throws KeyStoreException;
	public boolean isKeyEntry(String alias) throws KeyStoreException;
	public boolean isCertificateEntry(String alias) throws KeyStoreException;
	public String getCertificateAlias(Certificate cert) throws KeyStoreException;
	/**
	 * Neither store nor load contains set or delete, so both stay callable in read-only mode.
	 */
	public void store(OutputStream stream, char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;
	public void load(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException;
	/**
	 * KeyStore has no clear() method; FakeKeyStore adds it to reset its shared cached instance.
	 */
	public void clear();
}
