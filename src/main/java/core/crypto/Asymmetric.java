package core.crypto;

import codec.x509.X509Certificate;

import core.model.KeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

/**
 * Wrapper class for asymmetric cryptographic methods
 */
public class Asymmetric {

	static Logger logger = Logger.getLogger(Asymmetric.class);
	/**
	 * Certificate start Tag
	 */
	public static final String CERT_START_TAG = "-----BEGIN CERTIFICATE-----";
	/**
	 * Certificate end tag
	 */
	public static final String CERT_END_TAG = "-----END CERTIFICATE-----";
	/**
	 * Padding
	 */
	public static final String MODE_PADDING = "";
	
	/**
	 * Preventing instantiation of utility class
	 */
	private Asymmetric(){
	}
	
	/**
	 * Asymmetric encryption of a byte array using a public key
	 * @param in bytearray
	 * @param publicKey key to use
	 * @param buffersize to read in bytes
	 * @return encrypted byte array
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws IOException ioexception
	 * @throws InterruptedException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
	public static byte[] encrypt(byte[] in, PublicKey publicKey, int buffersize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InterruptedException, IllegalBlockSizeException, BadPaddingException {
		ByteArrayInputStream bis = new ByteArrayInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		encrypt(bis,bos,publicKey,buffersize);

		return bos.toByteArray();
	}

	/**
	 * Asymmetric encryption of a string using a key
	 * @param in string
	 * @param publicKey key to use
	 * @param buffersize to read in bytes
	 * @return encrypted string
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws IOException ioexception
	 * @throws InterruptedException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
	public static String encrypt(String in, PublicKey publicKey, int buffersize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InterruptedException, IllegalBlockSizeException, BadPaddingException {
		// The input goes through the platform default charset, the result through ISO-8859-1,
		// which keeps every ciphertext byte.
		return new String(encrypt(in.getBytes(), publicKey, buffersize), "ISO-8859-1");
	}

	/**
	 * Asymmetric encryption of file
	 * @param inputFile input file to encrypt
	 * @param outputFile output file 
	 * @param publicKey key to use
	 * @param buffersize to use
	 * @throws FileNotFoundException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
	public static void encrypt(File inputFile, File outputFile, PublicKey publicKey, int buffersize) throws FileNotFoundException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException, IllegalBlockSizeException, BadPaddingException {
		// Both streams are closed here, also if encrypt throws; when it returns, fos has already
		// been closed through the cipher stream.
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(outputFile);

		try {
			encrypt(fis, fos, publicKey, buffersize);
		} finally {
			fis.close();
			fos.close();
		}
	}

	/**
	 * Asymmetric encryption of a inputstream to an outputstream wrapper for cipherin/outputstream
	 * @param fis inputstream
	 * @param fos outputstream
	 * @param publicKey key to use
	 * @param buffersize to use
	 * @throws InterruptedException
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws IOException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
	public static void encrypt(InputStream fis, OutputStream fos, PublicKey publicKey, int buffersize) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InterruptedException, IllegalBlockSizeException, BadPaddingException {
		// The transformation is the bare key algorithm name, so mode and padding are the
		// provider's defaults.
		String algorithm = publicKey.getAlgorithm();
		Cipher cipher = null;
		cipher = Cipher.getInstance(algorithm+MODE_PADDING);

		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// A positive cipher block size overrides the caller's buffersize; only when it is 0 does
		// buffersize set the chunk length, and a buffersize of 0 falls back to 8 bytes.
		if(cipher.getBlockSize() > 0) buffersize = cipher.getBlockSize();
		else if(buffersize == 0) buffersize = 8;

		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		byte[] buffer = null;
		// Chunk length is min(buffersize, available()), so this relies on available() reporting
		// all remaining bytes, as ByteArrayInputStream does. With 100 bytes and a size of 16 it
		// writes six 16-byte chunks, then one of 4.
		while(!Thread.currentThread().isInterrupted() && fis.available() > 0) {
			if(fis.available() >= buffersize) {
				buffer = new byte[buffersize];
			} else {
				buffer = new byte[fis.available()];
			}
			int n = fis.read(buffer);
			cos.write(buffer, 0, n);
		}
		// Closing finalises the cipher and also closes fos.
		cos.close();
		Wipe.wipe(buffer);
		// The interrupt is checked only after the output is closed, so a cancelled run still
		// leaves finalised output covering just the chunks read.
		if(Thread.currentThread().isInterrupted()){
			cos.close();
			throw new InterruptedException("User canceled file decryption");
		}
	}



	/**
	 * Asymmetric decryption of an bytearray using private key
	 * @param in bytearray to decrypt
	 * @param privateKey key to use
	 * @param buffersize to use
	 * @return decrypted bytearray
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static byte[] decrypt(byte[] in, PrivateKey privateKey, int buffersize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InterruptedException {
		ByteArrayInputStream bis = new ByteArrayInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();


		decrypt(bis, bos, privateKey, buffersize);

		return bos.toByteArray();
	}

	/**
	 * Asymmetric decryption of String using private key
	 * @param in string
	 * @param privateKey key to use
	 * @param buffersize to use
	 * @return decrypted string
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static String decrypt(String in, PrivateKey privateKey, int buffersize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InterruptedException {
		return new String(decrypt(in.getBytes("ISO-8859-1"), privateKey, buffersize));
	}

	/**
	 * Asymmetric decryption of file
	 * @param inputFile input file to decrypt
	 * @param outputFile output file
	 * @param privateKey key to use
	 * @param buffersize to use
	 * @throws FileNotFoundException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public static void decrypt(File inputFile, File outputFile, PrivateKey privateKey, int buffersize) throws FileNotFoundException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException {
		// The streams are closed here, also if decrypt throws.
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(outputFile);

		try {
			decrypt(fis, fos, privateKey, buffersize);
		} finally {
			fis.close();
			fos.close();
		}
	}

	/**
	 * Asymmetric decryption of inputstream to an outputstream using a key
	 * @param fis inputstream
	 * @param fos outputstream
	 * @param privateKey key to use
	 * @param buffersize to use
	 * @throws InterruptedException
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws IOException 
	 */
	public static void decrypt(InputStream fis, OutputStream fos, PrivateKey privateKey, int buffersize) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InterruptedException {
		String algorithm = privateKey.getAlgorithm();
		Cipher cipher = null;
		cipher = Cipher.getInstance(algorithm+MODE_PADDING);

		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// A buffersize of 0 falls back to 8-byte reads; a negative one throws
		// NegativeArraySizeException.
		byte[] block = new byte[buffersize == 0 ? 8 : buffersize];
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		int i = 0;
		// The interrupt flag is checked before every read, and only the i bytes actually read are
		// passed on.
		while(!Thread.currentThread().isInterrupted() && (i = fis.read(block)) != -1) {
			cos.write(block, 0, i);
		}
		Wipe.wipe(block);
		// Cancelling throws before cos.close(), so the cipher is never finalised and fos is not
		// closed by this method.
		if(Thread.currentThread().isInterrupted()) throw new InterruptedException("User canceled file decryption");
		cos.close();
	}

