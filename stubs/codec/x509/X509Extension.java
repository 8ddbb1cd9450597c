// Stand-in for the outside ASN.1/X.509 library: an X.509 extension, handed on to BouncyCastle.
package codec.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Extension;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.DEREncoder;

/**
 * An X.509 extension: SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }.
 */
public class X509Extension {

	private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;

	private boolean critical;

	private byte[] value;

	/**
	 * Creates an extension whose extnValue holds the DER of the given value.
	 */
	public X509Extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
		this(oid.toBC(), critical);
		setValue(value);
	}

	/**
	 * Creates an extension without a value, for subclasses that set it.
	 */
	protected X509Extension(org.bouncycastle.asn1.ASN1ObjectIdentifier oid, boolean critical) {
		this.oid = oid;
		this.critical = critical;
	}

	/**
	 * Takes over a parsed BouncyCastle extension.
	 */
	X509Extension(Extension ext) {
		this(ext.getExtnId(), ext.isCritical());
		value = ext.getExtnValue().getOctets();
	}

	/**
	 * Sets the value, stored as its DER.
	 */
	protected void setValue(ASN1Encodable value) {
		this.value = DEREncoder.encode(value);
	}

	/**
	 * Sets the critical flag.
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * Returns the critical flag.
	 */
	public boolean isCritical() {
		return critical;
	}

	/**
	 * Returns the extension OID.
	 */
	public ASN1ObjectIdentifier getOID() {
		return new ASN1ObjectIdentifier(oid);
	}

	/**
	 * Returns the DER of the extension value (the contents of extnValue).
	 */
	public byte[] getValue() {
		return value.clone();
	}

	/**
	 * Returns the DER of the extension value if oid is this extension's OID, else null.
	 */
	public byte[] getExtensionValue(String oid) {
		return this.oid.getId().equals(oid) ? getValue() : null;
	}

	/**
	 * Returns the BouncyCastle extension.
	 */
	public Extension toBC() {
		return new Extension(oid, critical, value);
	}
}
