package core.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.jdom.Element;

/**
 * This class aggregates some functionalities for managing xml-files 
 * and working with them.
 * 
 *
 */
public class XMLTools {

		/** Extension for temporary files */
	public static final String FC_TEMPFILE_EXT = "fctmp";

	public XMLTools() {
		super();
	}

	/**
	 * Quick and easy method to get a xml-node by its name.<p>
	 * The children are searched recursively, depth first.<br>
	 * NOTE: This method makes no use of a xml-schema file.<br>
	 * @param aLstNodeList List which will be searched
	 * @param aStrName name of the node to find
	 * @return the node with the given name or null by no match.
	 */
	public static Element getXMLNode(List aLstNodeList, String aStrName) {
		// Depth-first and pre-order: a node is tested before its children, and all of an earlier
		// node's descendants before later siblings. The first match in that order wins even if a
		// shallower one follows, and null entries are skipped.
		for (int i = 0; i < aLstNodeList.size(); i++) {
			Element aPathNode = (Element) aLstNodeList.get(i);
			if (aPathNode != null) {
				if (aPathNode.getName().equals(aStrName)) {
					return aPathNode;
				} else {
					Element aRetNode = getXMLNode(aPathNode.getChildren(),aStrName);
					if (aRetNode != null)
						return aRetNode;
				}
			}
		}
		return null;
	}
	

	/**
	 * Method to return a file from a URI. In case the uri is not a direct file
	 * the data that is referred to by the URI is copied to a temporary file. In
	 * case the uri is a file-uri the filepath to that file is returned.
	 * 
	 * @param aStrURI
	 *            uri to a file
	 * @return the file either pointing to the file itself (in case of
	 *         file-scheme for the uri) or a temporary file of the data
	 *         referenced by the uri
	 * @throws URISyntaxException
	 *             in case aStrURI is not a correct uri-representation
	 * @throws IOException
	 *             in case an error occured in the process of creating a file
	 *             from the uri that refers to a non-persistent data-source
	 */
	public static File getFileFromURI(String aStrURI) throws URISyntaxException, IOException {
		File aReturn = null;
		URI aURI = new URI(aStrURI);
		// toURL needs an absolute URI, and a relative one throws IllegalArgumentException.
		URL urlInput = aURI.toURL();
		// Only non-file URLs are copied, into a temp file deleted when the JVM exits. A file URL's
		// own file is returned as is and is never deleted.
		if (!urlInput.getProtocol().equals("file")) {
			// external reference... must be copied
			String aStrRefFileName = XMLTools.getTempFilename();
			aReturn = new File(aStrRefFileName);
			aReturn.deleteOnExit();
			// Both streams are closed, also when reading or writing fails.
			try (DataInputStream aInput = new DataInputStream(urlInput.openStream());
					FileOutputStream aOutWriter = new FileOutputStream(aReturn)) {
				byte[] aBytes = new byte[16];
				int i = 0;
				// read returns -1 at end of stream. Each block of up to 16 bytes is written exactly as
				// read.
				while ((i = aInput.read(aBytes)) > -1) {
					aOutWriter.write(aBytes, 0, i);
				}
			}
			return aReturn;
		} else {
			// file-reference... direct usage is possible
			aReturn = new File(aURI);
			return aReturn;
		}
	}

	/**
	 * Method to create a temporary filename
	 * 
	 * @return return a filename suggestion for a non-existing file
	 */
	public static String getTempFilename() {
		// Counts up from 0 until the name for that count does not exist. Nothing is created, so
		// the name is only a suggestion.
		int i = 0;
		String aStrTempFileName = XMLTools.getTempFilename(i);
		File aNextFile = new File(aStrTempFileName);
		while (aNextFile.exists()) {
			i++;
			aStrTempFileName = XMLTools.getTempFilename(i);
			aNextFile = new File(aStrTempFileName);
		}
		return XMLTools.getTempFilename(i);
	}

	/**
	 * Helper method to create a temporary filename
	 * 
	 * @param aCount
	 *            count to avoid overwriting existing files
	 * @return the filename suggestion
	 */
	private static String getTempFilename(int aCount) {
		// Names take the form tmpdir, separator, current milliseconds, "X", count, ".fctmp", e.g.
		// count 3 ends in "X3.fctmp".
		String aInfix = "X";
		return System.getProperty("java.io.tmpdir")
				+ System.getProperty("file.separator")
				+ String.valueOf(System.currentTimeMillis()) + aInfix
				+ String.valueOf(aCount) + "." + XMLTools.FC_TEMPFILE_EXT;
	}

}
