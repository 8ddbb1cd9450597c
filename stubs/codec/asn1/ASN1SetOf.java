// Stand-in for the outside ASN.1/X.509 library: the values of an ASN.1 SET OF.
package codec.asn1;

import java.util.ArrayList;

/**
 * The values of an ASN.1 SET OF, as a list.
 */
public class ASN1SetOf extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty set.
	 */
	public ASN1SetOf() {
	}
}
