// Stand-in for the outside ASN.1/PKCS library: a PKCS#12 PFX, handed on to BouncyCastle.
package codec.pkcs12;

import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A PKCS#12 PFX: the authenticated safe with its MAC.
 */
public class PFX {

	private PKCS12PfxPdu pfx;

	/**
	 * Creates an empty PFX to be filled by {@link #decode(DERDecoder)}.
	 */
	public PFX() {
	}

	/**
	 * Builds a password-protected PFX: the shrouded key in a data item, the certificate and the
	 * chain in an encrypted data item, friendlyName and localKeyId on key and certificate, and a
	 * SHA-256 MAC.
	 * @param key the private key
	 * @param cert the certificate of the key
	 * @param chain further certificates, or null
	 * @param password the password for encryption and MAC
	 * @param friendlyName the friendly name of key and certificate
	 * @param localKeyId the local key id, or null for the SHA-1 digest of the public key
	 * @throws Exception if the PFX cannot be built
	 */
	public PFX(PrivateKey key, X509Certificate cert, X509Certificate[] chain, char[] password, String friendlyName,
			byte[] localKeyId) throws Exception {
		if (localKeyId == null) {
			localKeyId = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
		}
		PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(key, encryptor(password));
		PKCS12SafeBagBuilder certBag = new JcaPKCS12SafeBagBuilder(cert);
		for (PKCS12SafeBagBuilder bag : new PKCS12SafeBagBuilder[] { keyBag, certBag }) {
			bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
			bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId));
		}
		PKCS12SafeBag[] certBags = new PKCS12SafeBag[chain == null ? 1 : chain.length + 1];
		certBags[0] = certBag.build();
		for (int i = 1; i < certBags.length; i++) {
			certBags[i] = new JcaPKCS12SafeBagBuilder(chain[i - 1]).build();
		}
		PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
		builder.addData(keyBag.build());
		builder.addEncryptedData(encryptor(password), certBags);
		pfx = builder.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256)
				.setProvider(AuthenticatedSafe.PROVIDER), password);
	}

	/**
	 * Reads the whole PFX from the decoder at once.
	 * @param decoder the decoder
	 * @throws IOException if no PFX can be read
	 */
	public void decode(DERDecoder decoder) throws IOException {
		pfx = new PKCS12PfxPdu(Pfx.getInstance(decoder.readObject()));
	}

	/**
	 * Returns the content items of the authenticated safe.
	 * @return the authenticated safe
	 */
	public AuthenticatedSafe getAuthSafe() {
		return new AuthenticatedSafe(pfx.getContentInfos());
	}

	/**
	 * Writes the DER of the PFX.
	 * @param encoder the encoder
	 * @throws IOException if writing fails
	 */
	public void encode(DEREncoder encoder) throws IOException {
		encoder.write(pfx.getEncoded(ASN1Encoding.DER));
	}

	private static OutputEncryptor encryptor(char[] password) throws Exception {
		return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
				.setProvider(AuthenticatedSafe.PROVIDER).build(password);
	}
}
