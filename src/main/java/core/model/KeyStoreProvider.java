package core.model;

import codec.asn1.ASN1Exception;
import codec.asn1.ASN1SequenceOf;
import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;
import codec.x509.CRLEntry;
import codec.x509.X509Crl;

import core.crypto.Asymmetric;
import core.crypto.Digest;
import core.crypto.Signatures;
import core.crypto.Symmetric;
import core.view.AbstractMainDialog;

import de.flexiprovider.common.util.ByteArrayUtils;
import de.flexiprovider.core.FlexiCoreProvider;
import de.flexiprovider.ec.FlexiECProvider;
import de.flexiprovider.nf.FlexiNFProvider;
import de.flexiprovider.pqc.FlexiPQCProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * This class handles all events and information regarding the KeyStore
 * object.
 */
public class KeyStoreProvider extends Observable{
	//Basic KeyStore type
	private final String TYPE = "JCEKS";
	//Observer argument types
	public static final int KEY_UPDATE = 0;
	/**
	 * Passed to notifyObservers so observers can tell which collection or state changed.
	 */
	public static final int ACCESS_UPDATE = 1;
	public static final int ASYMMETRIC_ALGO_UPDATE = 2;
	public static final int SYMMETRIC_ALGO_UPDATE = 3;
	public static final int DIGEST_ALGO_UPDATE = 4;
	public static final int SIGNATURE_ALGO_UPDATE = 5;
	/**
	 * All default providers.
	 */
	public final static Provider[] DEFAULTPROVIDERS = { new FlexiCoreProvider(), new FlexiECProvider(), new FlexiNFProvider(), new FlexiPQCProvider() };
	/**
	 * Directories always pass so the chooser can navigate. Files pass only with a ".keystore"
	 * extension, in any letter case.
	 */
	public final static FileFilter KEYSTOREFILEFILTER =	new FileFilter() {
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String ext = getExtension(f);
			if (ext == null) {
				return false;
			}
			if ("keystore".equals(ext)) {
				return true;
			} else {
				return false;
			}
		}

		public String getDescription() {
			return "KeyStore (*.keystore)";
		}

