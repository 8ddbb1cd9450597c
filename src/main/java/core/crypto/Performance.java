/*
 * Times cryptographic operations for every algorithm listed in an AlgorithmComboBox of one
 * category, then passes the algorithm names, the values run through Pie.normValues and a title to
 * Bar.BarStarter. Each measure method builds its own name and duration arrays in the box's item
 * order. Most methods also write a random input file of fileSize through DummyFile and delete
 * their temporary files before the hand-off. Wall-clock milliseconds are read around the measured
 * call only. The encryption, signing and key-generation methods catch each algorithm's failure,
 * print it and store 0, while measureHash lets exceptions propagate. getKeyLength turns the
 * caller's -1/0/1 choice into a concrete key length.
 */
package core.crypto;

import core.util.Bar;
import core.util.DummyFile;
import core.util.Pie;
import core.view.util.AlgorithmComboBox;
import core.view.util.KeyStrengthComboBox;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.crypto.SecretKey;

public class Performance {

	/**
	 * Passed as the buffer size to every Symmetric and Asymmetric encrypt or decrypt call here;
	 * the digest and signature calls do not take it.
	 */
	private static final int BUFFERSIZE = 512;
	
	/**
	 * Unlike the other measure methods, any failure here, including an unknown digest name, aborts
	 * the whole run with an exception instead of recording 0.
	 */
	public static void measureHash(int fileSize) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InterruptedException, IOException, UnrecoverableEntryException, KeyStoreException {
		File in = DummyFile.generateRandomInputfile(fileSize);
		
		AlgorithmComboBox mdcb = new AlgorithmComboBox(AlgorithmComboBox.DIGEST);
		String[] algo = new String[mdcb.getItemCount()];
		long[] values = new long[mdcb.getItemCount()];

		for (int i = 0; i < mdcb.getItemCount(); i++) {
			algo[i] = (String) mdcb.getItemAt(i);
			// Names containing "Null" stay in the labels, but their slot keeps the array default
			// 0.
			if (!algo[i].contains("Null")) {
				// MessageDigest.getInstance is evaluated after start, so the provider lookup is
				// counted together with hashing the file.
				long start = System.currentTimeMillis();
				Digest.getDigest(in, MessageDigest.getInstance(algo[i]));
				long end = System.currentTimeMillis();

				values[i] = end - start;
			}
		}
		// The single input file is shared by all algorithms, so it is removed only after the loop.
		in.delete();
	
		new Bar.BarStarter(algo, Pie.normValues(values), "Hashing with filesize " + fileSize + "KB");
	}

	public static void measureEncrypt(int fileSize, int keySize) throws IOException {
		AlgorithmComboBox algoBoxSym = new AlgorithmComboBox(AlgorithmComboBox.KEYGEN);
		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.KEYPAIRGEN);
		// Symmetric names fill indices 0..n-1 and key-pair names follow at n..n+m-1, with n and m
		// the two box sizes.
		String[] algo = new String[algoBoxSym.getItemCount() + algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxSym.getItemCount() + algoBoxAsym.getItemCount()];

		File in = DummyFile.generateRandomInputfile(fileSize);
		File out = DummyFile.generateOutputFile();

		
		
		for (int i = 0; i < algoBoxSym.getItemCount(); i++) {
			algo[i] = (String) algoBoxSym.getItemAt(i);
			long start = 0;
			long end = 0;
			try {
				// The key is created before start, so key generation is excluded from the timing.
				SecretKey key = Symmetric.getNewKey(algo[i], getKeyLength(algo[i], keySize));
				
				
				start = System.currentTimeMillis();
				Symmetric.encrypt(in, out, key, BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[i] + " does not work with KeySize " + getKeyLength(algo[i], keySize));
			}
			// If encrypt throws after start was set, end is still 0, e.g. start=1700000 gives
			// -1700000, which is clamped to 0; a failure before start leaves 0-0=0.
			values[i] = end - start;
			if (values[i] < 0) {
				values[i] = 0;
			}
		}
		for (int j = algoBoxSym.getItemCount(); j < algoBoxSym.getItemCount() + algoBoxAsym.getItemCount(); j++) {
			// Shifts back to the key-pair box's own index: with 3 symmetric items, j=3 reads item
			// 0.
			algo[j] = (String) algoBoxAsym.getItemAt(j - algoBoxSym.getItemCount());
			long start = 0;
			long end = 0;
			try {
				KeyPair key = Asymmetric.getNewKeyPair(algo[j], getKeyLength(algo[j], keySize));

				start = System.currentTimeMillis();
				// Only the public half of the pair is used; the same in and out files are passed
				// for every algorithm.
				Asymmetric.encrypt(in, out, key.getPublic(), BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[j] + " does not work with KeySize " + getKeyLength(algo[j], keySize));
			}
			values[j] = end - start;
			if (values[j] < 0) {
				values[j] = 0;
			}
		}
		
