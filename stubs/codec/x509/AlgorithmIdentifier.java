// Stand-in for the outside ASN.1/X.509 library: a signature algorithm identifier, handed on to
// BouncyCastle and the installed providers.
package codec.x509;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * An X.509 AlgorithmIdentifier for a signature algorithm, made from a JCA name or a dotted OID.
 */
public class AlgorithmIdentifier {

	private static final String ALIAS = "Alg.Alias.Signature.";

	private final org.bouncycastle.asn1.x509.AlgorithmIdentifier id;

	private String name;

	/**
	 * Resolves a JCA signature name (such as "SHA256withRSA") or a dotted OID.
	 */
	public AlgorithmIdentifier(String nameOrOid) throws NoSuchAlgorithmException {
		if (nameOrOid.matches("\\d+(\\.\\d+)+")) {
			id = byOid(nameOrOid);
			return;
		}
		name = nameOrOid;
		org.bouncycastle.asn1.x509.AlgorithmIdentifier found;
		try {
			found = new DefaultSignatureAlgorithmIdentifierFinder().find(nameOrOid);
		} catch (IllegalArgumentException e) {
			found = byOid(oidFromProviders(nameOrOid));
		}
		id = found;
	}

	/**
	 * Wraps a BouncyCastle identifier.
	 */
	public AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier id) {
		this.id = id;
	}

	/**
	 * Returns the BouncyCastle identifier.
	 */
	public org.bouncycastle.asn1.x509.AlgorithmIdentifier toBC() {
		return id;
	}

	/**
	 * Returns the dotted OID.
	 */
	public String getOID() {
		return id.getAlgorithm().getId();
	}

	/**
	 * Returns a JCA name that Signature.getInstance accepts: the name given, else the name an
	 * installed provider registers for the OID, else BouncyCastle's name, else the dotted OID.
	 */
	public String getAlgorithmName() {
		if (name != null) {
			return name;
		}
		String oid = getOID();
		for (Provider p : Security.getProviders()) {
			String n = p.getProperty(ALIAS + "OID." + oid);
			if (n == null) {
				n = p.getProperty(ALIAS + oid);
			}
			if (n != null) {
				return n;
			}
		}
		return new DefaultAlgorithmNameFinder().getAlgorithmName(id.getAlgorithm());
	}

	private static org.bouncycastle.asn1.x509.AlgorithmIdentifier byOid(String oid) {
		ASN1ObjectIdentifier o = new ASN1ObjectIdentifier(oid);
		// The PKCS#1 RSA signatures carry NULL parameters, the others none.
		return oid.startsWith("1.2.840.113549.1.1.")
				? new org.bouncycastle.asn1.x509.AlgorithmIdentifier(o, DERNull.INSTANCE)
				: new org.bouncycastle.asn1.x509.AlgorithmIdentifier(o);
	}

	private static String oidFromProviders(String name) throws NoSuchAlgorithmException {
		for (Provider p : Security.getProviders()) {
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith(ALIAS) && name.equalsIgnoreCase(p.getProperty(key))) {
					String alias = key.substring(ALIAS.length());
					if (alias.startsWith("OID.")) {
						alias = alias.substring(4);
					}
					if (alias.matches("\\d+(\\.\\d+)+")) {
						return alias;
					}
				}
			}
		}
		throw new NoSuchAlgorithmException("no OID known for " + name);
	}
}