	/**
	 * Generates a new private key entry 
	 * @param asymAlgo algorithm id
	 * @param signAlgo signature algorithm id
	 * @param keysize to use
	 * @param principal subject
	 * @param email subjects email
	 * @param notBefore not valid before
	 * @param notAfter not valid after
	 * @param usage keyusage as flags of KeyUsage
	 * @param extendedUsage extended keyusage
	 * @param isCA whether the certificate belongs to a CA
	 * @return KeyStore.PrivateKeyEntry containing private key and certificate
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	public static KeyStore.PrivateKeyEntry getNewPrivateKeyEntry(String asymAlgo,
			String signAlgo,
			int keysize,
			Principal principal,
			String email,
			Calendar notBefore,
			Calendar notAfter,
			int usage,
			boolean isUsageCritical,
			int extendedUsage,
			boolean isExtendedUsageCritical,
			boolean isCA,
			boolean isCACritical)
	throws NoSuchAlgorithmException, Exception{
		KeyPair keyPair = getNewKeyPair(asymAlgo, keysize);
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		X509Certificate[] cert = new X509Certificate[1];
		// Self-signed: the new private key signs its own certificate and the issuer equals the
		// subject. Serial number 0 asks createCertificate for a new serial number.
		cert[0] = Certificates.createCertificate(publicKey,
				signAlgo,
				privateKey,
				principal,
				email,
				principal, //issuer = subject
				usage,
				isUsageCritical,
				extendedUsage,
				isExtendedUsageCritical,
				notBefore,
				notAfter,
				BigInteger.ZERO,
				isCA, isCACritical);
		// The chain holds only this one certificate.
		return new KeyStore.PrivateKeyEntry(privateKey,cert);
	}
	
	/**
	 * Generates a new private key entry 
	 * @param asymAlgo algorithm id
	 * @param signAlgo signature algorithm id
	 * @param keysize to use
	 * @param principal subject
	 * @param email subjects email
	 * @param notBefore not valid before
	 * @param notAfter not valid after
	 * @param usage keyusage as flags of KeyUsage
	 * @param extendedUsage extended keyusage
	 * @param isCA whether the certificate belongs to a CA
	 * @return KeyStore.PrivateKeyEntry containing private key and certificate
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	public static KeyStore.PrivateKeyEntry getNewPrivateKeyEntry(String asymAlgo,
			String signAlgo,
			int keysize,
			Principal principal,
			String email,
			Calendar notBefore,
			Calendar notAfter,
			int usage,
			boolean isUsageCritical,
			int extendedUsage,
			boolean isExtendedUsageCritical,
			boolean isCA,
			boolean isCACritical,
			PrivateKey signWith,
			X509Certificate signersCert)
	throws NoSuchAlgorithmException, Exception{
		KeyPair keyPair = getNewKeyPair(asymAlgo, keysize);
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		X509Certificate[] cert = new X509Certificate[1];
		// Signed with signWith and issued under signersCert's subject. signersCert itself is not
		// added to the chain, and a null signersCert throws NullPointerException.
		cert[0] = Certificates.createCertificate(publicKey,
				signAlgo,
				signWith,
				principal,
				email,
				signersCert.getSubjectDN(), 
				usage,
				isUsageCritical,
				extendedUsage,
				isExtendedUsageCritical,
				notBefore,
				notAfter,
				BigInteger.ZERO,
				isCA, isCACritical);
		return new KeyStore.PrivateKeyEntry(privateKey,cert);
	}

	/**
	 * Generates a new private key entry 
	 * @param asymAlgo algorithm id
	 * @param signAlgo signature algorithm id
	 * @param keysize size of the key
	 * @param notBefore not valid before
	 * @param notAfter not valid after
	 * @param usage keyusage as flags of KeyUsage
	 * @param extendedUsage extended keyusage
	 * @param isCA whether the certificate belongs to a CA
	 * @param commonName subjects common name
	 * @param country subjects country
	 * @param email subjects email
	 * @param locationCity subjects location [city]
	 * @param organization subjects organization
	 * @param organizationUnit subjects organization subunit/unit
	 * @return KeyStore.PrivateKeyEntry containing private key and certificate
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	public static KeyStore.PrivateKeyEntry getNewPrivateKeyEntry(String asymAlgo,
			String signAlgo,
			int keysize,
			Calendar notBefore,
			Calendar notAfter,
			int usage,
			boolean isUsageCritical,
			int extendedUsage,
			boolean isExtendedUsageCritical,
			boolean isCA,
			boolean isCACritical,
			String commonName,
			String country,
			String email,
			String locationCity,
			String organization,
			String organizationUnit)
	throws NoSuchAlgorithmException, Exception {
		// Email is not put into the principal but passed on separately. Delegating to the first
		// overload makes the result self-signed.
		SimplePrincipal simplePrincipal = new SimplePrincipal();
		simplePrincipal.setCommonName(commonName);
		simplePrincipal.setCountry(country);
		simplePrincipal.setLocationCity(locationCity);
		simplePrincipal.setOrganization(organization);
		simplePrincipal.setOrganizationUnit(organizationUnit);
		return getNewPrivateKeyEntry(asymAlgo, signAlgo, keysize, simplePrincipal, email, notBefore, notAfter, usage, isUsageCritical, extendedUsage, isExtendedUsageCritical, isCA, isCACritical);
	}

	/**
	 * Generates a new asymmetric keypair
	 * @param algorithm algorithm id to use
	 * @param keysize size of the key
	 * @return KeyPair containing public and private key
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyPair getNewKeyPair(String algorithm, int keysize) throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
		// A keysize of 0 or less keeps the provider's default size.
		if(keysize > 0) keyGen.initialize(keysize);
		return keyGen.generateKeyPair();
	}
	
	/**
	 * Checks wheter a given keysize is valid for a given algorithm by trying the initialize a Keygenerator.
	 * @param algorithm algorithm id
	 * @param keysize keysize to use
	 * @return <code>true</code> if possible. <code>false</code> otherwise.
	 * @throws NoSuchAlgorithmException if the given algorithm is unknown
	 */
	public static boolean isValidKeySize(String algorithm, int keysize) throws NoSuchAlgorithmException {
		// Only NoSuchAlgorithmException escapes; any other failure of getInstance or initialize,
		// such as an unsupported size, yields false. No key pair is generated.
		try {
			logger.info("Testing Algorithm: " + algorithm + " for keysize: "+keysize+"[Thread: "+Thread.currentThread().getName()+"]");
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
			kpg.initialize(keysize);
			return true;
		} catch (NoSuchAlgorithmException e){
			// Rethrown so callers can tell an unknown algorithm from an unsupported size.
			throw e;
		} catch (Exception e){
			return false;
		}
	}
	
