package core.crypto.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Subclass of ZipInputStream that can be closed, but only manually, not per default.
 *
 */
public class UncloseableZipInputStream extends ZipInputStream {

	/**
	 * Use like ZipInputStream. Has a method reallyClose() that must be called to really close the underlying stream.
	 * @param in The InputStream to be wrapped
	 */
	public UncloseableZipInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Ignored so that code closing this stream leaves the underlying stream open; only
	 * reallyClose() releases it.
	 */
	@Override
	public void close() {
		// do nothing here.
	}

	public void reallyClose() throws IOException {
		super.close();
	}
}
