// Stand-in for the outside ASN.1/X.509 library: the DER input stream, handed on to BouncyCastle.
package codec.asn1;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An input stream of DER encodings.
 */
public class DERDecoder extends FilterInputStream {

	/**
	 * Wraps the stream.
	 */
	public DERDecoder(InputStream in) {
		super(in);
	}

	/**
	 * Reads exactly one DER object.
	 */
	public ASN1Primitive readObject() throws IOException {
		ASN1Primitive obj = new ASN1InputStream(in).readObject();
		if (obj == null) {
			throw new EOFException("no ASN.1 object left");
		}
		return obj;
	}
}
