package core.crypto.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A subclass to Java's FilterOutputStream that updates a Signature object
 * with each byte written before passing it on.
 *
 */
public class SignatureOutputStream extends FilterOutputStream {
	private Signature sign = null;

	/**
	 * Create a SignatureOutputStream from an OutputStream and a Signature object
	 * @param out OutputStream to be wrapped
	 * @param sign Signature object that is updated with each byte
	 */
	public SignatureOutputStream(OutputStream out, Signature sign) {
		super(out);
		this.sign = sign;
	}

	/**
	 * Each write updates the signature before forwarding, so a SignatureException becomes an
	 * IOException and that data never reaches the wrapped stream.
	 */
	@Override
	public void write(int b) throws IOException {
		try {
			sign.update((byte)b);
		} catch (SignatureException e) {
			throw new IOException(e.getMessage());
		}
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		try {
			sign.update(b);
		} catch (SignatureException e) {
			throw new IOException(e.getMessage());
		}
		out.write(b);
	}

	/**
	 * Only bytes offset to offset+length-1 are signed and forwarded, so the signature covers
	 * exactly what was written.
	 */
	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		try {
			sign.update(b, offset, length);
		} catch (SignatureException e) {
			throw new IOException(e.getMessage());
		}
		out.write(b, offset, length);
	}
}