	/**
	 * Gets all valid algorithmid's and possible key sizes
	 * @return <code>HashMap<String, Set<Integer>></code>. String as names, Set<Integer> a list of possible keysizes.
	 */
	public static HashMap<String, Set<Integer>> getValidServices(){
		Set<Provider.Service> services = new HashSet<Provider.Service>();
		for(int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++){
			Set<Provider.Service> innerServices = KeyStoreProvider.DEFAULTPROVIDERS[i].getServices();
			for(Provider.Service s : innerServices) services.add(s);
		}
		
		HashMap<String, Set<Integer>> validServices = new HashMap<String, Set<Integer>>();

		for(Provider.Service s : services){
			Set<Integer> validKeySizes = new HashSet<Integer>();
			if(s.getType().equals("KeyPairGenerator")){
				// Probes sizes 128, 256 … 2048, which is 16 tries. For providers whose name
				// contains "EC", the limit of 600 leaves 128, 256, 384 and 512.
				int max = 2049;
				// This matches the provider name, not the algorithm name.
				if(s.getProvider().getName().contains("EC")) max = 600;
				for(int i = 128; i < max; i += 128){
					try{
						if(Asymmetric.isValidKeySize(s.getAlgorithm(), i)) validKeySizes.add(i);
					}catch(Exception e){
						// Any exception, such as an unknown algorithm, ends probing for this
						// service; sizes found so far are kept.
						break;
					}
				}
				// Algorithms with no accepted size are left out. When several providers offer the
				// same algorithm, the last one visited decides its set.
				if(validKeySizes.size() > 0) validServices.put(s.getAlgorithm(), validKeySizes);
			}
		}
		return validServices;
	}
}
