// Stand-in for the outside ASN.1/X.509 library: an X.501 distinguished name, handed on to
// BouncyCastle and the JDK's X500Principal.
package codec.x501;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

import codec.asn1.DEREncoder;

/**
 * An X.501 distinguished name. Strings are read and written the way the JDK does: the RDNs in
 * the reverse of DER order, separated by ", " (for example "CN=a, O=b, OU=c, L=d, C=DE").
 */
public class Name implements Principal {

	private final X500Name name;

	/**
	 * Parses a distinguished name string such as "CN=a, O=b, C=DE".
	 */
	public Name(String dn) throws BadNameException {
		try {
			name = X500Name.getInstance(new X500Principal(dn).getEncoded());
		} catch (IllegalArgumentException e) {
			throw new BadNameException(e.getMessage());
		}
	}

	/**
	 * Wraps a BouncyCastle name, keeping its encoding.
	 */
	public Name(X500Name name) {
		this.name = name;
	}

	/**
	 * Returns the given principal as a Name, parsing its name if needed.
	 *
	 * @throws IllegalArgumentException if the principal's name cannot be parsed
	 */
	public static Name from(Principal p) {
		if (p instanceof Name) {
			return (Name) p;
		}
		if (p instanceof X500Principal) {
			return new Name(X500Name.getInstance(((X500Principal) p).getEncoded()));
		}
		try {
			return new Name(p.getName());
		} catch (BadNameException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the BouncyCastle name.
	 */
	public X500Name toX500Name() {
		return name;
	}

	/**
	 * Returns the name in JDK style, for example "CN=a, O=b, C=DE".
	 */
	public String getName() {
		return new X500Principal(DEREncoder.encode(name)).toString();
	}

	/**
	 * Returns the same as getName().
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Compares names after normalising case and string types.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Name && name.equals(((Name) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