		in.delete();
		out.delete();

		new Bar.BarStarter(algo, Pie.normValues(values), "Encryption with filesize " + fileSize + "KB");
	}
	
	public static void measureDecrypt(int fileSize, int keySize) throws IOException {
		AlgorithmComboBox algoBoxSym = new AlgorithmComboBox(AlgorithmComboBox.KEYGEN);
		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.KEYPAIRGEN);
		String[] algo = new String[algoBoxSym.getItemCount() + algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxSym.getItemCount() + algoBoxAsym.getItemCount()];

		File in = DummyFile.generateRandomInputfile(fileSize);
		File out = DummyFile.generateOutputFile();
		// out2 receives the ciphertext for the key-pair branch, out receives the decrypted result.
		File out2 = DummyFile.generateOutputFile();

		
		
		for (int i = 0; i < algoBoxSym.getItemCount(); i++) {
			algo[i] = (String) algoBoxSym.getItemAt(i);
			long start = 0;
			long end = 0;
			try {
				SecretKey key = Symmetric.getNewKey(algo[i], getKeyLength(algo[i], keySize));
				
				
				start = System.currentTimeMillis();
				Symmetric.decrypt(in, out, key, BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[i] + " does not work with KeySize " + getKeyLength(algo[i], keySize));
			}
			values[i] = end - start;
			if (values[i] < 0) {
				values[i] = 0;
			}
		}
		for (int j = algoBoxSym.getItemCount(); j < algoBoxSym.getItemCount() + algoBoxAsym.getItemCount(); j++) {
			algo[j] = (String) algoBoxAsym.getItemAt(j - algoBoxSym.getItemCount());
			long start = 0;
			long end = 0;
			try {
				KeyPair key = Asymmetric.getNewKeyPair(algo[j], getKeyLength(algo[j], keySize));
				// Random bytes are no ciphertext of this key, so the input is encrypted first,
				// before start.
				Asymmetric.encrypt(in, out2, key.getPublic(), BUFFERSIZE);

				start = System.currentTimeMillis();
				// Only this private-key decryption of out2 lies between start and end.
				Asymmetric.decrypt(out2, out, key.getPrivate(), BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[j] + " does not work with KeySize " + getKeyLength(algo[j], keySize));
			}
			values[j] = end - start;
			if (values[j] < 0) {
				values[j] = 0;
			}
		}
		
		in.delete();
		out.delete();
		out2.delete();

		new Bar.BarStarter(algo, Pie.normValues(values), "Decryption with filesize " + fileSize + "KB");
	}


	/**
	 * One interval covers encryption of in into out and decryption of out into out2, so each value
	 * is the round-trip time.
	 */
	public static void measureAsymmetric(int fileSize, int keySize) throws IOException {
		File in = DummyFile.generateRandomInputfile(fileSize);
		File out = DummyFile.generateOutputFile();
		File out2 = DummyFile.generateOutputFile();

		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.KEYPAIRGEN);
		String[] algo = new String[algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxAsym.getItemCount()];
		
		for (int j = 0; j < algoBoxAsym.getItemCount(); j++) {
			algo[j] = (String) algoBoxAsym.getItemAt(j);
			long start = 0;
			long end = 0;
			try {
				KeyPair key = Asymmetric.getNewKeyPair(algo[j], getKeyLength(algo[j], keySize));

				start = System.currentTimeMillis();
				Asymmetric.encrypt(in, out, key.getPublic(), BUFFERSIZE);
				Asymmetric.decrypt(out, out2, key.getPrivate(), BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				// Unlike measureEncrypt and measureDecrypt, the exception message is printed as
				// well.
				System.err.println(algo[j] + " does not work with KeySize " + getKeyLength(algo[j], keySize) + ":\n" + e.getMessage());
			}
			// Any zero or negative difference, including the end=0 case after a failure, is stored
			// as 0.
			if (end - start > 0) {
				values[j] = end - start;
			} else {
				values[j] = 0;
			}
		}

		in.delete();
		out.delete();
		out2.delete();
		
		new Bar.BarStarter(algo, Pie.normValues(values), "Asymmetric en/decryption with filesize " + fileSize + "KB");
	}

	/**
	 * Same round trip as measureAsymmetric, but with a secret key generated outside the timed
	 * interval.
	 */
	public static void measureSymmetric(int fileSize, int keySize) throws IOException {
		File in = DummyFile.generateRandomInputfile(fileSize);
		File out = DummyFile.generateOutputFile();
		File out2 = DummyFile.generateOutputFile();
		

		AlgorithmComboBox algoBoxSym = new AlgorithmComboBox(AlgorithmComboBox.KEYGEN);
		String[] algo = new String[algoBoxSym.getItemCount()];
		long[] values = new long[algoBoxSym.getItemCount()];
		
		for (int i = 0; i < algoBoxSym.getItemCount(); i++) {
			algo[i] = (String) algoBoxSym.getItemAt(i);
			long start = 0;
			long end = 0;
			try {
				SecretKey key = Symmetric.getNewKey(algo[i], getKeyLength(algo[i], keySize));
				
				
				start = System.currentTimeMillis();
				Symmetric.encrypt(in, out, key, BUFFERSIZE);
				Symmetric.decrypt(out, out2, key, BUFFERSIZE);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[i] + " does not work with KeySize " + getKeyLength(algo[i], keySize));
			}
			values[i] = end - start;
			// For whole milliseconds, below 1 means zero or negative, so this matches the clamps
			// elsewhere.
			if (values[i] < 1) {
				values[i] = 0;
			}
		}
		in.delete();
		out.delete();
		out2.delete();
		
		
		new Bar.BarStarter(algo, Pie.normValues(values), "Symmetric en/decryption with filesize " + fileSize + "KB");
	}


	/**
	 * Signature names are taken from the SIGNATURE box, and a key length is resolved for the key
	 * algorithm parsed out of each name.
	 */
	public static void measureSign(int fileSize, int keySize) throws IOException {
		File in = DummyFile.generateRandomInputfile(fileSize);
		File out = DummyFile.generateOutputFile();

		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.SIGNATURE);
		String[] algo = new String[algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxAsym.getItemCount()];
		
		for (int j = 0; j < algoBoxAsym.getItemCount(); j++) {
			algo[j] = (String) algoBoxAsym.getItemAt(j);
			long start = 0;
			long end = 0;
			try {
				// Takes everything after "with", e.g. "SHA256withRSA" gives "RSA"; without "with",
				// indexOf returns -1 and the substring starts at index 3.
				String asymAlgo = algo[j].substring(algo[j].indexOf("with") + 4);
				// The key entry, built with two calendars set to the current time, is created
				// before start, so only signing is measured.
				KeyStore.PrivateKeyEntry keyEntry = Asymmetric.getNewPrivateKeyEntry(
						asymAlgo, algo[j], getKeyLength(asymAlgo, keySize), new GregorianCalendar(), new GregorianCalendar(), 
						0, false, 0, false, false, false, "", "", "", "", "", "");
				
				start = System.currentTimeMillis();
				Signatures.sign(in, out, keyEntry);
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[j] + " does not work:\n" + e.getMessage());
			}
			if (end - start > 0) {
				values[j] = end - start;
			} else {
				values[j] = 0;
			}
		}
		in.delete();
		out.delete();
		
		new Bar.BarStarter(algo, Pie.normValues(values), "Signatures with filesize " + fileSize + "KB");
		
	}

	public static void measureVerify(int fileSize, int keySize) throws IOException {
		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.SIGNATURE);
		String[] algo = new String[algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxAsym.getItemCount()];
		File in = DummyFile.generateRandomInputfile(fileSize);
		
		for (int j = 0; j < algoBoxAsym.getItemCount(); j++) {
			algo[j] = (String) algoBoxAsym.getItemAt(j);
			long start = 0;
			long end = 0;
			try {
				String asymAlgo = algo[j].substring(algo[j].indexOf("with") + 4);
				KeyStore.PrivateKeyEntry keyEntry = Asymmetric.getNewPrivateKeyEntry(
						asymAlgo, algo[j], getKeyLength(asymAlgo, keySize), new GregorianCalendar(), new GregorianCalendar(), 
						0, false, 0, false, false, false, "", "", "", "", "", "");
				// A fixed name in java.io.tmpdir is reused for every algorithm's signature.
				File signatureFile = new File(System.getProperty("java.io.tmpdir") +  "/perf_out2.tmp");
				// Signing happens before start so that verify has a matching signature and only
				// verification is timed.
				Signatures.sign(in, signatureFile, keyEntry);
				
				start = System.currentTimeMillis();
				// The entry's certificate is cast to X509Certificate because verify is called with
				// that type.
				Signatures.verify(in, signatureFile, ((X509Certificate) keyEntry.getCertificate()));
				end = System.currentTimeMillis();
				signatureFile.delete();
			} catch (Exception e) {
				System.err.println(algo[j] + " does not work:\n" + e.getMessage());
			}
			if (end - start > 0) {
				values[j] = end - start;
			} else {
				values[j] = 0;
			}
		}
		in.delete();

		new Bar.BarStarter(algo, Pie.normValues(values), "Verification with filesize " + fileSize + "KB");
	}

	/**
	 * No files are involved; strength goes through getKeyLength, and that call sits between start
	 * and end, so building the strength box is counted too.
	 */
	public static void measureKeyGeneration(int strength) {
		AlgorithmComboBox algoBoxSym = new AlgorithmComboBox(AlgorithmComboBox.KEYGEN);
		String[] algo = new String[algoBoxSym.getItemCount()];
		long[] values = new long[algoBoxSym.getItemCount()];
		

		for (int j = 0; j < algoBoxSym.getItemCount(); j++) {
			algo[j] = (String) algoBoxSym.getItemAt(j);
			long start = 0;
			long end = 0;
			try {
				start = System.currentTimeMillis();
				Symmetric.getNewKey(algo[j], getKeyLength(algo[j], strength));
				end = System.currentTimeMillis();
			} catch (Exception e) {
				// Prints the raw strength argument, not the length it was resolved to.
				System.err.println(algo[j] + " does not work with KeySize " +strength);
			}
			values[j] = end - start;
			if (values[j] < 0) {
				values[j] = 0;
			}
		}
		
		new Bar.BarStarter(algo, Pie.normValues(values), "Key generation");
	}
	
	/**
	 * Same pattern as measureKeyGeneration for the key-pair algorithms, with getKeyLength again
	 * inside the timed interval.
	 */
	public static void measureKeyPairGeneration(int strength) {
		AlgorithmComboBox algoBoxAsym = new AlgorithmComboBox(AlgorithmComboBox.KEYPAIRGEN);
		String[] algo = new String[algoBoxAsym.getItemCount()];
		long[] values = new long[algoBoxAsym.getItemCount()];
		

		for (int j = 0; j < algoBoxAsym.getItemCount(); j++) {
			algo[j] = (String) algoBoxAsym.getItemAt(j);
			long start = 0;
			long end = 0;
			try {
				start = System.currentTimeMillis();
				Asymmetric.getNewKeyPair(algo[j], getKeyLength(algo[j], strength));
				end = System.currentTimeMillis();
			} catch (Exception e) {
				System.err.println(algo[j] + " does not work with KeySize " +strength);
			}
			values[j] = end - start;
			if (values[j] < 0) {
				values[j] = 0;
			}
		}
		
		new Bar.BarStarter(algo, Pie.normValues(values), "Keypair generation");
	}
	/**
	 * 
	 * @param algo
	 *            algorithm to get the keylength
	 * @param keySize
	 *            can be 0=NONE, -1=MIN or 1=MAX
	 * @return keylength
	 */
	private static int getKeyLength(String algo, int keySize) {
		// 0 returns before any KeyStrengthComboBox is built, so the key is created with length 0.
		if (keySize == 0) {
			return 0;
		}
		KeyStrengthComboBox box = new KeyStrengthComboBox(algo);
		// An algorithm without listed strengths also yields 0.
		if (box.getItemCount() == 0) {
			return 0;
		}

		// Negative picks the first (smallest listed) strength after "default", positive picks the
		// last.
		if (keySize < 0) {
			// With three items, a negative keySize selects index 1 and a positive one selects
			// index 2; with a single item both select index 0.
			box.setSelectedIndex(box.getItemCount() > 1 ? 1 : 0);
		} else if (keySize > 0) {
			box.setSelectedIndex(box.getItemCount() - 1);
		}

		// Returns the strength of whichever index was selected above.
		return box.getSelectedStrenght();
	}
}
