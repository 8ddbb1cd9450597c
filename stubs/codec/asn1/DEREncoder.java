// Stand-in for the outside ASN.1/X.509 library: the DER output stream, handed on to BouncyCastle.
package codec.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * An output stream for DER encodings; writes go straight through to the wrapped stream.
 */
public class DEREncoder extends FilterOutputStream {

	/**
	 * Wraps the stream.
	 */
	public DEREncoder(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Returns the DER encoding of a BouncyCastle object.
	 */
	public static byte[] encode(ASN1Encodable obj) {
		try {
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
