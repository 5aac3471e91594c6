package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * Fields hold the [0] and [1] skip counts and stay -1 when a tag is absent, so absent and zero differ.
 */
public class PolicyConstraints extends Extension {

	private int intRequireExplicitPolicy = -1;
	private int intInhibitPolicyMapping = -1;

	public PolicyConstraints(Object obj) {
		super(obj);

		Asn1Object o;
		Vector components = ((Sequence) Asn1Object.decode(value)).getComponents();

		// Any tag other than 0 or 1 fails the whole decode rather than being skipped.
		for (int n = 0; n < components.size(); n++) {
			o = (Asn1Object) components.get(n);
			if (o.getTagNumber() == 0) {  // [0] requireExplicitPolicy
				byte[] xxx = ((RawValue) o).getBytes();
				// BigInteger reads the raw bytes as two's complement, and intValue keeps only the
				// low 32 bits of larger values.
				BigInteger x = new BigInteger(xxx);
				intRequireExplicitPolicy = x.intValue();
			} else if (o.getTagNumber() == 1) // [1] inhibitPolicyMapping
			{
				byte[] xxx = ((RawValue) o).getBytes();
				BigInteger x = new BigInteger(xxx);
				intInhibitPolicyMapping = x.intValue();
			} else
				throw sneakyThrow(new Asn1Exception2("Bad PolicyConstraints info..."));
		}
	}

	/**
	 * @return the inhibitPolicyMapping value, or -1 if the field is absent
	 */
	public int getInhibitPolicyMapping() {
		return intInhibitPolicyMapping;
	}

	/**
	 * @return the requireExplicitPolicy value, or -1 if the field is absent
	 */
	public int getRequireExplicitPolicy() {
		return intRequireExplicitPolicy;
	}

	// Throws the given exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