		private String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			// A leading or trailing dot gives no extension. For example, "a.KeyStore" yields
			// "keystore", while ".keystore" and "a." yield null.
			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext;
		}
	};
	//The KeyStore object
	private KeyStoreInterface keyStore = null;
	// The password used to protect key entries
	private char[] password = {'t','e','s','t'};
	//Used to hold the Algorithms supported by the version of Java being used, 
	// which includes of course the ALgorithms supported by the added FlexiProviders.
	private HashMap<String, Set<Integer>> symmAlgosWithStrenths = new HashMap<String, Set<Integer>>();
	private HashMap<String, Set<Integer>> asymmAlgosWithStrenths = new HashMap<String, Set<Integer>>();
	private Set<String> digestAlgos = new HashSet<String>();
	private Set<String> signAlgos = new HashSet<String>();
	//The Certificate Revocation Lists.
	//This is the true list of the revoked Certificates
	private ArrayList<X509Crl> crls = new ArrayList<X509Crl>();
	
	/**
	 * Used to collect all the Ciphers, Signatures, and Digests data into their respective collections.
	 * This acts as a sort of database for the algorithms supported by the current configuration.
	 * The data is taken from each class's respective getValidServices static method.
	 */
	public void refreshAlgoDataBase(){
		//Get the Digest Algos
		digestAlgos = Digest.getValidServices();
		// Observable drops a notification unless setChanged() comes first. Each collection sends
		// its own update code, so observers receive four separate updates.
		setChanged();
		notifyObservers(DIGEST_ALGO_UPDATE);
		//Get the Signature Algos
		signAlgos = Signatures.getValidServices();
		setChanged();
		notifyObservers(SIGNATURE_ALGO_UPDATE);
		//Get the Asymmetric Algos
		asymmAlgosWithStrenths = Asymmetric.getValidServices();
		setChanged();
		notifyObservers(ASYMMETRIC_ALGO_UPDATE);
		//Get the symmetric algos
		symmAlgosWithStrenths = Symmetric.getValidServices();
		setChanged();
		notifyObservers(SYMMETRIC_ALGO_UPDATE);
	}
	
	public Set<String> getDigestAlgos() {
		// The live set is returned, so changes made by callers reach observers only through the
		// setter.
		return digestAlgos;
	}
	
	public void setDigestAlgos(Set<String> digestAlgos) {
		this.digestAlgos = digestAlgos;
		setChanged();
		notifyObservers(DIGEST_ALGO_UPDATE);
	}
	
	public Set<String> getSignAlgos() {
		return signAlgos;
	}
	
	public void setSignAlgos(Set<String> signAlgos) {
		this.signAlgos = signAlgos;
		setChanged();
		notifyObservers(SIGNATURE_ALGO_UPDATE);
	}
	
	public HashMap<String, Set<Integer>> getAsymmAlgosWithStrenths() {
		return asymmAlgosWithStrenths;
	}
	
	public void setAsymmAlgosWithStrenths(HashMap<String, Set<Integer>> asymmAlgosWithStrenths) {
		this.asymmAlgosWithStrenths = asymmAlgosWithStrenths;
		setChanged();
		notifyObservers(ASYMMETRIC_ALGO_UPDATE);
	}
	
	public HashMap<String, Set<Integer>> getSymmAlgosWithStrenths() {
		return symmAlgosWithStrenths;
	}
	
	public void setSymmAlgosWithStrenths(HashMap<String, Set<Integer>> symmAlgosWithStrenths) {
		this.symmAlgosWithStrenths = symmAlgosWithStrenths;
		setChanged();
		notifyObservers(SYMMETRIC_ALGO_UPDATE);
	}
	
	private KeyStoreProvider() {
	}

	public static KeyStoreProvider getInstance() {
		// The holder class creates the singleton on the first call, and class initialisation makes
		// that thread-safe.
		return KeyStoreProviderHolder.instance;
	}

	private static class KeyStoreProviderHolder {
		private static KeyStoreProvider instance =  new KeyStoreProvider();
	}

	/**
	 * Creates a new empty keystore and overrides an existing keystore without warning.
	 *
	 * @throws Exception
	 */
	public void create() throws Exception {
		// discard() clears the FakeKeyStore singleton and drops the proxy, so getInstance builds a
		// fresh store of TYPE.
		discard();
		try {	
			keyStore = KeyStoreProtectionProxy.getInstance(TYPE);
			// A KeyStore must be loaded before use; null, null gives an empty store.
			keyStore.load(null, null);
		} catch (Exception e) {
			// On failure isLoaded() reports false. Observers are notified either way.
			keyStore = null;
			throw e;
		} finally {
			setChanged();
			notifyObservers(KEY_UPDATE);
		}
	}

	/**
	 * Is currently a KeyStore loaded.
	 *
	 * @return true, if is loaded
	 */
	public boolean isLoaded() {
		if(keyStore != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Loads a new KeyStore from a file into the WillowCA
	 *
	 * @param f The KeyStore file to load.
	 * @param password the password
	 * @throws Exception
	 */
	public void load(File f, char[] password) throws Exception {
		create();
		//Have to load the Crls first so that if any certificates
		//are loaded in the KeyStore that are in the crls can accounted for.
		try (FileInputStream in = new FileInputStream(f)) {
			loadCrls();
			keyStore.load(in, password);
		} catch (Exception e) {
			// A wrong password, file or CRL file leaves no key store loaded, not the empty one
			// from create(), so no later save overwrites the CRL file with an empty list.
			keyStore = null;
			throw e;
		} finally {
			setChanged();
			notifyObservers(KEY_UPDATE);
		}
	}

	/**
	 * Saves the KeyStore loaded into the WillowCA.
	 *
	 * @param f The File to be created to contain the KeyStore file
	 * @param password the password
	 * @throws Exception
	 */
	public void save(File f, char[] password) throws Exception {
		if (!isLoaded()) {
			throw new KeyStoreException("KeyStore has not been loaded.");
		}
		// CRLs are written to the default CRL path, not to f. A failure there reaches the caller
		// and the key store is not saved.
		storeCrls();
		try (FileOutputStream out = new FileOutputStream(f)) {
			keyStore.store(out, password);
		}
	}
	
	/**
	 * Forgets about the KeyStore that is currently loaded into WillowCA, without saving it first.
	 */
	public void discard(){
		// No-op when nothing is loaded, so no notification is sent.
		if (!isLoaded()){
			return;
		}
		// Runs through the proxy. "clear" contains neither "set" nor "delete", so it also works in
		// read-only mode.
		keyStore.clear();
		//Clear the Proxy since a new KeyStore needs a new proxy to be doing its job
		KeyStoreProtectionProxy.dropInstance();
		keyStore = null;
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Contains entry by a given alias.
	 *
	 * @param alias The alias of the entry to be checked on.
	 * @return true if there is an entry with the alias, otherwise false.
	 * @throws Exception
	 */
	public boolean containsEntry(String alias) throws Exception {
		if (!isLoaded()){
			return false;
		}
		return keyStore.containsAlias(alias);
	}

	/**
	 * Retrieves the entry by its alias.
	 *
	 * @param alias The alias of the entry.
	 * @return The entry associated with the alias, or null if none.
	 * @throws Exception
	 */
	public Entry getEntry(String alias) throws Exception {
		if (!isLoaded()){
			return null;
		}
		// Trusted certificates are read without protection. Key entries need the same shared
		// password that insertEntry stores them with.
		if (keyStore.isCertificateEntry(alias)) {//If the entry is just a Trusted Certificate Entry 
			return keyStore.getEntry(alias, null);
		} else {//Entry is either a PrivateKeyEntry or a SecretKeyEntry
			return keyStore.getEntry(alias, new PasswordProtection(password));
		}
	}

	/**
	 * Gets the alias from a given entry
	 *
	 * @param e The entry to have its alias found.
	 * @return The alias of the entry. If not entry shows up null.
	 * @throws Exception
	 */
	public String getAlias(Entry e) throws Exception {
		if (!isLoaded()){
			return null;
		}
		// Linear scan comparing encoded bytes, so an Entry read separately from the store still
		// matches. The first matching alias wins; null if none.
		Enumeration<String> iter = getAllAliases();
		String alias;
		while (iter.hasMoreElements()) {
			alias = iter.nextElement();
			Entry element = getEntry(alias);
			// Entries of another class are skipped without comparing.
			if (element.getClass().equals(e.getClass())) {
				if (element instanceof SecretKeyEntry) {
					if (ByteArrayUtils.equals(((SecretKeyEntry) element).getSecretKey().getEncoded(), ((SecretKeyEntry) e).getSecretKey().getEncoded())) {
						return alias;
					}
				} else if (element instanceof TrustedCertificateEntry) {
					if (ByteArrayUtils.equals(((TrustedCertificateEntry) element).getTrustedCertificate().getEncoded(), ((TrustedCertificateEntry) e).getTrustedCertificate().getEncoded())) {
						return alias;
					}
				} else if (element instanceof PrivateKeyEntry) {
					// A PrivateKeyEntry matches only when both the key and its certificate
					// encodings are equal.
					if (ByteArrayUtils.equals(((PrivateKeyEntry) element).getPrivateKey().getEncoded(), ((PrivateKeyEntry) e).getPrivateKey().getEncoded()) && ByteArrayUtils.equals(((PrivateKeyEntry) element).getCertificate().getEncoded(), ((PrivateKeyEntry) e).getCertificate().getEncoded())) {
						return alias;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the true certificate and key pair by its serial number.
	 *
	 * @param id The serial number in the certificate. Used to locate certificate and key pair.
	 * @return The certificate and key associated with the serial number, or null if none are found.
	 * @throws Exception
	 */
	public PrivateKeyEntry getPrivateKeyEntryByCertificateId(BigInteger id) throws Exception {
		if (!isLoaded()){
			return null;
		}
		Iterator iter = getAllEntries().iterator();
		while (iter.hasNext()) {
			Entry element = (Entry) iter.next();
			if (element instanceof PrivateKeyEntry) {
				PrivateKeyEntry privateKeyEntry = (PrivateKeyEntry) element;
				// Requires X.509 certificates, or the cast throws. With duplicate serials, the
				// first entry in alias order is returned.
				if (((X509Certificate) privateKeyEntry.getCertificate()).getSerialNumber().equals(id)) {
					return privateKeyEntry;
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieve a certificate by serial number
	 *
	 * @param id The serial number in the certificate. Used to locate certificate and key pair.
	 * @return The certificate associated with the serial number, or null if none are found.
	 * @throws Exception
	 */
	public TrustedCertificateEntry getTrustedCertificateEntryByCertificateId(BigInteger id) throws Exception {
		if (!isLoaded()){
			return null;
		}
		Iterator iter = getAllEntries().iterator();
		while (iter.hasNext()) {
			Entry element = (Entry) iter.next();
			if (element instanceof TrustedCertificateEntry) {
				TrustedCertificateEntry trustedCertEntry = (TrustedCertificateEntry) element;
				// Requires X.509 certificates, or the cast throws. The first entry with the serial
				// is returned.
				if (((X509Certificate) trustedCertEntry.getTrustedCertificate()).getSerialNumber().equals(id)) {
					return trustedCertEntry;
				}
			}
		}
		return null;
	}

	/**
	 * Inserts an entry under an alias into the KeyStore.
	 *
	 * @param alias The alias of the entry.
	 * @param entry The Entry to be inserted.
	 * @throws Exception
	 */
	public void insertEntry(String alias, Entry entry) throws Exception {
		if (!isLoaded()){
			return;
		}
		//If the Entry is a SecretKeyEntry or a PrivateKeyEntry, then it needs a password
		//in order to protect it.
		if ((entry instanceof SecretKeyEntry) || (entry instanceof PrivateKeyEntry)) {
			keyStore.setEntry(alias, entry, new PasswordProtection(password));
		} else if (entry instanceof TrustedCertificateEntry) {
			keyStore.setEntry(alias, entry, null);
		}
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Removes an existing entry from the keystore.
	 *
	 * @param alias The alias of the entry
	 * @throws Exception
	 */
	public void removeEntry(String alias) throws Exception {
		if (!isLoaded()){
			return;
		}
		keyStore.deleteEntry(alias);
		setChanged();
		notifyObservers(KEY_UPDATE);
	}
	
	/**
	 * Removes all entries in the KeyStore.
	 *
	 * @throws Exception
	 */
	public void removeAllEntries() throws Exception {
		if (!isLoaded()){
			return;
		}
		// Each removal sends its own KEY_UPDATE, followed by one more at the end.
		Enumeration<String> aliases = getAllAliases();
		while (aliases.hasMoreElements()) {
			removeEntry(aliases.nextElement());
		}
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Updates an existing entry of an WillowKey.
	 *
	 * @param alias The alias of the entry to be updated.
	 * @param newEntry The updated entry depending on the type of WillowKey it is.
	 * @throws Exception
	 */
	public void updateEntry(String alias, Entry newEntry) throws Exception {
		if (!isLoaded()){
			return;
		}
		// If insertion throws, the alias stays removed. In read-only mode deleteEntry already
		// throws, so nothing changes.
		removeEntry(alias);
		insertEntry(alias, newEntry);
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Retrieves all entries of the KeyStore.
	 *
	 * @return A collection of all entries in the KeyStore.
	 * @throws Exception
	 */
	public Collection<Entry> getAllEntries() throws Exception {
		if (!isLoaded()){
			return new ArrayList<Entry>();
		}
		ArrayList<Entry> entries = new ArrayList<Entry>();
		Enumeration<String> aliases = getAllAliases();
		while (aliases.hasMoreElements()) {
			// Each entry is read with getEntry, so key entries need the shared password.
			entries.add(getEntry(aliases.nextElement()));
		}
		return entries;
	}

	/**
	 * Gets all aliases of the KeyStore.
	 *
	 * @return A enumeration of all aliases of the entries in the KeyStore.
	 * @throws Exception
	 */
	public Enumeration<String> getAllAliases() throws Exception {
		// An empty enumeration when nothing is loaded, so callers can iterate without a null
		// check.
		return isLoaded() ? keyStore.aliases() : new Vector<String>().elements();
	}

	public boolean isReadOnly() {
		// Reported as read-only when nothing is loaded, whatever the proxy flag holds.
		if(!isLoaded()){ return true; }
		return KeyStoreProtectionProxy.isReadOnly();
	}

	public void setReadOnly(boolean b) {
		// The flag is static in the proxy, so it persists across create(), load() and discard().
		KeyStoreProtectionProxy.setReadOnly(b);
		setChanged();
		notifyObservers(ACCESS_UPDATE);
	}
	
	/**
	 * Adds a crl to the current list of the crls in the KeyStoreProvider.
	 *
	 * @param crl The certificate revokation list to be added to the KeyStoreProvider
	 */
	public void addCrl(X509Crl crl) {
		// Duplicates are kept. The CRL list lives beside the key store and is saved only by
		// save().
		crls.add(crl);
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Removes crl from the current list of the crls in the KeyStoreProvider.
	 *
	 * @param crl the certificate revocation list to be removed from the KeyStoreProvider
	 */
	public void removeCrl(X509Crl crl) {
		// Removes the first element equal to crl, if any, and notifies either way.
		crls.remove(crl);
		setChanged();
		notifyObservers(KEY_UPDATE);
	}

	/**
	 * Gets the list of crls in the KeyStoreProvider.
	 *
	 * @return The crl list
	 */
	public ArrayList<X509Crl> getCrls() {
		// The live list is returned, so callers changing it bypass observer notification.
		return crls;
	}
	
	/**
	 * Gets the list of revoked serials based off the current crl list.
	 *
	 * @return The current list of revoked serials.
	 */
	public ArrayList<BigInteger> getRevokedSerials() {
		ArrayList<BigInteger> serials = new ArrayList<BigInteger>();
		for (X509Crl crl : crls) {
			// A serial revoked in several CRLs appears once per CRL.
			for (Object o : crl.getRevokedCertificates()) {
				serials.add(((CRLEntry)o).getSerialNumber());
			}
		}
		return serials;
	}
	
	/**
	 * Stores the list of the crls in the KeyStoreProvider.
	 */
	private void storeCrls() throws ASN1Exception, IOException {
		// All CRLs are encoded as one DER SEQUENCE OF, which loadCrls decodes back. The file is
		// overwritten on every save.
		ASN1SequenceOf crlSeq = new ASN1SequenceOf(X509Crl.class, crls.size());
		crlSeq.addAll(crls);
		try (DEREncoder enc = new DEREncoder(new FileOutputStream(AbstractMainDialog.getInstance().getDefaultCRLPath()))) {
			crlSeq.encode(enc);
		}
	}
	
	/**
	 * Loads the list of the crls in the KeyStoreProvider.
	 */
	private void loadCrls() throws ASN1Exception, IOException {
		if (new File(AbstractMainDialog.getInstance().getDefaultCRLPath()).exists()) {
			// Replaced before decoding, so a decode failure leaves an empty list rather than the
			// previous one. A missing file also gives an empty list.
			crls = new ArrayList<X509Crl>();
			ASN1SequenceOf crlSeq = new ASN1SequenceOf(X509Crl.class);
			try (DERDecoder dec = new DERDecoder(new FileInputStream(AbstractMainDialog.getInstance().getDefaultCRLPath()))) {
				crlSeq.decode(dec);
			}
			for (Object o : crlSeq.getCollection()) {
				crls.add((X509Crl) o);
			}
		} else { crls = new ArrayList<X509Crl>(); }
	}
}
