package core.crypto.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Subclass of ZipOutputStream that can be closed, but only manually, not per default.
 *
 */
public class UncloseableZipOutputStream extends ZipOutputStream {

	/**
	 * Use like ZipOutputStream. Has a method reallyClose() that must be called to really close the underlying stream.
	 * @param out The OutputStream to be wrapped.
	 */
	public UncloseableZipOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Ignored so that closing this stream neither finishes the zip nor closes the underlying
	 * stream; only reallyClose() does both.
	 */
	@Override
	public void close() {
		// do nothing here.
	}

	public void reallyClose() throws IOException {
		super.close();
	}
}
