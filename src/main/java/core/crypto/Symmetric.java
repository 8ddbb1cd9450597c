/*
 * Encrypts and decrypts data with a secret key in OFB mode without padding, streaming it through a
 * CipherOutputStream in chunks of a caller-chosen size. The byte array, String and File variants
 * all wrap the InputStream/OutputStream pair. It also generates secret keys and derives an RC6 key
 * from a password's MD5 digest. A probe tries the default providers' key generators and records
 * which algorithms and key sizes work with this encryption path.
 */
package core.crypto;

import core.model.KeyStoreProvider;
import core.util.DummyFile;

import de.flexiprovider.core.rc6.RC6Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class Symmetric {
	static Logger logger = Logger.getLogger(Symmetric.class);
	final public static String SECRET_KEY_START_TAG = "-----BEGIN SECRET KEY-----";
	final public static String SECRET_KEY_END_TAG = "-----END SECRET KEY-----";
	/**
	 * Appended to the key's algorithm to form the transformation, e.g. an AES key gives
	 * AES/OFB/NoPadding; OFB acts as a stream mode, so output is as long as input and no padding
	 * is needed.
	 */
	final static String MODE_PADDING = "/OFB/NoPadding";
	
	
	public static byte[] decrypt(byte in[], SecretKey secretKey, int buffersize) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InterruptedException {
		ByteArrayInputStream bis = new ByteArrayInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		decrypt(bis,bos,secretKey,buffersize);
		return bos.toByteArray();
	}

	/**
	 * The input must come from encrypt(String,...), which maps each ciphertext byte to one char
	 * with ISO-8859-1; getBytes with the same charset restores the exact bytes. The plaintext is
	 * rebuilt with the platform charset, the one encrypt used to get its bytes.
	 */
	public static String decrypt(String in, SecretKey secretKey, int buffersize) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InterruptedException {
		return new String(decrypt(in.getBytes("ISO-8859-1"),secretKey,buffersize));
	}

	
	public static void decrypt(File inputFile, File outputFile, SecretKey secretKey, int buffersize)
	throws FileNotFoundException, NoSuchPaddingException,
		NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException {
		
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(outputFile);
		
		decrypt(fis, fos, secretKey, buffersize);
		fis.close();
		fos.close();
	}
	
	/**
	 * Reads what available() reports in chunks of at most buffersize bytes, e.g. buffersize 16
	 * over 40 bytes gives 16, 16 and 8. Closing the CipherOutputStream flushes the cipher's final
	 * bytes and closes fos, and it happens before the interrupt check, so an interrupted run still
	 * leaves the processed part decrypted in fos.
	 */
	public static void decrypt(InputStream fis, OutputStream fos, SecretKey secretKey, int buffersize) throws NoSuchPaddingException,
	NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException {
		
		Cipher cipher = Cipher.getInstance(secretKey.getAlgorithm()+MODE_PADDING);
		cipher.init(Cipher.DECRYPT_MODE,secretKey);
		
		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
		//Iterate over chunks of the input file and decrypt it
		while(!Thread.currentThread().isInterrupted() && fis.available() > 0) {
			if(fis.available() >= (buffersize)) block = new byte[buffersize];
			else block = new byte[fis.available()];
			int n = fis.read(block);
			
			cos.write(block, 0, n);
		}
		
		cos.close();
		Wipe.wipe(block);
		if (Thread.currentThread().isInterrupted())  throw new InterruptedException("User canceled symmetric file decryption");
	}

	public static byte[] encrypt(byte in[], SecretKey secretKey, int buffersize) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InterruptedException {
		ByteArrayInputStream bis = new ByteArrayInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		encrypt(bis,bos,secretKey,buffersize);
		return bos.toByteArray();
	}

	public static String encrypt(String in, SecretKey secretKey, int buffersize) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InterruptedException {
		// Ciphertext bytes are arbitrary, so they are mapped one-to-one onto chars with
		// ISO-8859-1, which decrypt(String,...) reverses exactly.
		return new String(encrypt(in.getBytes(),secretKey,buffersize), "ISO-8859-1");
	}


	/**
	 * Encrypts a file with the given key
	 */
	public static void encrypt(File inputFile, File outputFile, SecretKey secretKey, int buffersize)
		throws FileNotFoundException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException {
		
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(outputFile);
		
		encrypt(fis, fos, secretKey, buffersize);
		fis.close();
		fos.close();
	}
	
	/**
	 * Same chunked loop as decrypt with the cipher in encrypt mode; ciphertext reaches fos as it
	 * is produced, and fos is closed along with the CipherOutputStream.
	 */
	public static void encrypt(InputStream fis, OutputStream fos, SecretKey secretKey, int buffersize) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, IOException, InterruptedException {
		//Set encryption mode
		Cipher cipher;
			cipher = Cipher.getInstance(secretKey.getAlgorithm()+MODE_PADDING);
		
		cipher.init(Cipher.ENCRYPT_MODE,secretKey);
		
		
		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
		//Iterate over chunks of the input file and encrypt it
		while(!Thread.currentThread().isInterrupted() && fis.available() > 0) {
			if(fis.available() >= (buffersize)) block = new byte[buffersize];
			else block = new byte[fis.available()];
			int n = fis.read(block);
			
			cos.write(block, 0, n);
		}
		
		cos.close();
		Wipe.wipe(block);
		if (Thread.currentThread().isInterrupted())  throw new InterruptedException("User canceled symmetric file encryption");
				
	}
	
	/**
	 * A keySize of zero or below leaves the generator at the provider's default size; otherwise
	 * init throws for sizes the algorithm does not support, which getValidServices relies on.
	 */
	public static SecretKey getNewKey(String algorithm, int keySize) throws NoSuchAlgorithmException {		
		logger.info("Testing Algorithm: " + algorithm+" for keysize: "+keySize+"[Thread: "+Thread.currentThread().getName()+"]");
		KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
		if(keySize > 0) keyGen.init(keySize);
	    return keyGen.generateKey();
	}

	/**
	 * The key is the MD5 digest of the password text, so the same password always yields the same
	 * RC6 key.
	 */
	public static SecretKey getNewPBEKey (char[] password) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InterruptedException, IOException {
		 
		  return new RC6Key(Digest.getDigest(new String(password),"MD5"));
	}
	
	/**
	 * All members are static, and the private constructor prevents instances.
	 */
	private Symmetric() {
		
	}

	/**
	 * Maps each KeyGenerator algorithm of the default providers to the key sizes in bits that both
	 * generate and encrypt. Every multiple of 8 from 8 to 4096 is tried by generating a key and
	 * encrypting 16 random bytes with it, and any exception drops that size. A size is kept only
	 * if the encoded key has exactly that length, e.g. a 128 request yielding a 16-byte key;
	 * algorithms with no working size are left out.
	 */
	public static HashMap<String, Set<Integer>> getValidServices() {
		//Get all services of the default providers
		Set<Provider.Service> services = new HashSet<Provider.Service>();
		for (int i=0;i<KeyStoreProvider.DEFAULTPROVIDERS.length;i++) {
			Set<Provider.Service> innerServices = KeyStoreProvider.DEFAULTPROVIDERS[i].getServices();
			for (Provider.Service s : innerServices) {
				services.add(s);
			}	
		}
		//Filter out all keyGenerator Services
		HashMap<String, Set<Integer>> validServices = new HashMap<String, Set<Integer>>();
		// One test input is shared by all probes; its content does not matter, only that
		// encryption succeeds.
		byte[] testInput = DummyFile.rndString(16).getBytes();
		for (Provider.Service s : services) {
			if (s.getType().equals("KeyGenerator")) {
				Set<Integer> validKeySizes=new HashSet<Integer>();
				for (int i=8;i<4097;i+=8) {
					try {
						SecretKey k = Symmetric.getNewKey(s.getAlgorithm(), i);
						Symmetric.encrypt(testInput, k, 16);
						if (k.getEncoded().length*8==i) {
							validKeySizes.add(i);
						}
					} catch (Exception e) {
					}				
				}
				if (validKeySizes.size()>0) validServices.put(s.getAlgorithm(),validKeySizes);
			}
		}
		return validServices;
	}
}
