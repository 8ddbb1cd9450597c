// Stand-in for the outside ASN.1/X.509 library: an ASN.1 SEQUENCE OF, handed on to BouncyCastle.
package codec.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * An ASN.1 SEQUENCE OF one element type. Elements are encoded as BouncyCastle ASN1Encodables and
 * decoded through the element type's (InputStream) constructor.
 */
public class ASN1SequenceOf extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	private final Class<?> elementType;

	/**
	 * Creates an empty sequence of the given element type and capacity.
	 */
	public ASN1SequenceOf(Class<?> elementType, int capacity) {
		super(capacity);
		this.elementType = elementType;
	}

	/**
	 * Creates an empty sequence of the given element type.
	 */
	public ASN1SequenceOf(Class<?> elementType) {
		this.elementType = elementType;
	}

	/**
	 * Writes the DER SEQUENCE OF straight to the encoder's stream.
	 */
	public void encode(DEREncoder enc) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Object o : this) {
			v.add((ASN1Encodable) o);
		}
		enc.write(DEREncoder.encode(new DERSequence(v)));
	}

	/**
	 * Reads one SEQUENCE and replaces the contents with one element per item.
	 */
	public void decode(DERDecoder dec) throws ASN1Exception, IOException {
		clear();
		for (ASN1Encodable item : ASN1Sequence.getInstance(dec.readObject())) {
			InputStream in = new ByteArrayInputStream(DEREncoder.encode(item));
			try {
				add(elementType.getConstructor(InputStream.class).newInstance(in));
			} catch (InvocationTargetException e) {
				throw new ASN1Exception(e.getCause().toString());
			} catch (ReflectiveOperationException e) {
				throw new ASN1Exception(e.toString());
			}
		}
	}

	/**
	 * Returns the elements.
	 */
	public Collection<Object> getCollection() {
		return this;
	}
}
