// Stand-in for the outside ASN.1/X.509 library: a named-bit BIT STRING, handed on to BouncyCastle.
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/**
 * An ASN.1 BIT STRING of named bits; trailing zero bits are dropped as DER requires.
 */
public class ASN1BitString implements ASN1Encodable {

	private final boolean[] bits;

	/**
	 * Creates the bit string; bits[i] is named bit i, bit 0 being the most significant bit.
	 */
	public ASN1BitString(boolean[] bits) {
		this.bits = bits.clone();
	}

	/**
	 * Returns the DER BIT STRING.
	 */
	public ASN1Primitive toASN1Primitive() {
		int n = bits.length;
		while (n > 0 && !bits[n - 1]) {
			n--;
		}
		byte[] data = new byte[(n + 7) / 8];
		for (int i = 0; i < n; i++) {
			if (bits[i]) {
				data[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return new DERBitString(data, data.length * 8 - n);
	}
}
