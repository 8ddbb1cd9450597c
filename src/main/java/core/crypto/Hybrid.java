/*
 * Encrypts files with a hybrid scheme: a symmetric key from Symmetric.getNewKey encrypts the file
 * contents, and that key is itself encrypted with each receiver's public key, so only a holder of
 * a matching private key can recover it. There are two formats. encryptBinarySimple writes a flat
 * binary layout that decryptBinarySimple reads. encryptXMLZIP writes a zip holding the encrypted
 * payload plus an XML list of recipients, and either decryptXMLZIP overload reads it. The zip
 * methods also encrypt the OFB IV for each recipient, and the decryptors look up private keys by
 * certificate serial number through KeyStoreProvider.
 */
package core.crypto;

import core.crypto.streams.UncloseableZipOutputStream;
import core.model.KeyStoreProvider;
import core.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Hybrid {

	/**
	 * Written as a four-byte int at the very start of the binary format; decryptBinarySimple
	 * rejects a file whose first int differs.
	 */
	public static final int FILE_HEADER = 0x7e02;

	/**
	 * Tags written as two-byte chars before the algorithm-name block and the encrypted-key block;
	 * each tag is followed by a four-byte length and that many bytes.
	 */
	static final int ALGO_BLOCK = 0x05;
	static final int KEY_BLOCK = 0x10;
	/**
	 * Deflate level passed to the zip stream, within the 0 to 9 range ZipOutputStream accepts.
	 */
	static final int COMPRESSION_LEVEL = 5;
	/**
	 * Stored as the archive-wide zip comment, not inside any entry.
	 */
	static final String ZIP_COMMENT = "FlexiCrypt Version 1.0 XMLZIP File";


	/**
	 * Writes the header, the algorithm block, the key block, then the symmetric ciphertext up to
	 * the end of the file, for a single receiver. With algorithm name "AES" and a 256-byte
	 * encrypted key, the prefix before the payload is 4+2+4+3+2+4+256 = 275 bytes.
	 */
	public static void encryptBinarySimple(PublicKey recieversKey, File plaintext, File ciphertext, String symmetricAlgorithm, int symmStrength) 
	throws 
	NoSuchAlgorithmException, 
	NoSuchPaddingException, 
	InvalidKeyException, 
	IllegalBlockSizeException, 
	BadPaddingException, 
	IOException {


		FileInputStream fis = new FileInputStream(plaintext);
		FileOutputStream fos = new FileOutputStream(ciphertext);
		DataOutputStream dos = new DataOutputStream(fos);

		SecretKey symmKey = Symmetric.getNewKey(symmetricAlgorithm, symmStrength);


		// Create the secret key and encrypt it using the reciever's public key

		Cipher asymCipher = Cipher.getInstance(recieversKey.getAlgorithm());
		asymCipher.init(Cipher.ENCRYPT_MODE, recieversKey);

		// The raw encoded key bytes are what gets encrypted; the receiver rebuilds the key from
		// them with SecretKeySpec and the algorithm name stored in the header.
		byte[] secretKeyEncrypted = asymCipher.doFinal(symmKey.getEncoded()); 

		dos.writeInt(FILE_HEADER);
		dos.writeChar(ALGO_BLOCK);
		// getBytes uses the platform default charset for both the length and the bytes, so the
		// count is in bytes, not chars.
		dos.writeInt(symmetricAlgorithm.getBytes().length);
		dos.write(symmetricAlgorithm.getBytes());

		dos.writeChar(KEY_BLOCK);
		dos.writeInt(secretKeyEncrypted.length);
		dos.write(secretKeyEncrypted);

		// Create the symmetric cipher by the algorithm name, the intended mode and inicialize it with the key.

		Cipher cipher = Cipher.getInstance(symmKey.getAlgorithm());
		// Only the algorithm name is given, so mode and padding are the provider defaults; no IV
		// is written, and decryptBinarySimple initializes its cipher the same way.
		cipher.init(Cipher.ENCRYPT_MODE, symmKey);


		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(dos, cipher);


		// Copies in chunks of at most 8 bytes while available() reports remaining bytes; a 20-byte
		// file goes through as 8, 8 and 4.
		while(fis.available() > 0) {
			if(fis.available() >= 8) { block = new byte[8]; } 
			else { block = new byte[fis.available()]; }
			int n = fis.read(block);
			cos.write(block, 0, n);
		}
		// Closing the cipher stream finishes the cipher, writing any final block, and closes dos
		// and the file beneath it.
		cos.close();
		fis.close();
		Wipe.wipe(block);
	}

	/**
	 * Reads the layout written by encryptBinarySimple. Each block is read only if its tag matches;
	 * otherwise symmAlgo stays empty or the encrypted key stays null.
	 */
	public static void decryptBinarySimple(PrivateKey recieversKey, File ciphertext, File plaintext)
	throws 
	IOException, 
	NoSuchAlgorithmException, 
	NoSuchPaddingException, 
	InvalidKeyException, 
	IllegalBlockSizeException, 
	BadPaddingException {

		FileInputStream fis = new FileInputStream(ciphertext);
		DataInputStream dis = new DataInputStream(fis);
		FileOutputStream fos = new FileOutputStream(plaintext);

		String symmAlgo = "";			//Symmetric key algorithm
		SecretKey symmKey = null;		//Symmetric key
		byte[] secretKeyEncrypted = null;		//Symmetric key encrypted

		if (dis.readInt() == FILE_HEADER) {


			if(dis.readChar() == ALGO_BLOCK){
				int lengthOfBlock = dis.readInt();
				// Rejects a negative length, or one larger than the whole file, before allocating
				// the buffer, so a corrupt length cannot request a huge array.
				if (lengthOfBlock < 0 || lengthOfBlock > ciphertext.length()) {
					throw new IOException("Invalid block length");
				}
				byte[] buffer = new byte[lengthOfBlock];
				dis.read(buffer);
				// Decoded with the platform default charset, matching getBytes on the writing
				// side.
				symmAlgo = new String(buffer);
			}

			if(dis.readChar() == KEY_BLOCK){
				int lengthOfBlock = dis.readInt();
				if (lengthOfBlock < 0 || lengthOfBlock > ciphertext.length()) {
					throw new IOException("Invalid block length");
				}
				byte[] buffer = new byte[lengthOfBlock];
				dis.read(buffer);
				secretKeyEncrypted = buffer;
			}
		}
		else {
			throw new IOException("Wrong File Header");
		}

		Cipher cipher = Cipher.getInstance(recieversKey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, recieversKey); 

		// The decrypted bytes become the key under the algorithm name from the header, which also
		// selects the symmetric cipher below.
		symmKey = new SecretKeySpec(cipher.doFinal(secretKeyEncrypted), symmAlgo);
		cipher = null;

		cipher = Cipher.getInstance(symmKey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, symmKey);


		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);

		// Same chunked copy as encryption; the cipher stream decrypts as bytes pass through, and
		// its close processes the final block.
		while(dis.available() > 0) {
			if(dis.available() >= 8) {
				block = new byte[8];
			} 
			else {
				block = new byte[dis.available()];
			}

			int n = dis.read(block);
			cos.write(block, 0, n);
		}

		dis.close();
		cos.close();
		Wipe.wipe(block);
	}

	/**
	 * Encrypts a file to a zipped file with XML config structure to store reciever's data
	 * and the enciphered payload file structure to store the enciphered file. 
	 * @param recieverCerts
	 * @param plaintext
	 * @param ciphertext
	 * @param symmetricAlgorithm
	 * @param symmStrength
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static void encryptXMLZIP(final X509Certificate[] recieverCerts, final File plaintext, final File ciphertext, final String symmetricAlgorithm, final int symmStrength) 
	throws 
	NoSuchAlgorithmException, 
	NoSuchPaddingException, 
	InvalidKeyException, 
	IOException, 
	ParserConfigurationException, 
	IllegalBlockSizeException, 
	BadPaddingException, 
	InvalidAlgorithmParameterException { 


		// Writes payload.ciph first and config.xml second; the decryptors find both by name.
		FileInputStream fis = new FileInputStream(plaintext);
		FileOutputStream fos = new FileOutputStream(ciphertext);
		UncloseableZipOutputStream zos = new UncloseableZipOutputStream(fos);
		zos.setLevel(COMPRESSION_LEVEL);

		SecretKey symmKey = Symmetric.getNewKey(symmetricAlgorithm, symmStrength);
		
		ZipEntry entry = new ZipEntry("payload.ciph");
		zos.putNextEntry(entry);
	
		// OFB with NoPadding acts as a stream cipher, so the payload is exactly as long as the
		// plaintext; init without an IV lets the provider pick one, which getIV returns for
		// storing per recipient.
		Cipher cipher = Cipher.getInstance(symmKey.getAlgorithm() + "/OFB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, symmKey);
		byte[] keyIV = cipher.getIV();

		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(zos, cipher); 
		
		while(fis.available() > 0) {
			if(fis.available() >= 8) { block = new byte[8]; } 
			else { block = new byte[fis.available()]; }
			int n = fis.read(block);
			cos.write(block, 0, n);
		}
		// The zip stream is still written after this close, so the archive is completed only by
		// reallyClose at the end.
		cos.close();
		fis.close();
		Wipe.wipe(block);
		zos.closeEntry();

		// ZIP Entry
		entry = new ZipEntry("config.xml");
		zos.putNextEntry(entry);

		Element root = new Element("Flexicrypt");
		root.setAttribute("Version","1");
		Document xml = new Document(root);

		if(xml != null) {

			Element[] recipients = new Element[recieverCerts.length];

			for(int i=0; i<recieverCerts.length; i++) {
				
				Cipher asymCipher = Cipher.getInstance(recieverCerts[i].getPublicKey().getAlgorithm());
				// Initializing with the certificate uses its public key; the same cipher then
				// encrypts key and IV separately, since doFinal resets it to its initialized
				// state.
				asymCipher.init(Cipher.ENCRYPT_MODE, recieverCerts[i]);
				byte[] cipheredSymKey = asymCipher.doFinal(symmKey.getEncoded()); 
				byte[] cipheredIV = asymCipher.doFinal(keyIV); 

				recipients[i] = new Element("Recipient");
				// The serial number is written in decimal, which the decryptors parse back with
				// new BigInteger to find the matching keystore entry.
				recipients[i].setAttribute("Id", recieverCerts[i].getSerialNumber().toString());
				recipients[i].setAttribute("Name", recieverCerts[i].getSubjectDN().toString());
				// Every recipient gets the same algorithm name, so a decryptor may take it from
				// any Recipient element.
				recipients[i].setAttribute("Algorithm", symmKey.getAlgorithm());

				Element secretKey = new Element("SecretKey");
				secretKey.setText(Base64.encodeBytes(cipheredSymKey));

				Element iv = new Element("IV");
				iv.setText(Base64.encodeBytes(cipheredIV));

				recipients[i].addContent(secretKey);
				recipients[i].addContent(iv);
			}
			// Every recipient needs the key and IV, so they are discarded only after the loop
			Wipe.wipe(keyIV);
			symmKey=null;

			for (int i=0; i<recipients.length; i++) {
				xml.getRootElement().addContent(recipients[i]);
			} 

			XMLOutputter xmlOut = new XMLOutputter();
			xmlOut.setFormat(Format.getPrettyFormat());
			xmlOut.output(xml, zos);
		}
		
		// Set before reallyClose, because the comment is written when the archive is finished.
		zos.setComment(ZIP_COMMENT);
		zos.closeEntry();
		zos.reallyClose();
		
	}

	/**
	 * Decypher a zipped XML to a plaintext file 
	 * @param ciphertext
	 * @param plaintext
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void decryptXMLZIP(final File ciphertext, final File plaintext) 
	throws Exception  {

		// Uses whichever private key the keystore holds for a listed recipient, so no key argument
		// is needed.
		FileInputStream fis = new FileInputStream(ciphertext);
		ZipInputStream zis = new ZipInputStream(fis);
		FileOutputStream fos = new FileOutputStream(plaintext);

		String symmAlgo = "";			//Symmetric key algorithm
		SecretKey symmKey = null;		//Symmetric key
		byte[] cipheredKeyIV = null;	//IV encrypted
		byte[] keyIV = null;			//IV
		BigInteger certId = null;		//Certificate identifier
		PrivateKey recieversKey = null; //This principal's private key
		byte[] cipheredSecretKey = null;
		ZipEntry entry = null;
		boolean cont = true;
		
		// Skips entries until a name contains config.xml; at the end of the archive getNextEntry
		// returns null and the name lookup throws, so the entry must exist.
		while(cont) {
			entry = zis.getNextEntry();
			if(entry.getName().contains("config.xml")) {cont=false;}
		}

		SAXBuilder xmlBuilder = new SAXBuilder();
		// With both external-entity features off, the parser does not fetch entities named in the
		// config.
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The parser reads only the current entry, since ZipInputStream reports end of stream at
		// the entry's end.
		Document config = xmlBuilder.build(zis);
		List<?> listMainNodes = config.getRootElement().getChildren();

		// The first recipient whose key pair is in the keystore gives the key and IV; the others
		// are skipped.
		for (int i = 0; i < listMainNodes.size() && recieversKey == null; i++) {

			Element element = (Element) listMainNodes.get(i);

			if(element != null && element.getName().equals("Recipient")) {

				if(element.getAttributeValue("Algorithm") != null) {
					symmAlgo = element.getAttributeValue("Algorithm");
				}

				if(element.getAttributeValue("Id") != null) {
					// Parsed as the decimal serial number encryptXMLZIP writes; a non-numeric Id
					// throws NumberFormatException.
					certId = new BigInteger(element.getAttributeValue("Id"));
					KeyStore.PrivateKeyEntry own = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(certId);
					// A recipient without a keystore entry is skipped before its key and IV are
					// read; once a key is set, the loop condition ends the search.
					if(own == null) continue;
					recieversKey = own.getPrivateKey();
				}


				if(element.getChild("SecretKey") != null) {
					cipheredSecretKey = Base64.decode(element.getChild("SecretKey").getText());
				}

				if(element.getChild("IV") != null) {
					cipheredKeyIV = Base64.decode(element.getChild("IV").getText());
				}

			}
		}

		// If no recipient matched, recieversKey is still null and this call throws.
		Cipher cipher = Cipher.getInstance(recieversKey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, recieversKey); 
		symmKey = new SecretKeySpec(cipher.doFinal(cipheredSecretKey), symmAlgo);
		// The same private-key cipher decrypts the IV after the key, mirroring the two doFinal
		// calls at encryption.
		keyIV=cipher.doFinal(cipheredKeyIV);
		cipher = null;

		cipher = Cipher.getInstance(symmKey.getAlgorithm() + "/OFB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, symmKey, new IvParameterSpec(keyIV));
		Wipe.wipe(keyIV);
		
		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
		zis.close();
		fis.close();
		
		// The archive is read again from the start because payload.ciph comes before config.xml in
		// files written by encryptXMLZIP, and the first pass has already moved past it.
		fis = new FileInputStream(ciphertext);
		zis = new ZipInputStream(fis);
		entry = null;
		cont = true;
		while(cont) {
			entry = zis.getNextEntry();
			if(entry.getName().contains("payload.ciph")) {cont=false;}
		}

		// ZipInputStream.available() returns 1 until the entry's end has been hit and 0 after it,
		// so each pass allocates a 1-byte block; the last read returns -1, which the n>0 check
		// skips.
		while(zis.available() > 0) {
			if(zis.available() >= 8) { block = new byte[8]; } 
			else { block = new byte[zis.available()]; }
			int n = zis.read(block);
			if(n>0) {cos.write(block);}

		}
		// Closing the cipher stream finishes decryption and closes the plaintext file.
		cos.close();
		zis.close();
		symmKey = null;
		Wipe.wipe(block);
	}

	/**
	 * Decypher a zipped XML to a plaintext file 
	 * @param privateKey
	 * @param ciphertext
	 * @param plaintext
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void decryptXMLZIP(PrivateKey privateKey,final File ciphertext, final File plaintext) 
	throws Exception  {

		// The given key does the decryption; the keystore is consulted only to pick which
		// recipient's encrypted key and IV to use.
		FileInputStream fis = new FileInputStream(ciphertext);
		ZipInputStream zis = new ZipInputStream(fis);
		FileOutputStream fos = new FileOutputStream(plaintext);

		String symmAlgo = "";			//Symmetric key algorithm
		SecretKey symmKey = null;		//Symmetric key
		byte[] cipheredKeyIV = null;	//IV encrypted
		byte[] keyIV = null;			//IV
		PrivateKey recieversKey = null; //This principal's private key
		byte[] cipheredSecretKey = null;
		ZipEntry entry = null;
		boolean cont = true;
		recieversKey = privateKey;
		
		while(cont) {
			entry = zis.getNextEntry();
			if(entry.getName().contains("config.xml")) {cont=false;}
		}

		SAXBuilder xmlBuilder = new SAXBuilder();
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document config = xmlBuilder.build(zis);
		List<?> listMainNodes = config.getRootElement().getChildren();
		boolean found = false;			//Recipient of the given key found

		// The recipient whose certificate in the keystore belongs to the given key gives the key
		// and IV; without one, the last recipient's are used.
		for (int i = 0; i < listMainNodes.size() && !found; i++) {

			Element element = (Element) listMainNodes.get(i);

			if(element != null && element.getName().equals("Recipient")) {

				if(element.getAttributeValue("Algorithm") != null) {
					symmAlgo = element.getAttributeValue("Algorithm");
				}

				if(element.getAttributeValue("Id") != null) {
					KeyStore.PrivateKeyEntry own = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(new BigInteger(element.getAttributeValue("Id")));
					// Matches only when the keystore entry for this serial number holds a key
					// equal to the given one; a missing entry counts as no match.
					found = own != null && own.getPrivateKey().equals(recieversKey);
				}


				if(element.getChild("SecretKey") != null) {
					cipheredSecretKey = Base64.decode(element.getChild("SecretKey").getText());
				}

				if(element.getChild("IV") != null) {
					cipheredKeyIV = Base64.decode(element.getChild("IV").getText());
				}

			}
		}

		Cipher cipher = Cipher.getInstance(recieversKey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, recieversKey); 
		symmKey = new SecretKeySpec(cipher.doFinal(cipheredSecretKey), symmAlgo);
		keyIV=cipher.doFinal(cipheredKeyIV);
		cipher = null;

		cipher = Cipher.getInstance(symmKey.getAlgorithm() + "/OFB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, symmKey, new IvParameterSpec(keyIV));
		byte[] block = null;
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
		zis.close();
		fis.close();
		
		// Reopened for the same reason as in the other overload: the payload entry precedes
		// config.xml.
		fis = new FileInputStream(ciphertext);
		zis = new ZipInputStream(fis);
		entry = null;
		cont = true;
		while(cont) {
			entry = zis.getNextEntry();
			if(entry.getName().contains("payload.ciph")) {cont=false;}
		}

		// Same one-byte-at-a-time copy as the other overload, driven by
		// ZipInputStream.available().
		while(zis.available() > 0) {
			if(zis.available() >= 8) { block = new byte[8]; } 
			else { block = new byte[zis.available()]; }
			int n = zis.read(block);
			if(n>0) {cos.write(block);}

		}
		cos.close();
		zis.close();
		Wipe.wipe(block);
	}
}
