// Stand-in for the outside ASN.1/PKCS library: PKCS#12 safe contents, handed on to BouncyCastle.
package codec.pkcs12;

import org.bouncycastle.pkcs.PKCS12SafeBag;

/**
 * The safe contents of a content item: a sequence of safe bags.
 */
public class SafeContents {

	private final SafeBag[] bags;

	SafeContents(PKCS12SafeBag[] bags) {
		this.bags = new SafeBag[bags.length];
		for (int i = 0; i < bags.length; i++) {
			this.bags[i] = new SafeBag(bags[i]);
		}
	}

	/**
	 * Returns the bags.
	 * @return the safe bags in file order
	 */
	public SafeBag[] getSafeBags() {
		return bags;
	}
}
