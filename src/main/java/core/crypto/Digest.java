package core.crypto;

import core.model.KeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashSet;
import java.util.Set;

public class Digest {
	
	private Digest() {}
	
	public static int getDigestLength(String digestAlgorithm) throws NoSuchAlgorithmException {
		return getDigestLength( MessageDigest.getInstance(digestAlgorithm) );
	}
	
	public static int getDigestLength(MessageDigest md) {
		//resets initial state
		md.reset();
		//the digest of empty input gives the digest length in bytes
		return md.digest().length;
	}
	
	public static byte[] getDigest(InputStream fis, MessageDigest md, long fileLength) throws InterruptedException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
		//no input -> no output
		if (fileLength <= 0) return new byte[0];
		//resets initial state
		md.reset();
		//digest length in bytes, may be 0 if the provider does not report it
		int digestLength = md.getDigestLength();

		//if digestlength is invalid, try another way to get the digestlength
		if (digestLength <= 0) {
			digestLength = getDigestLength(md);
			//return with error if still digestlength is invalid
			if (digestLength <= 0) return new byte[0];
		}
		byte[] block = new byte[digestLength];
		long blocks = fileLength / digestLength;
		
		//if the input is short
		if (blocks <= 0) {
			block = new byte[(int)fileLength];
			blocks = 1;
		}

		//read the data block by block until the end or an interrupt
		int i = 0;
		while (!Thread.currentThread().isInterrupted() && (i=fis.read(block)) != -1) {
			//update the message digest
			md.update(block,0,i);
		}
		
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("User canceled hash computing.");
		}
		
		return md.digest();
	}
	
	public static byte[] getDigest(InputStream fis, String digestAlgorithm, long inputLength) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InterruptedException, IOException {
		return getDigest(fis, MessageDigest.getInstance(digestAlgorithm), inputLength);
	}
	
	public static byte[] getDigest(File inputFile, MessageDigest algorithm) throws InterruptedException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
		FileInputStream fis = new FileInputStream(inputFile);
		try {
			return getDigest(fis, algorithm, inputFile.length());
		} finally {
			fis.close();
		}
	}
	
	public static byte[] getDigest(byte[] input, String digestAlgorithm) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InterruptedException, IOException {
		return getDigest( new ByteArrayInputStream(input), digestAlgorithm, input.length);
	}
	
	public static byte[] getDigest(String input, String digestAlgorithm) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InterruptedException, IOException {
		return getDigest( input.getBytes(), digestAlgorithm );
	}
	
	public static Set<String> getValidServices() {
		//get the all services from all providers to a set
		Set<Provider.Service> services = new HashSet<Provider.Service>();
		for(int i=0;i<KeyStoreProvider.DEFAULTPROVIDERS.length;i++) {
			Set<Provider.Service> innerServices = KeyStoreProvider.DEFAULTPROVIDERS[i].getServices();
			for(Provider.Service s:innerServices) services.add(s);
		}
		
		//deselect invalid services
		Set<String> validServices = new HashSet<String>();
		for(Provider.Service s:services) {
			//message digests only
			if (s.getType().equals("MessageDigest")) {
				try {
					getDigestLength(s.getAlgorithm());
					validServices.add(s.getAlgorithm());
				} catch (NoSuchAlgorithmException nsae) {}
			}
		}
		return validServices;
	}
	
	@Deprecated
	public static boolean digestsEqual(byte[] b1, byte[] b2) {
		if (b1.length != b2.length) {
			return false;
		}
		for(int i = 0; i < b1.length ; i++) {
			if(b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}
	
}
