// Stand-in for the outside ASN.1/X.509 library: an entry of a certificate revocation list.
package codec.x509;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
 * A revoked certificate: { userCertificate, revocationDate }.
 */
public class CRLEntry {

	private final BigInteger serial;

	private final Date revocationDate;

	/**
	 * Creates the entry.
	 */
	public CRLEntry(BigInteger serial, Calendar revocationDate) {
		this(serial, revocationDate.getTime());
	}

	CRLEntry(BigInteger serial, Date revocationDate) {
		this.serial = serial;
		this.revocationDate = revocationDate;
	}

	/**
	 * Returns the serial number of the revoked certificate.
	 */
	public BigInteger getSerialNumber() {
		return serial;
	}

	/**
	 * Returns the revocation date.
	 */
	public Date getRevocationDate() {
		return revocationDate;
	}
}
